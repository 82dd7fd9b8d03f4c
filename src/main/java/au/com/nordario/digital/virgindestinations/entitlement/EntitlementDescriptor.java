/*
 * Plain mutable holder for one entitlement as received from the server, with null or zero
 * defaults; Entitlement's constructor copies every field from it.
 */
package au.com.nordario.digital.virgindestinations.entitlement;

import java.util.List;

/**
 * Represents the data returned by the DPS entitlement API.
 */
public class EntitlementDescriptor {
    public String  productId    = null;
    public List<String> sources = null;
    public String  subscriberId = null;
    public String  subscriberType = null;
    public long    duration = 0;
    public long    timeStamp = 0;
    public String  accessTicket = null;
    public String  signature = null;
    public String  signingKeyId = null;
}
