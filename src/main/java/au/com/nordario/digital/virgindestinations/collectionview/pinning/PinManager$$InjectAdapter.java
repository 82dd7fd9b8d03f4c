/*
 * Builds PinManager instances for a Dagger 1 object graph. The graph first calls attach, which
 * asks the Linker for one binding per PinManager constructor parameter and stores it in a field.
 * getDependencies then reports those ten bindings so the graph can link them. get builds a
 * PinManager from their current values. Every field stays null until attach runs, so attach must
 * come before getDependencies or get.
 */
package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.ActivityLifecycleService;
import au.com.nordario.digital.virgindestinations.utils.DatabaseUtils;
import au.com.nordario.digital.virgindestinations.utils.ExceptionUtils;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PinManager>} implementation which constructs a {@code PinManager}
 * from its injected constructor dependencies.
 */
public final class PinManager$$InjectAdapter extends Binding<PinManager> implements Provider<PinManager> {
  /**
   * These ten fields are assigned only in attach, and each one is read by get.
   */
  private Binding<OperationFactory> operationFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<SignalFactory> signalFactory;
  private Binding<NetworkUtils> networkUtils;
  private Binding<ActivityLifecycleService> activityLifecycleService;
  private Binding<DatabaseUtils> databaseUtils;
  private Binding<PreferencesService> preferenceService;
  private Binding<CollectionEvents> collectionEvents;
  private Binding<ExceptionUtils> exceptionUtils;
  private Binding<PinUtils> pinUtils;

  public PinManager$$InjectAdapter() {
    // The two keys are PinManager's fully qualified name, the second with the "members/" prefix.
    // The true flag marks the binding as singleton, which matches the @Singleton annotation on
    // PinManager, so the graph reuses one instance.
    super("au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager", "members/au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager", true, PinManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified type name. PinManager.class is passed as the
    // class that requests the binding, and this adapter's class loader is used to find it. The
    // cast is unchecked because requestBinding returns an untyped Binding.
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.OperationFactory", PinManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", PinManager.class, getClass().getClassLoader());
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", PinManager.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.NetworkUtils", PinManager.class, getClass().getClassLoader());
    activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.ActivityLifecycleService", PinManager.class, getClass().getClassLoader());
    databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DatabaseUtils", PinManager.class, getClass().getClassLoader());
    preferenceService = (Binding<PreferencesService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.PreferencesService", PinManager.class, getClass().getClassLoader());
    collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.CollectionEvents", PinManager.class, getClass().getClassLoader());
    exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.ExceptionUtils", PinManager.class, getClass().getClassLoader());
    pinUtils = (Binding<PinUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.pinning.PinUtils", PinManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally to gather dependencies of this instance.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only getBindings is filled. PinManager takes all of its dependencies through its constructor
    // and has no injected fields, so injectMembersBindings stays empty.
    getBindings.add(operationFactory);
    getBindings.add(executor);
    getBindings.add(signalFactory);
    getBindings.add(networkUtils);
    getBindings.add(activityLifecycleService);
    getBindings.add(databaseUtils);
    getBindings.add(preferenceService);
    getBindings.add(collectionEvents);
    getBindings.add(exceptionUtils);
    getBindings.add(pinUtils);
  }

  /**
   * Returns a new PinManager built from its bound dependencies.
   */
  @Override
  public PinManager get() {
    // The arguments follow PinManager's constructor parameter order exactly. Because all ten types
    // differ, a wrong order fails to compile. Each call runs the constructor's side effects: it
    // adds network and activity-resume handlers, and it either unpins every collection or queues
    // background work that resumes interrupted pins.
    PinManager result = new PinManager(operationFactory.get(), executor.get(), signalFactory.get(), networkUtils.get(), activityLifecycleService.get(), databaseUtils.get(), preferenceService.get(), collectionEvents.get(), exceptionUtils.get(), pinUtils.get());
    return result;
  }

}
