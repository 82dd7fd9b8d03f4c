/*
 * Dagger binding for SharedPreferencesFactory. It has no dependencies, so get just calls the
 * no-argument constructor and returns a new object on each call. The true flag marks the binding
 * as a singleton.
 */
package au.com.nordario.digital.virgindestinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<SharedPreferencesFactory>} with constructor injection.
 */
public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {

  public SharedPreferencesFactory$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.utils.SharedPreferencesFactory", "members/au.com.nordario.digital.virgindestinations.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  @Override
  public SharedPreferencesFactory get() {
    SharedPreferencesFactory result = new SharedPreferencesFactory();
    return result;
  }

}
