package torrotro.runtimevalues;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the runtime value extractors, by the protocol of the URLs they handle (e.g. "xml" for "xml:...").
 */
public class RuntimeValueExtractorManager {

    private static final RuntimeValueExtractorManager INSTANCE = new RuntimeValueExtractorManager();

    /**
     * One extractor per protocol; registering a protocol again replaces the earlier extractor.
     */
    private final Map<String, RuntimeValueExtractor> extractors = new HashMap<>();

    public static RuntimeValueExtractorManager instance() {
        return INSTANCE;
    }

    public void register(String protocol, RuntimeValueExtractor extractor) {
        extractors.put(protocol, extractor);
    }

    /**
     * Returns null when no extractor is registered for the protocol.
     */
    public RuntimeValueExtractor get(String protocol) {
        return extractors.get(protocol);
    }
}
