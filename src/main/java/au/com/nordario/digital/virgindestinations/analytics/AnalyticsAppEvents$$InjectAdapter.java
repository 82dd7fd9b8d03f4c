package au.com.nordario.digital.virgindestinations.analytics;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AnalyticsAppEvents>} implementation which satisfies
 * Dagger's required interface for JIT Bindings, as well as being able to
 * inject the requested {@code AnalyticsAppEvents}'s {@code @Inject} members.
 * <p>
 * This practice is called "Members Injection".  Members Injection differs from other injections
 * (such as Constructor Injection with JIT Bindings) in that other injections
 * return a fully-realized instance of {@code AnalyticsAppEvents}, whereas
 * Member Injections accept a passed-in instance of {@code AnalyticsAppEvents}
 * and initialize the {@code @Inject} members in that instance.
 */
public final class AnalyticsAppEvents$$InjectAdapter extends Binding<AnalyticsAppEvents> implements MembersInjector<AnalyticsAppEvents>, Provider<AnalyticsAppEvents> {
    private Binding<ActivityLifecycleService> _activityLifecycleService;
    private Binding<AnalyticsTracker> _tracker;
    private Binding<SettingsService> _settingsService;

    public AnalyticsAppEvents$$InjectAdapter() {
        // The provide key and members key both name AnalyticsAppEvents; the true flag marks the
        // binding as a singleton.
        super("au.com.nordario.digital.virgindestinations.analytics.AnalyticsAppEvents", "members/au.com.nordario.digital.virgindestinations.analytics.AnalyticsAppEvents", true, AnalyticsAppEvents.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Resolves the bindings by class name, using this adapter's class loader, when the graph
        // links.
        _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.ActivityLifecycleService", AnalyticsAppEvents.class, getClass().getClassLoader());
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker", AnalyticsAppEvents.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", AnalyticsAppEvents.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three are member dependencies, not constructor arguments, because the constructor
        // takes none.
        injectMembersBindings.add(_activityLifecycleService);
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public AnalyticsAppEvents get() {
        // The constructor injects itself through the graph, and these fields are then set a second
        // time.
        AnalyticsAppEvents result = new AnalyticsAppEvents();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AnalyticsAppEvents object) {
        object._activityLifecycleService = _activityLifecycleService.get();
        object._tracker = _tracker.get();
        object._settingsService = _settingsService.get();
    }
}
