package torrotro.runtimevalues;

import java.util.Set;

/**
 * The runtime values as the Runtime Values library sees them: the values held by
 * {@link RunTimeVarsAndRandomStringsManager} (so a value stored here is also a {@code {RTV-name}}
 * placeholder, and vice versa), and the extractors that obtain them.
 */
public class RuntimeValueStorage {

    private final RuntimeValueExtractorManager extractors;

    public RuntimeValueStorage(RuntimeValueExtractorManager extractors) {
        this.extractors = extractors;
    }

    /**
     * Null when no extractor is registered for the protocol.
     */
    public RuntimeValueExtractor getExtractor(String protocol) {
        return extractors.get(protocol);
    }

    /**
     * Reads the shared VALUES map itself, so a value stored through
     * RunTimeVarsAndRandomStringsManager is seen here too.
     */
    public Object getValue(String key) {
        return RunTimeVarsAndRandomStringsManager.VALUES.get(key);
    }

    /**
     * Stores through setRuntimeValue rather than writing into VALUES, so whatever that method does
     * on storing happens here as well.
     */
    public void storeValue(String key, Object value) {
        RunTimeVarsAndRandomStringsManager.setRuntimeValue(key, value);
    }

    public Set<String> storageKeys() {
        return RunTimeVarsAndRandomStringsManager.VALUES.keySet();
    }
}
