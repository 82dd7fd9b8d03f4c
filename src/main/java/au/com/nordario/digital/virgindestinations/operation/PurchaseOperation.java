/*
 * Runs one in-app purchase and turns the store's answer into a stored entitlement. doWork asks the
 * purchasing service to buy the product through the given activity, recovers a receipt from the
 * store's list when the item is already owned, hands the receipt to the entitlement service and
 * then refreshes entitlements for that product. Any other outcome ends in an exception, and
 * user-visible failures are shown as dialogs posted to the UI thread through alert. Both services
 * must be injected before doWork runs.
 */
package au.com.nordario.digital.virgindestinations.operation;

import android.app.AlertDialog;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementException;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.purchasing.PurchasingService;
import au.com.nordario.digital.virgindestinations.purchasing.Receipt;
import au.com.nordario.digital.virgindestinations.utils.DpsActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * An {@link Operation} to purchase an element by its product ID.
 */
public class PurchaseOperation extends Operation<Void>
{
    // ------------------------------------------------------------------------------------------------------------------------------
    // Members

    @Inject EntitlementService _entitlementService;
    @Inject PurchasingService  _purchasingService;
    private final ContentElement<?>     _element;
    private final String       _productId;
    private final DpsActivity  _activity;

    // ------------------------------------------------------------------------------------------------------------------------------
    // Constructors

    protected PurchaseOperation(ContentElement element, String productId, DpsActivity activity)
    {
        super(true);
        _element = element;
        _productId = productId;
        _activity = activity;
    }

    // ------------------------------------------------------------------------------------------------------------------------------
    // Base class overrides

    @Override
    protected void doWork() throws Throwable
    {
        // Fails before any store call when injection has not happened.
        if (_purchasingService == null)
        {
            throw new IllegalStateException("Attempting to purchase without a purchasing service");
        }

        PurchasingService.PurchaseResponse response = _purchasingService.purchase(_activity, _productId);
        if (response == null)
        {
            throw new IOException("Null purchase response");
        }
        // OK and ITEM_ALREADY_OWNED both lead to adding a receipt; every other response falls
        // through to the IOException at the end.
        if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED || response.response == PurchasingService.Response.OK)
        {
            if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
            {
                // The response may come without a receipt; look for our receipt among the store's receipts and fail if none is found.
                DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Calling getReceipts()...");
                // The first receipt whose productId equals ours is taken; a null list or no match
                // leaves response.receipt as the store returned it, and the check below decides.
                List<Receipt> receipts = _purchasingService.getReceipts();
                if (receipts != null)
                {
                    for (Receipt receipt : receipts)
                    {
                        if (_productId.equals(receipt.productId))
                        {
                            response.receipt = receipt;
                            DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", _productId);
                            break;
                        }
                    }
                }
                if (response.receipt == null)
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", _productId);
                    alert(MainApplication.getResourceString(2131230750));
                    throw new IOException(response.response.toString());
                }
            }
            try
            {
                // A rejected receipt is reported to the user and the exception is rethrown out of
                // doWork.
                _entitlementService.addReceipt(response.receipt);
            }
            catch (EntitlementException e)
            {
                // INVALID_PURCHASE and PROJECT_CONFIGURATION carry their own user-facing message;
                // every other error code gets a generic string resource.
                switch (e.getErrorCode())
                {
                    case INVALID_PURCHASE:
                    case PROJECT_CONFIGURATION:
                        alert(e.getUserFacingErrorMessage());
                        break;
                    default:
                        alert(MainApplication.getResourceString(2131230746));
                        break;
                }
                throw e;
            }
            catch (IOException e)
            {
                alert(MainApplication.getResourceString(2131230746));
                throw e;
            }
            // The receipt was accepted, refresh the entitlements for the product
            _entitlementService.clearNonEntitlements();
            // Reached only after addReceipt succeeded; the refresh covers just this one product
            // id, wrapped in a one-element list.
            _entitlementService.refreshEntitlements(Arrays.asList(_productId));
            return;
        }
        // Only BILLING_UNAVAILABLE gets a dialog; other responses throw without one, and the
        // IOException message is the response's toString.
        if (response.response == PurchasingService.Response.BILLING_UNAVAILABLE)
        {
            alert(MainApplication.getResourceString(2131230742));
        }
        throw new IOException(response.response.toString());
    }

    @Override
    protected String getThreadDescription()
    {
        // Element id abc with product p1 gives "abc - product#p1".
        return _element.getId() + " - product#" + _productId;
    }

    // ------------------------------------------------------------------------------------------------------------------------------
    // Private methods

    /**
     * Helper method that executes on the UI thread to show a simple error message to the user & ignore it
     *
     * @param message The message to show; nothing is shown if null
     */
    private void alert(final String message)
    {
        // A null message shows nothing; runOnUiThread posts the dialog to the activity's UI
        // thread, so alert can be called from any thread and returns without waiting.
        if (message != null)
        {
            _activity.runOnUiThread(new Runnable()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void run()
                {
                    // The positive button has no listener, so tapping it only dismisses the
                    // dialog.
                    new AlertDialog.Builder(_activity).setMessage(message).setPositiveButton(2131230751, null).show();
                }
            });
        }
    }
}
