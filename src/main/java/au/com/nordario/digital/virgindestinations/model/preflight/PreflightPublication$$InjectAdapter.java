/*
 * Fills the three injected fields of an existing PreflightPublication. attach resolves the
 * EntityFactory, NetworkExecutor and SettingsService bindings, and getDependencies reports them so
 * the graph links them first. injectMembers then copies each value into the object.
 * PreflightPublication reaches this through the application graph's inject call in its init step.
 */
package au.com.nordario.digital.virgindestinations.model.preflight;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.NetworkExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code au.com.nordario.digital.virgindestinations.model.preflight.PreflightPublication}
 * injections.
 *
 */
public final class PreflightPublication$$InjectAdapter extends Binding<PreflightPublication> implements MembersInjector<PreflightPublication> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<NetworkExecutor> _netExecutor;
  private Binding<SettingsService> _settingsService;

  public PreflightPublication$$InjectAdapter() {
    // The null provide key makes this a members-only binding: it never constructs a
    // PreflightPublication and only injects one that already exists.
    super(null, "members/au.com.nordario.digital.virgindestinations.model.preflight.PreflightPublication", false, PreflightPublication.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.model.factory.EntityFactory", PreflightPublication.class, getClass().getClassLoader());
    _netExecutor = (Binding<NetworkExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.NetworkExecutor", PreflightPublication.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", PreflightPublication.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_netExecutor);
    injectMembersBindings.add(_settingsService);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(PreflightPublication object) {
    // The PreflightPublication constructor reads _settingsService right after init, so all three
    // fields must be set here before that line runs.
    object._entityFactory = _entityFactory.get();
    object._netExecutor = _netExecutor.get();
    object._settingsService = _settingsService.get();
  }

}
