/*
 * Dagger binding for SharedResourceUtils. Having no dependencies, get calls the no-argument
 * constructor directly, and the true flag marks the binding as a singleton.
 */
package au.com.nordario.digital.virgindestinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<SharedResourceUtils>} with constructor injection.
 */
public final class SharedResourceUtils$$InjectAdapter extends Binding<SharedResourceUtils> implements Provider<SharedResourceUtils> {

  public SharedResourceUtils$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.utils.SharedResourceUtils", "members/au.com.nordario.digital.virgindestinations.utils.SharedResourceUtils", true, SharedResourceUtils.class);
  }

  @Override
  public SharedResourceUtils get() {
    SharedResourceUtils result = new SharedResourceUtils();
    return result;
  }

}
