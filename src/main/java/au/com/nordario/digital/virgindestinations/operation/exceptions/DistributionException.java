/*
 * Carries the URL and HTTP response code of a failed distribution request alongside a
 * ViewerException error code. Both are folded into the exception message, and the error code is
 * mapped to a localized string that can be shown to the user.
 */
package au.com.nordario.digital.virgindestinations.operation.exceptions;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.ViewerException;
import au.com.nordario.digital.virgindestinations.ViewerExceptionCode;

import java.net.URL;

public class DistributionException  extends ViewerException {

    private static final long serialVersionUID = 1L;
    private final URL _url;
    private final int _responseCode;
    
    public DistributionException(ViewerExceptionCode errorCode, String message, Throwable cause, URL url, int responseCode)
    {
        // The URL and response code are appended straight after the caller's message, so a null
        // URL with code 404 yields the message followed by "URL: Unknown, ResponseCode: 404".
        super(errorCode, message+"URL: "+(url != null ? url : "Unknown")+", ResponseCode: "+responseCode, cause);
        _url = url;
        _responseCode = responseCode;
    }

    public URL getUrl() {
        return _url;
    }

    public int getResponseCode() {
        return _responseCode;
    }
    
    public String getUserFacingErrorMessage()
    {
        // Three error codes have their own resource string; every other code, including codes
        // meant for other exception types, falls back to the shared resource in the default
        // branch.
        switch (getErrorCode())
        {
            case NOT_FOUND: return MainApplication.getResourceString(2131230772);
            case BAD_RESPONSE: return MainApplication.getResourceString(2131230775);
            case INVALID_TICKET: return MainApplication.getResourceString(2131230881);
            default: return MainApplication.getResourceString(2131230882);
        }
    }
}
