/*
 * Supplies LoggingService instances to the Dagger object graph and fills their five injected
 * fields. The linker first calls attach, which resolves a binding for each dependency by its fully
 * qualified key. getDependencies then reports those bindings so the graph can check and link them.
 * get and injectMembers may only run after that, because both read the stored bindings; get builds
 * a service with the no-argument constructor and then injects it.
 */
package au.com.nordario.digital.virgindestinations.logging;

import au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger's code generator.
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService>
        implements MembersInjector<LoggingService>, Provider<LoggingService> {
    private Binding<SettingsService> _settingsService;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<HttpUtils> _httpUtils;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public LoggingService$$InjectAdapter() {
        super("au.com.nordario.digital.virgindestinations.logging.LoggingService", "members/au.com.nordario.digital.virgindestinations.logging.LoggingService", true, LoggingService.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each request uses this adapter's class loader. The unchecked casts rely on each key
        // string naming the same type as the field it is stored in.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", LoggingService.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", LoggingService.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.HttpUtils", LoggingService.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker", LoggingService.class, getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", LoggingService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five go into the members-injection set and none into the provision set, because the
        // service receives them through fields rather than constructor arguments.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_backgroundExecutor);
    }
    @Override
    public LoggingService get() {
        LoggingService result = new LoggingService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(LoggingService object) {
        // The fields are written directly, which works because they are package-private and this
        // adapter sits in the same package.
        object._settingsService = _settingsService.get();
        object._deviceUtils = _deviceUtils.get();
        object._httpUtils = _httpUtils.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._backgroundExecutor = _backgroundExecutor.get();
    }
}
