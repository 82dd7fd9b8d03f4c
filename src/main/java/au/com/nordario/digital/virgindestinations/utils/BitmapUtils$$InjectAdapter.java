/*
 * Dagger binding that supplies BitmapUtils, creating each instance with the no-argument
 * constructor and injecting no members.
 */
package au.com.nordario.digital.virgindestinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link au.com.nordario.digital.virgindestinations.utils.BitmapUtils}s.
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> implements Provider<BitmapUtils> {

  public BitmapUtils$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.utils.BitmapUtils", "members/au.com.nordario.digital.virgindestinations.utils.BitmapUtils", true, BitmapUtils.class);
  }

  @Override
  public BitmapUtils get() {
    BitmapUtils result = new BitmapUtils();
    return result;
  }

}
