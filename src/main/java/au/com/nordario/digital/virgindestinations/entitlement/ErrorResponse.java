/*
 * Holds a service error reply as HTTP status, error code and message; httpStatus starts at -1 and
 * the text fields start at null until a parser sets them.
 */
package au.com.nordario.digital.virgindestinations.entitlement;

public class ErrorResponse
{

//---------------------------------------------------------------------------------------
// Properties
    public static String PROJECT_CONFIGURATION = "PROJECT_CONFIGURATION";
    public static String INVALID_PURCHASE = "INVALID_PURCHASE";
    // HTTP Status code
    public int httpStatus = -1;

    // Error code
    public String errorCode = null;

    // Detailed error message
    public String errorMessage = null;

}
