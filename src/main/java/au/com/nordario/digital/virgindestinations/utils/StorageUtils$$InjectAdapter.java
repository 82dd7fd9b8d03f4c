/*
 * Connects StorageUtils to the dependency graph. attach resolves seven bindings by key: four for
 * constructor arguments and three for @Inject fields. getDependencies reports them in the matching
 * sets. get constructs the object from the four arguments and then fills the fields through
 * injectMembers. attach must run before get or injectMembers, since until then every binding field
 * is null.
 */
package au.com.nordario.digital.virgindestinations.utils;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.MembersInjector} implementation for au.com.nordario.digital.virgindestinations.utils.StorageUtils.
 */
public final class StorageUtils$$InjectAdapter extends Binding<StorageUtils> implements Provider<StorageUtils>, MembersInjector<StorageUtils> {
  /**
   * Bindings for the four constructor parameters, declared in constructor order.
   */
  private Binding<SharedPreferencesFactory> parameter_sharedPreferencesFactory;
  private Binding<BackgroundExecutor> parameter_backgroundExecutor;
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<ActivityLifecycleService> parameter_activityLifecycleService;
  /**
   * Bindings for the three fields that are set after construction.
   */
  private Binding<DeviceUtils> field__deviceUtils;
  private Binding<FileUtils> field__fileUtils;
  private Binding<StorageLocationFactory> field__storageLocationFactory;

  public StorageUtils$$InjectAdapter() {
    // The provide key and the members key name the same class; true marks the binding as a
    // singleton, matching the class's @Singleton.
    super("au.com.nordario.digital.virgindestinations.utils.StorageUtils", "members/au.com.nordario.digital.virgindestinations.utils.StorageUtils", true, au.com.nordario.digital.virgindestinations.utils.StorageUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names the key to resolve and StorageUtils as the class asking for it, and loads
    // it through this adapter's class loader.
    parameter_sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.SharedPreferencesFactory", au.com.nordario.digital.virgindestinations.utils.StorageUtils.class, getClass().getClassLoader());
    parameter_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", au.com.nordario.digital.virgindestinations.utils.StorageUtils.class, getClass().getClassLoader());
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", au.com.nordario.digital.virgindestinations.utils.StorageUtils.class, getClass().getClassLoader());
    parameter_activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.ActivityLifecycleService", au.com.nordario.digital.virgindestinations.utils.StorageUtils.class, getClass().getClassLoader());
    field__deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", au.com.nordario.digital.virgindestinations.utils.StorageUtils.class, getClass().getClassLoader());
    field__fileUtils = (Binding<FileUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.FileUtils", au.com.nordario.digital.virgindestinations.utils.StorageUtils.class, getClass().getClassLoader());
    field__storageLocationFactory = (Binding<StorageLocationFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.StorageLocationFactory", au.com.nordario.digital.virgindestinations.utils.StorageUtils.class, getClass().getClassLoader());
  }

  /**
   * Adds the injectable dependencies of the injected type to the given sets.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go in getBindings and fields go in injectMembersBindings, so the graph
    // can tell which bindings are needed to create the object and which only to inject it.
    getBindings.add(parameter_sharedPreferencesFactory);
    getBindings.add(parameter_backgroundExecutor);
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_activityLifecycleService);
    injectMembersBindings.add(field__deviceUtils);
    injectMembersBindings.add(field__fileUtils);
    injectMembersBindings.add(field__storageLocationFactory);
  }

  @Override
  public au.com.nordario.digital.virgindestinations.utils.StorageUtils get() {
    // Argument order must match the StorageUtils constructor: preferences factory, executor,
    // signal factory, lifecycle service.
    au.com.nordario.digital.virgindestinations.utils.StorageUtils result = new au.com.nordario.digital.virgindestinations.utils.StorageUtils(parameter_sharedPreferencesFactory.get(), parameter_backgroundExecutor.get(), parameter_signalFactory.get(), parameter_activityLifecycleService.get());
    // Fields are filled only after the constructor returns, so the StorageUtils constructor cannot
    // use _deviceUtils, _fileUtils or _storageLocationFactory.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(au.com.nordario.digital.virgindestinations.utils.StorageUtils object) {
    // Can also be called on an existing instance, which then receives the same three fields
    // without being reconstructed.
    object._deviceUtils = field__deviceUtils.get();
    object._fileUtils = field__fileUtils.get();
    object._storageLocationFactory = field__storageLocationFactory.get();
  }

}
