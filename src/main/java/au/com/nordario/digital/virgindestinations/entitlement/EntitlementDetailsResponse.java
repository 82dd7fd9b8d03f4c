package au.com.nordario.digital.virgindestinations.entitlement;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents data from the DPS Server entitlements check response.
 */
public class EntitlementDetailsResponse extends EntitlementResponse {
    /** Entitlement descriptors returned by the server. */
    public List<EntitlementDescriptor> entitlements  = new ArrayList<EntitlementDescriptor>();
    /**
     * entitlements starts as an empty list, so callers can iterate it without a null check.
     */
    public EntitlementDetailsResponse() {}
}
