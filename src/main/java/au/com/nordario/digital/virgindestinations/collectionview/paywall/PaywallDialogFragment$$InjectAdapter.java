/*
 * Connects PaywallDialogFragment to the Dagger object graph. attach resolves one binding for each
 * injected dependency through the Linker, and getDependencies reports them as members-injection
 * dependencies. injectMembers copies each binding's current value into the fragment's
 * package-visible fields, and get builds a new fragment and injects it. attach must run before get
 * or injectMembers, because until then the binding fields are null.
 */
package au.com.nordario.digital.virgindestinations.collectionview.paywall;

import au.com.nordario.digital.virgindestinations.auth.AuthenticationModel;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.utils.DatabaseUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A graph adapter for {@link PaywallDialogFragment}.
 */
public final class PaywallDialogFragment$$InjectAdapter extends Binding<PaywallDialogFragment>
        implements MembersInjector<PaywallDialogFragment>, Provider<PaywallDialogFragment> {
    private Binding<ViewFactory> _viewFactory;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<EntitlementService> _entitlementService;
    private Binding<DatabaseUtils> _databaseUtils;

    public PaywallDialogFragment$$InjectAdapter() {
        // The first key names the type as a provider and the "members/"-prefixed key is the one
        // used for members injection. false marks the binding as not singleton, so each get call
        // returns a new fragment.
        super("au.com.nordario.digital.virgindestinations.collectionview.paywall.PaywallDialogFragment", "members/au.com.nordario.digital.virgindestinations.collectionview.paywall.PaywallDialogFragment", false, PaywallDialogFragment.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each key is the dependency's fully qualified type name; the fragment class is passed as
        // the requester, and this adapter's class loader is handed to the linker to resolve the
        // key.
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory", PaywallDialogFragment.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("au.com.nordario.digital.virgindestinations.auth.AuthenticationModel", PaywallDialogFragment.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", PaywallDialogFragment.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DatabaseUtils", PaywallDialogFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four are listed only as members-injection dependencies; getBindings stays empty
        // because get uses the fragment's no-argument constructor.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_databaseUtils);
    }

    @Override
    public PaywallDialogFragment get() {
        PaywallDialogFragment result = new PaywallDialogFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PaywallDialogFragment object) {
        // Fields are written directly, so they must not be private in the fragment.
        object._viewFactory = _viewFactory.get();
        object._authenticationModel = _authenticationModel.get();
        object._entitlementService = _entitlementService.get();
        object._databaseUtils = _databaseUtils.get();
    }

}
