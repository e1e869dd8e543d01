/*
 * Signals that a runtime value could not be obtained, carrying a message and, when there is one,
 * the underlying cause.
 */
package torrotro.runtimevalues;

import torrotro.TorrotroException;

/**
 * A runtime value could not be extracted.
 */
public class RuntimeValueExtractionException extends TorrotroException {
    public RuntimeValueExtractionException(String message) {
        super(message);
    }

    public RuntimeValueExtractionException(String message, Throwable cause) {
        super(message, cause);
    }
}
