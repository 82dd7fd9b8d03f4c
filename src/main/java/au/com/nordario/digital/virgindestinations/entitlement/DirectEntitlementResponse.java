package au.com.nordario.digital.virgindestinations.entitlement;

/**
 * Simple class representing a response from the direct entitlement server.
 * A successful response will contain a non-null token.  An unsuccessful 
 * response will have at least a suitable response code available, associated
 * with a failing server response.
 */
public class DirectEntitlementResponse {
    /** response code received from entitlement server request */
    public int httpResponseCode = -1;
    /** auth token returned from ID server */
    public String token         = null;
    /** error code returned from entitlement request, if unsuccessful */
    public String errorCode     = null;
    
}
