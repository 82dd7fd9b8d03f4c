package au.com.nordario.digital.virgindestinations.entitlement;

import java.util.HashMap;

/**
 * Represents data from the DPS Server entitlement check response.
 */
public class ContentVisibilityResponse extends EntitlementResponse {
    /** Time at which entitlement data was generated. */
    public long              timestamp                = 0;

    /** Duration for which entitlement data should be regarded as valid. */
    public long              duration                 = -1;

    /** Hash of the entitlement data. */
    public String            hash                     = null;

    /**
     * Stays null unless set. A key absent from the map yields null rather than false, so lookups
     * need a null check before unboxing.
     */
    public HashMap<String, Boolean> contentVisibilityMap = null;

    public ContentVisibilityResponse() {}
}
