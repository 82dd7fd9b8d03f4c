/*
 * Dagger binding that supplies PrefetchManager. attach asks the Linker for the three constructor
 * dependencies by their fully qualified type keys, getDependencies reports them to the graph, and
 * get builds a manager from their current values. attach must run before get, or the binding
 * fields are still null.
 */
package au.com.nordario.digital.virgindestinations.operation.prefetch;

import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PrefetchManager$$InjectAdapter extends Binding<PrefetchManager> implements Provider<PrefetchManager> {
  private Binding<OperationFactory> operationFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<PreferencesService> preferencesService;

  public PrefetchManager$$InjectAdapter() {
    // The true flag registers this binding as a singleton, in line with PrefetchManager's
    // @Singleton annotation.
    super("au.com.nordario.digital.virgindestinations.operation.prefetch.PrefetchManager", "members/au.com.nordario.digital.virgindestinations.operation.prefetch.PrefetchManager", true, PrefetchManager.class);
  }

  @Override
  public void attach(Linker linker) {
    // PrefetchManager.class is passed as the requester, so any linking failure is reported against
    // it.
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.OperationFactory", PrefetchManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", PrefetchManager.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.PreferencesService", PrefetchManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the get-time set and none into injectMembersBindings, because
    // PrefetchManager receives everything through its constructor.
    getBindings.add(operationFactory);
    getBindings.add(executor);
    getBindings.add(preferencesService);
  }

  @Override
  public PrefetchManager get() {
    PrefetchManager result = new PrefetchManager(operationFactory.get(), executor.get(), preferencesService.get());
    return result;
  }

}
