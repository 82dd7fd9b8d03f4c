/*
 * Dagger binding that supplies BackdoorUtils, creating it with the no-argument constructor and
 * injecting no members.
 */
package au.com.nordario.digital.virgindestinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link au.com.nordario.digital.virgindestinations.utils.BackdoorUtils}s.
 */
public final class BackdoorUtils$$InjectAdapter extends Binding<BackdoorUtils> implements Provider<BackdoorUtils> {

  public BackdoorUtils$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.utils.BackdoorUtils", "members/au.com.nordario.digital.virgindestinations.utils.BackdoorUtils", true, BackdoorUtils.class);
  }

  @Override
  public BackdoorUtils get() {
    // Nothing is injected, because BackdoorUtils builds its own settings map and load flag in its
    // constructor.
    BackdoorUtils result = new BackdoorUtils();
    return result;
  }

}
