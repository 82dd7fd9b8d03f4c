package au.com.nordario.digital.virgindestinations;

/**
 * Abstract base class for exceptions that have contexts that are more specific than Java's standard exception classes.
 */
public abstract class ViewerException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Marks the failure as one that may succeed on retry; only the third constructor sets it.
     */
    public boolean temporary = false;

    private final ViewerExceptionCode _errorCode;

    public ViewerException(ViewerExceptionCode errorCode, String msg)
    {
        // The code is added to the message, so logs show e.g. "msg (Code NOT_FOUND)".
        super(msg + " (Code " + errorCode + ")");
        _errorCode = errorCode;
    }

    public ViewerException(ViewerExceptionCode errorCode, String msg, Throwable cause)
    {
        super(msg + " (Code " + errorCode + ")", cause);
        _errorCode = errorCode;
    }

    public ViewerException(ViewerExceptionCode errorCode, String msg, boolean isTemporary)
    {
        super(msg + " (Code " + errorCode + ")");
        _errorCode = errorCode;
        temporary = isTemporary;
    }

    /**
     * Concrete implementations should provide a user facing error message using the platform's resource string
     * resolution mechanism to allow for localization. This will be used in any dialogs presented to the user.
     *
     * @return The user facing error message appropriate for this exception.
     */
    public String getUserFacingErrorMessage()
    {
        return null;
    }

    public ViewerExceptionCode getErrorCode()
    {
        return _errorCode;
    }
}
