/*
 * Lets Dagger fill the AnalyticsTracker field of an OverlayTracker that was constructed elsewhere.
 * attach resolves the tracker binding, and injectMembers then assigns its instance to the field.
 */
package au.com.nordario.digital.virgindestinations.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<OverlayTracker>} for use in JIT dependency injection.
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<AnalyticsTracker> _tracker;

  public OverlayTracker$$InjectAdapter() {
    // A null provider key, false for singleton and no Provider interface make this binding usable
    // only to inject an existing object, never to create one.
    super(null, "members/au.com.nordario.digital.virgindestinations.analytics.OverlayTracker", false, OverlayTracker.class);
  }

  @Override
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker", OverlayTracker.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	    injectMembersBindings.add(_tracker);
  }

  @Override
  public void injectMembers(OverlayTracker object) {
    // Relies on attach having run first, since the binding field is null until then.
    object._tracker = _tracker.get();
  }
}
