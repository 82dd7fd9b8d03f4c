/*
 * Registers UriUtils with Dagger so that each call to get returns a new instance built with its
 * empty constructor.
 */
package au.com.nordario.digital.virgindestinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class UriUtils$$InjectAdapter extends Binding<UriUtils> implements Provider<UriUtils> {
  public UriUtils$$InjectAdapter() {
    // The false argument marks this binding as not a singleton.
    super("au.com.nordario.digital.virgindestinations.utils.UriUtils", "members/au.com.nordario.digital.virgindestinations.utils.UriUtils", false, UriUtils.class);
  }

  
  @Override
  public UriUtils get() {
    UriUtils result    = new UriUtils();
    return result;
  }

}
