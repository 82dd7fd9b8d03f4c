/*
 * Fills the six injected fields of MeteringDwellManager from the application's object graph.
 * attach looks up one binding per dependency through the Linker, getDependencies reports those
 * bindings as members-injection needs, and injectMembers copies each binding's value into the
 * matching field of an existing instance. attach must run before the other two methods, because
 * the binding fields stay null until it does.
 */
package au.com.nordario.digital.virgindestinations.collectionview.paywall;

import au.com.nordario.digital.virgindestinations.analytics.ArticleEvents;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MeteringDwellManager$$InjectAdapter extends Binding<MeteringDwellManager> implements MembersInjector<MeteringDwellManager> {
    /**
     * Each field stays null until attach assigns it, so get() on it before attach would throw.
     */
    private Binding<ArticleEvents> _articleEvents;
    private Binding<BackgroundExecutor> _executor;
    private Binding<EntitlementService> _entitlementService;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<ThreadUtils> _threadUtils;

    /**
     * Constructs a new {@code MeteringDwellManager$$InjectAdapter}.
     */
    public MeteringDwellManager$$InjectAdapter() {
        // A null provide key means this adapter only injects an existing object and never
        // constructs one, and false means it is not a singleton.
        super(null, "members/au.com.nordario.digital.virgindestinations.collectionview.paywall.MeteringDwellManager", false, MeteringDwellManager.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key is the dependency's fully qualified class name; MeteringDwellManager.class is
        // passed as the requester so a missing binding can be traced to this class.
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", MeteringDwellManager.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", MeteringDwellManager.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", MeteringDwellManager.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", MeteringDwellManager.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", MeteringDwellManager.class, getClass().getClassLoader());
        _articleEvents = (Binding<ArticleEvents>)linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.ArticleEvents", MeteringDwellManager.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes only into the members set, since this class takes nothing through a
        // constructor.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_articleEvents);
    }

    @Override
    public void injectMembers(MeteringDwellManager object) {
        // MeteringDwellManager's constructor reads _settingsService right after calling
        // inject(this), so these fields must be set before inject returns.
        object._executor = _executor.get();
        object._entitlementService = _entitlementService.get();
        object._deviceUtils = _deviceUtils.get();
        object._settingsService = _settingsService.get();
        object._threadUtils = _threadUtils.get();
        object._articleEvents = _articleEvents.get();
    }

}
