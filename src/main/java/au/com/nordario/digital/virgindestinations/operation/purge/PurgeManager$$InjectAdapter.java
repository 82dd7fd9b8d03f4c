/*
 * Supplies PurgeManager instances to a Dagger object graph. attach asks the Linker for a binding
 * for each of the five constructor dependencies. get resolves those bindings and calls the
 * constructor. getDependencies reports the same five bindings so the graph can link and check
 * them. attach must run before get or getDependencies, because until then every dependency field
 * is null.
 */
package au.com.nordario.digital.virgindestinations.operation.purge;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.utils.DatabaseUtils;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code PurgeManager} that injects
 * its constructor.
 */
public final class PurgeManager$$InjectAdapter extends Binding<PurgeManager> implements Provider<PurgeManager> {
  /**
   * Set by attach. Each field holds the binding for one PurgeManager constructor argument, not the
   * argument value itself.
   */
  private Binding<SettingsService> settingsService;
  private Binding<BackgroundExecutor> executor;
  private Binding<OperationFactory> operationFactory;
  private Binding<FileUtils> fileUtils;
  private Binding<DatabaseUtils> databaseUtils;

  public PurgeManager$$InjectAdapter() {
    // The keys are the fully qualified class name, with a members/ prefix for the member-injection
    // key. The true argument marks this as a singleton binding.
    super("au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager", "members/au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager", true, PurgeManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names the needed type by its key, gives PurgeManager as the requester and loads
    // through this adapter's class loader. The unchecked cast relies on the key matching the
    // generic type.
    settingsService = (Binding<SettingsService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", PurgeManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", PurgeManager.class, getClass().getClassLoader());
    operationFactory = (Binding<OperationFactory>)linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.OperationFactory", PurgeManager.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.FileUtils", PurgeManager.class, getClass().getClassLoader());
    databaseUtils = (Binding<DatabaseUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DatabaseUtils", PurgeManager.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding for {@code PurgeManager}.
   */
  @Override
  public PurgeManager get() {
    // Argument order must match the PurgeManager constructor: settings, executor, operation
    // factory, file utilities, database utilities.
    PurgeManager result = new PurgeManager(settingsService.get(), executor.get(), operationFactory.get(), fileUtils.get(), databaseUtils.get());
    return result;
  }

  /**
   * Used internally to obtain dependencies for field and method injections.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five dependencies go into getBindings, and nothing is added to injectMembersBindings.
    getBindings.add(settingsService);
    getBindings.add(executor);
    getBindings.add(operationFactory);
    getBindings.add(fileUtils);
    getBindings.add(databaseUtils);
  }

}
