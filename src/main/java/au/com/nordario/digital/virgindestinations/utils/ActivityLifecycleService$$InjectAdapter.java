/*
 * Supplies the ActivityLifecycleService to the Dagger object graph by constructor injection:
 * attach() resolves the MainApplication and SignalFactory bindings, and get() passes their
 * instances straight to the constructor. No members injector is provided, and the class shown has
 * no injected fields.
 */
package au.com.nordario.digital.virgindestinations.utils;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.utils.ActivityLifecycleService", "members/au.com.nordario.digital.virgindestinations.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  @Override
  public void attach(Linker linker) {
    app = (Binding<MainApplication>) linker.requestBinding("au.com.nordario.digital.virgindestinations.MainApplication", ActivityLifecycleService.class, getClass().getClassLoader());
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", ActivityLifecycleService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go in getBindings because get() needs them as constructor arguments. The
    // members-injection set is left empty because nothing is injected into fields.
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    // Each call passes freshly resolved instances from the two bindings into a new service object.
    ActivityLifecycleService result = new ActivityLifecycleService(app.get(), signalFactory.get());
    return result;
  }
}
