package torrotro.license;

import torrotro.configs.RunOptions;

/**
 * Loads the licenses for a run.
 */
public class LicenseLoader {

    private final RunOptions options;

    public LicenseLoader(RunOptions options) {
        this.options = options;
    }

    /**
     * Each call returns a new License.
     */
    public License getLicenses() {
        return new License();
    }
}
