package au.com.nordario.digital.virgindestinations.entitlement;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers keep metadata order, and product-only entries are added after them.
 */
public class OffersResponse extends EntitlementResponse
{

//--------------------------------------------------------------------------------------
// Properties

    // The offers returned by the service
    public List<Offer> offers = new ArrayList<Offer>();

}
