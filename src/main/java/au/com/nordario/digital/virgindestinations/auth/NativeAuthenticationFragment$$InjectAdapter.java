/*
 * Dagger binding that builds and field-injects NativeAuthenticationFragment. The linker first
 * calls attach, which looks up one binding for each of the fragment's seven injected field types.
 * getDependencies then reports those bindings to the graph, and injectMembers copies each
 * binding's get() result into the matching fragment field. get() combines construction with that
 * injection. Both get() and injectMembers depend on attach having run first, because the binding
 * fields stay null until then.
 */
package au.com.nordario.digital.virgindestinations.auth;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.utils.ExternalIntentHandler;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for au.com.nordario.digital.virgindestinations.auth.NativeAuthenticationFragment
 */
public final class NativeAuthenticationFragment$$InjectAdapter extends Binding<NativeAuthenticationFragment>
        implements MembersInjector<NativeAuthenticationFragment>, Provider<NativeAuthenticationFragment> {

    private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
    private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<EntitlementService> _entitlementService;
    private Binding<SettingsService> _settingsService;

    public NativeAuthenticationFragment$$InjectAdapter() {
        // The first key is the plain class name used to provide the fragment, and the "members/"
        // key is used for member injection alone. false marks the binding as non-singleton, so
        // each get() call builds a new fragment.
        super("au.com.nordario.digital.virgindestinations.auth.NativeAuthenticationFragment", "members/au.com.nordario.digital.virgindestinations.auth.NativeAuthenticationFragment", false, NativeAuthenticationFragment.class);
    }

    /**
     * {@inheritDoc}
     *
     * <p> This method requests the bindings for the injected fields of
     * NativeAuthenticationFragment.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Each key is the fully qualified name of the field's type. The fragment class is passed
        // as the requiring class, and this adapter's class loader is used to resolve the matching
        // binding.
        this._authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>)linker.requestBinding("au.com.nordario.digital.virgindestinations.auth.AuthenticationHandlerFactory", NativeAuthenticationFragment.class, getClass().getClassLoader());
        this._authProgressDialogFactory = (Binding<AuthProgressDialogFactory>)linker.requestBinding("au.com.nordario.digital.virgindestinations.auth.AuthProgressDialogFactory", NativeAuthenticationFragment.class, getClass().getClassLoader());
        this._networkUtils = (Binding<NetworkUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.NetworkUtils", NativeAuthenticationFragment.class, getClass().getClassLoader());
        this._externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.ExternalIntentHandler", NativeAuthenticationFragment.class, getClass().getClassLoader());
        this._authenticationModel = (Binding<AuthenticationModel>)linker.requestBinding("au.com.nordario.digital.virgindestinations.auth.AuthenticationModel", NativeAuthenticationFragment.class, getClass().getClassLoader());
        this._entitlementService = (Binding<EntitlementService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", NativeAuthenticationFragment.class, getClass().getClassLoader());
        this._settingsService = (Binding<SettingsService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", NativeAuthenticationFragment.class, getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     *
     * <p> This method is used to associate this {@code Binding} with the
     * {@code Binding}s for the values it injects.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only member-injection dependencies are added; getBindings stays empty because the
        // fragment is built with its no-argument constructor and takes no injected constructor
        // parameters.
        injectMembersBindings.add(_authenticationHandlerFactory);
        injectMembersBindings.add(_authProgressDialogFactory);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_settingsService);
    }

    /**
     * {@inheritDoc}
     *
     * <p> This method is used for creating and injecting instances of
     * NativeAuthenticationFragment.
     *
     * @return The injected {@code NativeAuthenticationFragment}.
     */
    @Override public NativeAuthenticationFragment get() {
        // Constructs with the no-argument constructor, then applies field injection on the new
        // object before returning it.
        NativeAuthenticationFragment result = new NativeAuthenticationFragment();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * <p> This method injects the fields of an existing
     * NativeAuthenticationFragment.
     *
     * @param object A previously constructed {@code NativeAuthenticationFragment}.
     */
    @Override public void injectMembers(NativeAuthenticationFragment object) {
        // Assigns the fields directly, so they must stay non-private and this adapter must stay in
        // the fragment's package. The order of these assignments matches the order used in attach
        // and getDependencies.
        object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
        object._authProgressDialogFactory = _authProgressDialogFactory.get();
        object._networkUtils = _networkUtils.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._authenticationModel = _authenticationModel.get();
        object._entitlementService = _entitlementService.get();
        object._settingsService = _settingsService.get();
    }
}
