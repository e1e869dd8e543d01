package torrotro.license;

/**
 * The licenses the program runs under, as loaded by {@link LicenseLoader}.
 */
public class License {
}
