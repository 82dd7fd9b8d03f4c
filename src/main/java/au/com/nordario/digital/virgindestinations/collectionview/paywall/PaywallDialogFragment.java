/*
 * Shows a full-screen translucent paywall for one collection and closes it once the user signs in
 * or gains an entitlement that covers that collection. showDialog passes only the collection id in
 * the fragment arguments. onAttach injects the dependencies from the application graph, and
 * onCreateDialog then loads the collection by that id, builds the paywall view and subscribes two
 * signal handlers. onDestroyView unsubscribes both, so the handlers stay registered only while the
 * dialog's view exists. showDialog and dismissDialog find the single instance through the shared
 * tag "PaywallDialog".
 */
package au.com.nordario.digital.virgindestinations.collectionview.paywall;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.WindowManager;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationModel;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.DatabaseUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class PaywallDialogFragment extends DialogFragment {

    /**
     * Loaded through DatabaseUtils in onCreateDialog; the entitlement handler reads it to decide
     * whether a change concerns this paywall.
     */
    private Collection _collection = null;

    private PaywallView _paywallView = null;

    @Inject ViewFactory _viewFactory;

    @Inject AuthenticationModel _authenticationModel;

    @Inject EntitlementService _entitlementService;

    @Inject DatabaseUtils _databaseUtils;

    /**
     * Does nothing when the activity or its FragmentManager is null, or when a fragment tagged
     * PaywallDialog already exists, so repeated calls show at most one paywall.
     * executePendingTransactions commits the show at once, so an immediate second call already
     * finds the tag.
     */
    public static void showDialog(Activity activity, Collection collection)
    {
        // null check happens here
        FragmentManager manager = activity == null ? null : activity.getFragmentManager();
        if (manager != null && manager.findFragmentByTag("PaywallDialog") == null) {
            PaywallDialogFragment fragment = new PaywallDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("collectionId", collection.getId());
            fragment.setArguments(bundle);
            fragment.show(manager, "PaywallDialog");
            manager.executePendingTransactions();
        }
    }

    /**
     * Finds the paywall by the same tag and dismisses it; a missing activity, manager or dialog
     * makes this a no-op.
     */
    public static void dismissDialog(Activity activity)
    {
        FragmentManager manager = activity == null ? null : activity.getFragmentManager();
        if (manager != null) {
            DialogFragment dialog = (DialogFragment)manager.findFragmentByTag("PaywallDialog");
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Injection happens here, before onCreateDialog, because that method needs the injected
        // DatabaseUtils, ViewFactory and services. The cast requires the application context to be
        // a MainApplication.
        MainApplication app = (MainApplication)activity.getApplicationContext();
        app.getApplicationGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing bundle or a missing collection id throws, so the dialog can only be created
        // with the arguments that showDialog sets.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String collectionId = bundle.getString("collectionId");
            if (collectionId != null) {
                _collection = _databaseUtils.getCollection(collectionId);
            } else {
                throw new IllegalStateException("Bundle should contain a Collection Id");
            }
        } else {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }

        // Theme_Translucent_NoTitleBar gives a window with no title bar and a see-through
        // background behind the paywall view.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        // Create the paywall view
        _paywallView = _viewFactory.createPaywallView(getActivity(), null, _collection, _collection);

        // Register for authentication changes to dismiss paywall should user authenticates (e.g. login) from within the paywall (e.g. redeem code)
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);
        // Brings the view in line with the current sign-in state once, after both handlers are
        // registered.
        _paywallView.updateAuthenticationState();

        dialog.setContentView(_paywallView);
        // ADJUST_PAN pans the window instead of resizing it when the soft keyboard opens. Tapping
        // outside the content cancels the paywall.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the adds in onCreateDialog; without it, the signals would keep calling into a
        // fragment whose dialog is gone.
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
    }

    // ----------------------------
    // Event Handlers
    // ----------------------------
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        // Scans every change in the batch; when one is isSignedIn and the model now reports the
        // user as signed in, the paywall closes. dismissAllowingStateLoss is used because the
        // signal may fire after the activity has saved its state, when a plain dismiss would
        // throw.
        @Override
        public void onDispatch(final List<PropertyChange<AuthenticationModel>> data)
        {
            // Check if the signed in property has changed
            for (final PropertyChange<AuthenticationModel> change : data) {
                if (change.getPropertyName().equals("isSignedIn")) {
                    boolean isSignedIn = _authenticationModel.isSignedIn();
                    if (isSignedIn) {
                        dismissAllowingStateLoss();
                    }
                }
            }
        }
    };

    /**
     * Closes the paywall when any changed id is one of the collection's product ids. For example,
     * a change list ["a","b"] checked against product ids ["b"] is not disjoint, so the dialog
     * dismisses; an empty change list never dismisses.
     */
    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(final List<String> data)
        {
            // Check if changed entitlement affect our collection
            if (_collection != null) {
                if (!Collections.disjoint(data, _collection.getProductIds())) {
                    dismissAllowingStateLoss();
                }
            }
        }
    };
}
