/*
 * Wires DeviceUtils into the Dagger object graph. attach looks up bindings for Resources,
 * SettingsService and PreferencesService, and getDependencies reports them as field dependencies.
 * get builds a DeviceUtils with its no-argument constructor and fills the three fields through
 * injectMembers. attach must run before get or injectMembers, because the binding fields stay null
 * until then.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.content.res.Resources;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils> implements MembersInjector<DeviceUtils>, Provider<DeviceUtils> {
  private Binding<Resources> _resources;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;

  public DeviceUtils$$InjectAdapter() {
    // The first key is the class name, used for providing an instance, and the second adds a
    // members/ prefix for field injection. The true flag marks the binding as a singleton,
    // matching the class's @Singleton.
    super("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", "members/au.com.nordario.digital.virgindestinations.utils.DeviceUtils", true, DeviceUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", DeviceUtils.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.PreferencesService", DeviceUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_resources);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public DeviceUtils get() {
    DeviceUtils result = new DeviceUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceUtils object) {
    // Each get() resolves the linked binding at injection time, so the fields receive whatever
    // those bindings provide.
    object._resources = _resources.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
  }

}
