/*
 * getProducts and getReceipts are blocking queries that return null when billing is unsupported.
 * purchase blocks its caller: it asks _billing for a buy intent, registers a one-slot queue as the
 * pending purchase, launches the store screen on the UI thread and waits on the queue.
 * handleActivityResult, cancelPurchases, a new purchase or a launch failure ends the wait through
 * finishPurchase, which offers one answer and clears the pending state.
 */
package au.com.nordario.digital.virgindestinations.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.DpsActivity;

import com.android.billingstandin.BillingStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The app's side of Google Play billing. A purchase that needs the store's screen waits until the activity hands
 * back that screen's result through handleActivityResult, or until cancelPurchases.
 */
public class GooglePurchasingService implements PurchasingService
{
    private static final int PURCHASE_REQUEST_CODE = 1001;

    private final BillingStandIn _billing = new BillingStandIn();

    /** The purchase waiting for the store's screen, if any; guarded by this. */
    private String _pendingProductId = null;
    /**
     * The one-slot queue the blocked purchase call takes from; it is null when no purchase is
     * waiting, and it is guarded by this.
     */
    private BlockingQueue<PurchaseResponse> _pendingResponse = null;

    @Override
    public List<Product> getProducts(List<String> productIds)
    {
        if (_billing.isBillingSupported() != BillingStandIn.RESULT_OK)
        {
            return null;
        }
        List<Product> products = new ArrayList<>();
        for (BillingStandIn.SkuDetails details : _billing.getSkuDetails(productIds))
        {
            products.add(new Product(details.productId, details.price));
        }
        return products;
    }

    @Override
    public List<Receipt> getReceipts()
    {
        if (_billing.isBillingSupported() != BillingStandIn.RESULT_OK)
        {
            return null;
        }
        List<Receipt> receipts = new ArrayList<>();
        for (BillingStandIn.Purchase purchase : _billing.getPurchases())
        {
            receipts.add(new Receipt(purchase.productId, purchase.purchaseData, purchase.signature));
        }
        return receipts;
    }

    @Override
    public PurchaseResponse purchase(final DpsActivity activity, String productId) throws InterruptedException
    {
        if (_billing.isBillingSupported() != BillingStandIn.RESULT_OK)
        {
            return new PurchaseResponse(Response.BILLING_UNAVAILABLE, null);
        }
        final BillingStandIn.BuyResult result = _billing.getBuyIntent(productId);
        DpsLog.d(DpsLogCategory.PURCHASING, "Buy %s: store answered %d", productId, result.responseCode);
        // A null buy intent means the store refused at once, and nothing is left pending; for
        // example, code 7 becomes ITEM_ALREADY_OWNED through toResponse.
        if (result.buyIntent == null)
        {
            return new PurchaseResponse(toResponse(result.responseCode), null);
        }

        BlockingQueue<PurchaseResponse> response = new ArrayBlockingQueue<>(1);
        synchronized (this)
        {
            // Any purchase still waiting is ended as cancelled before this one takes its place, so
            // the earlier caller is released instead of blocking.
            finishPurchase(new PurchaseResponse(Response.USER_CANCELED, null));
            _pendingProductId = productId;
            _pendingResponse = response;
        }
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    activity.startIntentSenderForResult(result.buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                }
                catch (IntentSender.SendIntentException e)
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, e);
                    // No activity result will follow a failed launch, so the blocked caller is
                    // released with ERROR here.
                    finishPurchase(new PurchaseResponse(Response.ERROR, null));
                }
            }
        });
        // take blocks this thread until finishPurchase offers an answer; an interrupt comes back
        // to the caller as InterruptedException.
        return response.take();
    }

    @Override
    public synchronized void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != PURCHASE_REQUEST_CODE || _pendingResponse == null)
        {
            return;
        }
        Response response = Response.USER_CANCELED;
        Receipt receipt = null;
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            // A missing RESPONSE_CODE extra counts as RESULT_OK, so success then depends only on
            // purchase data being present.
            response = toResponse(data.getIntExtra("RESPONSE_CODE", BillingStandIn.RESULT_OK));
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (response == Response.OK)
            {
                if (purchaseData == null)
                {
                    // A reported success with no purchase data has no receipt to return, so it
                    // becomes ERROR.
                    response = Response.ERROR;
                }
                else
                {
                    receipt = new Receipt(_pendingProductId, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                }
            }
        }
        finishPurchase(new PurchaseResponse(response, receipt));
    }

    @Override
    public synchronized void cancelPurchases()
    {
        finishPurchase(new PurchaseResponse(Response.USER_CANCELED, null));
    }

    private synchronized void finishPurchase(PurchaseResponse response)
    {
        if (_pendingResponse != null)
        {
            // offer always succeeds here: each queue receives at most one offer, because the field
            // is cleared straight after.
            _pendingResponse.offer(response);
            _pendingResponse = null;
            _pendingProductId = null;
        }
    }

    private static Response toResponse(int responseCode)
    {
        // Store codes map to Response by position: 0 is OK, 1 is USER_CANCELED and 7 is
        // ITEM_ALREADY_OWNED; negative or too-large codes become ERROR.
        return responseCode >= 0 && responseCode < Response.values().length ? Response.values()[responseCode] : Response.ERROR;
    }
}
