/*
 * Dagger binding that builds a PreferencesService by constructor injection. attach asks the linker
 * for the SharedPreferencesFactory binding, getDependencies reports it, and get passes that
 * binding's instance to the constructor. attach has to run before get, or the field is still null.
 */
package au.com.nordario.digital.virgindestinations.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PreferencesService>} with constructor injection.
 */
public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    // The first key identifies the provided type and the "members/" key its members injection;
    // true marks the binding as a singleton, matching @Singleton on the class.
    super("au.com.nordario.digital.virgindestinations.utils.PreferencesService", "members/au.com.nordario.digital.virgindestinations.utils.PreferencesService", true, PreferencesService.class);
  }

  @Override
  public void attach(Linker linker) {
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.SharedPreferencesFactory", PreferencesService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override
  public PreferencesService get() {
    PreferencesService result = new PreferencesService(sharedPreferencesFactory.get());
    return result;
  }

}
