package torrotro.runtimevalues;

/**
 * Obtains a runtime value from the place a URL points at. The URL starts with the protocol the
 * extractor is registered for in {@link RuntimeValueExtractorManager}.
 */
public interface RuntimeValueExtractor {
    /**
     * Receives the whole URL, protocol included, and reports any failure as a
     * RuntimeValueExtractionException.
     */
    Object extract(String url) throws RuntimeValueExtractionException;
}
