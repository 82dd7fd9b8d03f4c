package au.com.nordario.digital.virgindestinations.persistence;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.SharedPreferencesFactory;
import au.com.nordario.digital.virgindestinations.utils.StorageUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing members injection for class au.com.nordario.digital.virgindestinations.persistence.UpgradeHelper. This adapter injects members into
 * instances of the target class and can also provide new, fully injected instances.
 */
public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper>
{
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<EntitlementService> _entitlementService;
    private Binding<FileUtils> _fileUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
    private Binding<StorageUtils> _storageUtils;

    public UpgradeHelper$$InjectAdapter()
    {
        // The final flag marks this as a singleton binding, matching @Singleton on UpgradeHelper.
        super("au.com.nordario.digital.virgindestinations.persistence.UpgradeHelper", "members/au.com.nordario.digital.virgindestinations.persistence.UpgradeHelper", true, UpgradeHelper.class);
    }

    /**
     * Used to link the binding with the injectable members of the key.
     *
     * @param linker
     *            The linker used to request the bindings of the injected members.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        // Each key is a fully qualified class name, so renaming or moving a dependency class
        // requires updating the matching string here.
        this._sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.SharedPreferencesFactory", UpgradeHelper.class, getClass().getClassLoader());
        this._entitlementService = (Binding<EntitlementService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", UpgradeHelper.class, getClass().getClassLoader());
        this._fileUtils = (Binding<FileUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.FileUtils", UpgradeHelper.class, getClass().getClassLoader());
        this._backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", UpgradeHelper.class, getClass().getClassLoader());
        this._storageUtils = (Binding<StorageUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.StorageUtils", UpgradeHelper.class, getClass().getClassLoader());
        this._settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", UpgradeHelper.class, getClass().getClassLoader());
    }

    /**
     * Returns the binding's dependencies.
     *
     * @param getBindings
     *            stores dependencies required to construct instances via the Provider
     *            interface.
     * @param injectMembersBindings
     *            stores dependencies required to inject the members of instances.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Every field is injected as a member and none through the constructor, so getBindings
        // stays empty.
        injectMembersBindings.add(this._sharedPreferencesFactory);
        injectMembersBindings.add(this._entitlementService);
        injectMembersBindings.add(this._fileUtils);
        injectMembersBindings.add(this._backgroundExecutor);
        injectMembersBindings.add(this._storageUtils);
        injectMembersBindings.add(this._settingsService);
    }

    /**
     * Returns a fully-injected instance of this binding's class.
     */
    @Override
    public UpgradeHelper get()
    {
        // Relies on the implicit no-argument constructor; every dependency is set afterwards
        // through the fields.
        UpgradeHelper result = new UpgradeHelper();
        injectMembers(result);

        return result;
    }

    /**
     * Injects the @Inject annotated fields in the given instance.
     *
     * @param object
     *            Object on which members are to be injected.
     */
    @Override
    public void injectMembers(UpgradeHelper object)
    {
        // Fields are assigned directly, so they must not be private in UpgradeHelper.
        object._sharedPreferencesFactory = this._sharedPreferencesFactory.get();
        object._entitlementService = this._entitlementService.get();
        object._fileUtils = this._fileUtils.get();
        object._backgroundExecutor = this._backgroundExecutor.get();
        object._storageUtils = this._storageUtils.get();
        object._settingsService = this._settingsService.get();
    }
}
