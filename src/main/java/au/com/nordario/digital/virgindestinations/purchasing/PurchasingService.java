/*
 * Common contract for store billing. Callers query products and receipts, or start a purchase that
 * blocks until the activity forwards the purchase screen's result through handleActivityResult, or
 * until cancelPurchases ends it. PurchaseResponse carries a Response and an optional Receipt.
 */
package au.com.nordario.digital.virgindestinations.purchasing;

import android.content.Intent;

import au.com.nordario.digital.virgindestinations.utils.DpsActivity;

import java.util.List;

/**
 * The app's side of a store's in-app billing. Calls that talk to the store block, so they are made off the main
 * thread.
 */
public interface PurchasingService
{
    /** How the store answered a purchase, in the order of the store's response codes. */
    enum Response
    {
        /**
         * Order matters: GooglePurchasingService.toResponse maps a numeric store code to the
         * constant at that ordinal. OK must stay first, and adding a constant in the middle shifts
         * every code after it.
         */
        OK,
        USER_CANCELED,
        SERVICE_UNAVAILABLE,
        BILLING_UNAVAILABLE,
        ITEM_UNAVAILABLE,
        DEVELOPER_ERROR,
        ERROR,
        ITEM_ALREADY_OWNED,
        ITEM_NOT_OWNED
    }

    /** The answer to a purchase; the receipt is set only when the store gave one. */
    class PurchaseResponse
    {
        public Response response;
        public Receipt receipt;

        public PurchaseResponse(Response response, Receipt receipt)
        {
            this.response = response;
            this.receipt = receipt;
        }
    }

    /** @return the store's products among productIds, with their prices, or null if the store could not be asked */
    List<Product> getProducts(List<String> productIds);

    /** @return the receipts of everything the store account owns, or null if the store could not be asked */
    List<Receipt> getReceipts();

    /** Buys productId, waiting for the store's answer. */
    PurchaseResponse purchase(DpsActivity activity, String productId) throws InterruptedException;

    /** Takes the result of the store's purchase screen, forwarded from the activity. */
    void handleActivityResult(int requestCode, int resultCode, Intent data);

    /** Ends any purchase still waiting for the store, as cancelled. */
    void cancelPurchases();
}
