/*
 * Holds one purchase as the store returned it. toString writes only purchaseData and signature, as
 * {"purchaseData":"...","signature":"..."}, and leaves productId out.
 */
package au.com.nordario.digital.virgindestinations.purchasing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's proof of a purchase. toString() gives the form sent to the entitlement service.
 */
public class Receipt
{
    public final String productId;
    public final String purchaseData;
    public final String signature;

    public Receipt(String productId, String purchaseData, String signature)
    {
        this.productId = productId;
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    @Override
    public String toString()
    {
        try
        {
            return new JSONObject().put("purchaseData", purchaseData).put("signature", signature).toString();
        }
        catch (JSONException e)
        {
            // The keys are fixed strings, so JSONException is not expected; it is rethrown
            // unchecked, so toString needs no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
