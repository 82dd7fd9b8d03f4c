/*
 * Gives Dagger a binding that both builds a CollectionEvents and fills its two injected fields.
 * The linker first calls attach to look up the AnalyticsTracker and ReferralMetrics bindings by
 * key. getDependencies then reports them as members-injection dependencies. get constructs the
 * object with its no-argument constructor and passes it to injectMembers, which copies each
 * dependency's instance into the fields. attach must run before get or injectMembers, since both
 * binding fields stay null until then.
 */
package au.com.nordario.digital.virgindestinations.analytics;

import au.com.nordario.digital.virgindestinations.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<CollectionEvents>} for use in JIT dependency injection.
 */
public final class CollectionEvents$$InjectAdapter extends Binding<CollectionEvents> implements MembersInjector<CollectionEvents>, Provider<CollectionEvents> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<ReferralMetrics> _referralMetrics;

  public CollectionEvents$$InjectAdapter() {
    // The first key is the provider key and the second the members-injection key; true marks the
    // binding as a singleton, matching the @Singleton annotation on CollectionEvents.
    super("au.com.nordario.digital.virgindestinations.analytics.CollectionEvents", "members/au.com.nordario.digital.virgindestinations.analytics.CollectionEvents", true, CollectionEvents.class);
  }

  @Override
  public void attach(Linker linker) {
    // Bindings are requested by fully qualified type name, with CollectionEvents recorded as the
    // requester and this adapter's class loader used to load the type.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker", CollectionEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.metrics.ReferralMetrics", CollectionEvents.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	    // Both go into the members-injection set rather than getBindings because they are filled
	    // as fields, not passed to the constructor.
	    injectMembersBindings.add(_tracker);
	    injectMembersBindings.add(_referralMetrics);
  }

  /**
   * Creates a new instance and injects its members.
   */
  @Override
  public CollectionEvents get() {
    CollectionEvents result = new CollectionEvents();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionEvents object) {
    object._tracker = _tracker.get();
    object._referralMetrics = _referralMetrics.get();
  }
}
