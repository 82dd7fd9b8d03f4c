/*
 * Lets Dagger's linker build and fill in BitmapPool: attach looks up the DeviceUtils and
 * BitmapUtils bindings by type name, getDependencies reports both as members-injection
 * dependencies, and get calls the no-argument constructor and then injectMembers to assign both
 * fields. attach must run before get or injectMembers, because the two binding fields stay null
 * until then.
 */
package au.com.nordario.digital.virgindestinations.image;

import au.com.nordario.digital.virgindestinations.utils.BitmapUtils;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BitmapPool$$InjectAdapter extends Binding<BitmapPool> implements MembersInjector<BitmapPool>, Provider<BitmapPool> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapUtils> _bitmapUtils;

  public BitmapPool$$InjectAdapter() {
    // The true flag marks the binding as a singleton, which matches the @Singleton annotation on
    // BitmapPool.
    super("au.com.nordario.digital.virgindestinations.image.BitmapPool", "members/au.com.nordario.digital.virgindestinations.image.BitmapPool", true, BitmapPool.class);
  }

  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", BitmapPool.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.BitmapUtils", BitmapPool.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_bitmapUtils);
  }

  @Override public BitmapPool get() {
    BitmapPool result = new BitmapPool();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(BitmapPool object) {
    object._deviceUtils = _deviceUtils.get();
    object._bitmapUtils = _bitmapUtils.get();
  }
}
