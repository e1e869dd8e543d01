package torrotro.reports;

/**
 * The outcome of a single actuation: a {@link RESULT} type, and an optional message.
 */
public class ActuationResult {

    /** Result types. The names are stored in the logs DB and read back through {@code valueOf}. */
    public enum RESULT { OK, SUCCESS, FAIL, ERROR, SKIP, TERMINATED }

    /** Result of an actuation that was not performed (e.g. in dry runs). */
    public static final ActuationResult SKIPPED = new ActuationResult(RESULT.SKIP, null);

    /**
     * The enum names are read back from the logs DB, so renaming a constant stops old entries from
     * loading.
     */
    private final RESULT type;
    private final String message;

    public ActuationResult(RESULT type, String message) {
        this.type = type;
        this.message = message;
    }

    public static ActuationResult fail(String message) {
        return new ActuationResult(RESULT.FAIL, message);
    }

    public static ActuationResult error(Throwable cause) {
        // When the cause has no message, its toString is used instead, which gives at least the
        // exception class name.
        return error(cause, cause.getMessage() != null ? cause.getMessage() : cause.toString());
    }

    public static ActuationResult error(Throwable cause, String message) {
        return new ActuationResult(RESULT.ERROR, message);
    }

    public RESULT getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Gives "FAIL: msg", or just "OK" when there is no message.
        return (message == null) ? type.name() : type + ": " + message;
    }
}
