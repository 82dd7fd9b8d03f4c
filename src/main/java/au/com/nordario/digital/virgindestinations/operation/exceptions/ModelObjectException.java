/*
 * Wraps failures raised while building or querying model objects in a ViewerException and turns
 * the error code into a message for the user.
 */
package au.com.nordario.digital.virgindestinations.operation.exceptions;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.ViewerException;
import au.com.nordario.digital.virgindestinations.ViewerExceptionCode;

public class ModelObjectException  extends ViewerException {

    private static final long serialVersionUID = 1L;
    
    public ModelObjectException(ViewerExceptionCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }
    
    public String getUserFacingErrorMessage()
    {
        // Only SEARCH_COLLECTION_NO_RESULTS maps to a localized resource; any other code returns
        // the fixed English text below instead of a resource string.
        switch (getErrorCode())
        {
            case SEARCH_COLLECTION_NO_RESULTS: return MainApplication.getResourceString(2131230797);
            default: return "Unknown Model Object Exception";
        }
    }
    
    
}
