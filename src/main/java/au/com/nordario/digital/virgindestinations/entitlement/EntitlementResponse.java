package au.com.nordario.digital.virgindestinations.entitlement;

import java.util.ArrayList;
import java.util.List;

/**
 * Base type for the responses that carry a device ticket; the parser's deviceTicket check also
 * applies to its subclasses.
 */
public class EntitlementResponse
{

//---------------------------------------------------------------------------------------
// Properties

    // Ticket identifying the device
    public String deviceTicket = null;

    // List of devices associated with an identity
    public List<AssociatedDevice> associatedDevices = new ArrayList<AssociatedDevice>();

//---------------------------------------------------------------------------------------
// Inner classes

    // Represents a device associated with an identity
    public static class AssociatedDevice
    {
        // The device id
        public String id = null;

        // The device auth token
        public String authToken = null;
    }

}
