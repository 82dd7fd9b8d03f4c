package au.com.nordario.digital.virgindestinations.utils.concurrent;

/**
 * This exception is thrown when a method is called on the wrong thread.
 * 
 */
public class CalledFromWrongThreadException extends RuntimeException {
	/**
	 * Fixed serial version so serialized instances stay compatible if the class changes.
	 */
	private static final long serialVersionUID = -2198043386254966905L;

	/**
	 * Constructs a new {@code CalledFromWrongThreadException} with the current stack trace and the
	 * specified detail message.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public CalledFromWrongThreadException(String detailMessage) {
		// The message should name the expected thread, since the stack trace only shows where the
		// call came from.
		super(detailMessage);
	}
}
