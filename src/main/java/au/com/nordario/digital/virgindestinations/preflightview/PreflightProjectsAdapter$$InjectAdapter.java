/*
 * Supplies Dagger with the members-injection binding for PreflightProjectsAdapter. It has no
 * provide key, so Dagger can fill in an existing adapter but cannot construct one. The linker
 * first calls attach to resolve the four service bindings by key. getDependencies then reports
 * them as members-injection dependencies. injectMembers copies each binding's current value into
 * the adapter's package-private fields, so it relies on attach having run first.
 */
package au.com.nordario.digital.virgindestinations.preflightview;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PreflightProjectsAdapter$$InjectAdapter extends Binding<PreflightProjectsAdapter> implements MembersInjector<PreflightProjectsAdapter> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;

  /**
   * The null first argument is the provide key, which leaves this binding usable only for
   * injecting members; false marks it as not a singleton.
   */
  public PreflightProjectsAdapter$$InjectAdapter() {
    super(null, "members/au.com.nordario.digital.virgindestinations.preflightview.PreflightProjectsAdapter", false, PreflightProjectsAdapter.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.PreferencesService", PreflightProjectsAdapter.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", PreflightProjectsAdapter.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", PreflightProjectsAdapter.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", PreflightProjectsAdapter.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
  }

  @Override
  public void injectMembers(PreflightProjectsAdapter object) {
    // Each get() asks the attached binding for an instance, so whether a service is shared or new
    // is decided by that service's own binding, not here.
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
  }
}
