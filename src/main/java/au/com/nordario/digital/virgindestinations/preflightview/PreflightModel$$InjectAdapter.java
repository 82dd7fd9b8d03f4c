/*
 * Builds and member-injects PreflightModel instances for the object graph. attach resolves one
 * binding per injected field through the Linker. getDependencies reports those seven bindings as
 * members-injection dependencies. get creates a model with its no-argument constructor and then
 * fills its fields through injectMembers. attach must run before get or injectMembers, because
 * both read the binding fields that attach sets, and those fields are null until then.
 */
package au.com.nordario.digital.virgindestinations.preflightview;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.utils.AmasParser;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of injectable members.
 */
public final class PreflightModel$$InjectAdapter extends Binding<PreflightModel> implements MembersInjector<PreflightModel>, Provider<PreflightModel> {
    /**
     * One binding per instance field of PreflightModel; each stays null until attach assigns it
     * from the Linker.
     */
    private Binding<BackgroundExecutor> _executor;
    private Binding<HttpUtils> _httpUtils;
    private Binding<AmasParser> _amasParser;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityFactory> _entityFactory;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<PreferencesService> _preferencesService;

    public PreflightModel$$InjectAdapter() {
        // The first key provides the type and the second, prefixed with members/, injects its
        // fields; the true argument marks the binding as a singleton, matching the @Singleton
        // annotation on PreflightModel.
        super("au.com.nordario.digital.virgindestinations.preflightview.PreflightModel",
                "members/au.com.nordario.digital.virgindestinations.preflightview.PreflightModel", true, PreflightModel.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each request names PreflightModel as the class that needs the binding and uses this
        // class's loader; the result is cast unchecked to the field's binding type.
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor",
                                          PreflightModel.class,
                                          getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.HttpUtils",
                                           PreflightModel.class,
                                           getClass().getClassLoader());
        _amasParser = (Binding<AmasParser>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.AmasParser",
                                            PreflightModel.class,
                                            getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService",
                                                 PreflightModel.class,
                                                 getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.model.factory.EntityFactory",
                                               PreflightModel.class,
                                               getClass().getClassLoader());
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.persistence.PersistenceManager",
                                                    PreflightModel.class,
                                                    getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.PreferencesService",
                                                    PreflightModel.class,
                                                    getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_amasParser);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_preferencesService);
    }

    @Override
    public PreflightModel get() {
        // The PreflightModel constructor also injects itself from the application graph, so the
        // injectMembers call that follows assigns those fields a second time.
        PreflightModel result = new PreflightModel();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PreflightModel object) {
        // Copies each dependency into the package-visible field of the same name, in the same
        // order as attach.
        object._executor = _executor.get();
        object._httpUtils = _httpUtils.get();
        object._amasParser = _amasParser.get();
        object._settingsService = _settingsService.get();
        object._entityFactory = _entityFactory.get();
        object._persistenceManager = _persistenceManager.get();
        object._preferencesService = _preferencesService.get();
    }
}
