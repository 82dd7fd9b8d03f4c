/*
 * Checked exception for delivery service parse failures, so callers must handle them apart from
 * runtime errors.
 */
package au.com.nordario.digital.virgindestinations.utils;

/**
 * Thrown by {@link EntityDeliveryServiceParser} when a delivery service response cannot be read
 * (malformed JSON, a body that is not an object, or a value of the wrong form).
 */
public class EntityDeliveryServiceParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public EntityDeliveryServiceParserException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Keeps the underlying cause, such as a JSON error, in the stack trace.
	 */
	public EntityDeliveryServiceParserException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
