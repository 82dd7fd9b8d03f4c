/*
 * Supplies TimeUtils to the dependency graph by calling its no-argument constructor. It has
 * nothing to link, and the true flag passed to the superclass marks the binding as a singleton.
 */
package au.com.nordario.digital.virgindestinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Provider} implementation for au.com.nordario.digital.virgindestinations.utils.TimeUtils.
 */
public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils> implements Provider<TimeUtils> {
  public TimeUtils$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.utils.TimeUtils", "members/au.com.nordario.digital.virgindestinations.utils.TimeUtils", true, au.com.nordario.digital.virgindestinations.utils.TimeUtils.class);
  }

  @Override
  public TimeUtils get() {
    return new TimeUtils();
  }

}
