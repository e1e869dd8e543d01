package torrotro;

/**
 * This exception represents any kind of problem detected by the library.
 */
public class TorrotroException extends Exception {
	public TorrotroException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so callers can inspect the original exception.
	 */
	public TorrotroException(String message, Throwable cause) {
		super(message, cause);
	}
}
