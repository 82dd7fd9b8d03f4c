package au.com.nordario.digital.virgindestinations.entitlement;

/**
 * Not a subclass of EntitlementResponse, so the parser checks both of its fields separately.
 */
public class RegisterDeviceResponse
{

//---------------------------------------------------------------------------------------
// Properties

    // The registered device id
    public String deviceId = null;

    // Ticket identifying the device
    public String deviceTicket = null;

}
