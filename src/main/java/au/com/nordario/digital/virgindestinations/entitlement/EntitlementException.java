/*
 * Entitlement error carrying a ViewerExceptionCode, with an optional temporary flag passed on to
 * ViewerException. getUserFacingErrorMessage maps three codes to localized resource strings.
 */
package au.com.nordario.digital.virgindestinations.entitlement;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.ViewerException;
import au.com.nordario.digital.virgindestinations.ViewerExceptionCode;

/**
 * Throwable class for Entitlement related exceptions.
 * 
 */
public class EntitlementException extends ViewerException {

    private static final long serialVersionUID = 1L;

    public EntitlementException(ViewerExceptionCode errorCode, String msg) {
        super(errorCode, msg);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String msg, boolean isTemporary) {
        super(errorCode, msg, isTemporary);
    }

    @Override
    public String getUserFacingErrorMessage() {
        final String result;
        // Only these three codes get a resource message. Any other code returns null, which leaves
        // the caller to supply its own fallback text.
        switch(getErrorCode()) {
            case INVALID_CREDENTIALS:
                result = MainApplication.getResourceString(R.string.error_validating_credentials);
                break;
            case INVALID_PURCHASE:
                result = MainApplication.getResourceString(R.string.error_invalid_purchase);
                break;
            case PROJECT_CONFIGURATION:
                result = MainApplication.getResourceString(R.string.r_entitlement_exception_invalid_configuration);
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

}
