// Stands in for Google Play billing (the Play Store's in-app billing service), which can't be had here. It answers as a
// store account that has paid for nothing: billing is available, every asked-for product is listed with a price, nothing
// is owned, there are no receipts, and every purchase comes back as not bought (the user cancelled). Only a test's own
// call to recordPurchaseForTest adds an owned item; nothing else records one.
package com.android.billingstandin;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingStandIn {
    /** Response codes, as Play billing numbers them. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The price every listed product is given. */
    public static final String PRICE = "$0.99";

    public static final class SkuDetails {
        public final String productId;
        public final String price;

        SkuDetails(String productId, String price) {
            this.productId = productId;
            this.price = price;
        }
    }

    public static final class Purchase {
        public final String productId;
        public final String purchaseData;
        public final String signature;

        Purchase(String productId, String purchaseData, String signature) {
            this.productId = productId;
            this.purchaseData = purchaseData;
            this.signature = signature;
        }
    }

    /** What asking to buy gives: a response code and, when the store has a screen to show, the intent to start. */
    public static final class BuyResult {
        public final int responseCode;
        public final PendingIntent buyIntent;

        BuyResult(int responseCode, PendingIntent buyIntent) {
            this.responseCode = responseCode;
            this.buyIntent = buyIntent;
        }
    }

    private static final Map<String, Purchase> _owned = new ConcurrentHashMap<>();
    /** The products asked for through getBuyIntent, in order, as the store's purchase history would show the attempts. */
    private static final List<String> _asked = new java.util.concurrent.CopyOnWriteArrayList<>();

    public int isBillingSupported() {
        return RESULT_OK;
    }

    /**
     * Any id, known or not, is listed at PRICE; Play lists only products set up for the app and
     * leaves unknown ids out.
     */
    public List<SkuDetails> getSkuDetails(List<String> productIds) {
        List<SkuDetails> result = new ArrayList<>();
        for (String productId : productIds) {
            result.add(new SkuDetails(productId, PRICE));
        }
        return result;
    }

    public List<Purchase> getPurchases() {
        return new ArrayList<>(_owned.values());
    }

    /** An owned product answers ITEM_ALREADY_OWNED; any other comes back as cancelled by the user, with no screen. */
    public BuyResult getBuyIntent(String productId) {
        _asked.add(productId);
        return new BuyResult(_owned.containsKey(productId) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED, null);
    }

    /** For tests only: the products asked to be bought so far. */
    public static List<String> buyRequestsForTest() {
        return new ArrayList<>(_asked);
    }

    /** For tests only: records that the account owns the product. */
    public static void recordPurchaseForTest(String productId) {
        // purchaseData here holds only productId and purchaseState, with the fixed signature
        // "test"; Play's purchase data also has fields such as orderId and purchaseToken, signed
        // with the app's key.
        _owned.put(productId, new Purchase(productId, "{\"productId\":\"" + productId + "\",\"purchaseState\":0}", "test"));
    }
}
