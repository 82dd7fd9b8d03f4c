/*
 * Holds one offer as public fields, which EntitlementParser fills from metadata and offer entries,
 * with value-based equality.
 */
package au.com.nordario.digital.virgindestinations.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Offer
{

//---------------------------------------------------------------------------------------
// Properties
    public String id             = null;
    public String type           = null;
    public String label          = null;
    public String description    = null;
    public String price          = null;
    public boolean isAvailable   = false;
    public boolean isFree        = false;

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("label", label)
                .add("description", description)
                .add("isAvailable", isAvailable)
                .add("isFree", isFree)
                .add("price", price)
                .toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Any object that is not an Offer, including null, gives false.
        boolean res = false;

        if (obj instanceof Offer)
        {
            Offer other = (Offer) obj;
            res = true;
            // equals and hashCode use the same six fields (id, label, description, isAvailable,
            // isFree and price), so equal offers hash alike. type is not compared, so a product
            // offer and a metadata-only offer with matching fields are equal.
            res &= Objects.equal(id, other.id);
            res &= Objects.equal(label, other.label);
            res &= Objects.equal(description, other.description);
            res &= Objects.equal(isAvailable, other.isAvailable);
            res &= Objects.equal(isFree, other.isFree);
            res &= Objects.equal(price, other.price);
        }
        return res;
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(id, label, description, isAvailable, isFree, price);
    }
}
