/*
 * Dagger binding that builds CQMContext objects and fills their injected fields. attach must run
 * first: it asks the linker for the SettingsService and NetworkUtils bindings and for the members
 * binding of the superclass CQMCordovaPlugin. getDependencies reports all three as
 * members-injection dependencies. get creates an instance with the no-argument constructor and
 * passes it to injectMembers, which assigns both fields and then lets the superclass binding
 * inject its own members.
 */
package au.com.nordario.digital.virgindestinations.extensibility.context;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.extensibility.CQMCordovaPlugin;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link CQMContext}'s members.Uses the default constructor to
 * create new instances.
 */

public final class CQMContext$$InjectAdapter extends Binding<CQMContext>
        implements MembersInjector<CQMContext>, Provider<CQMContext> {
    private Binding<SettingsService> _settingsService;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<CQMCordovaPlugin> supertype;

    public CQMContext$$InjectAdapter() {
        // The first key is used to provide instances and the second for members injection. false
        // marks the binding as not a singleton, so each get returns a new object.
        super("au.com.nordario.digital.virgindestinations.extensibility.context.CQMContext", "members/au.com.nordario.digital.virgindestinations.extensibility.context.CQMContext", false, CQMContext.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", CQMContext.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.NetworkUtils", CQMContext.class, getClass().getClassLoader());
        supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.extensibility.CQMCordovaPlugin", CQMContext.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public CQMContext get() {
        CQMContext result = new CQMContext();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(CQMContext object) {
        object._settingsService = _settingsService.get();
        object._networkUtils = _networkUtils.get();
        // Runs after the fields declared here are set, letting the superclass binding inject any
        // fields it declares.
        supertype.injectMembers(object);
    }

}
