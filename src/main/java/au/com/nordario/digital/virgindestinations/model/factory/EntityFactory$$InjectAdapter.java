/*
 * Dagger binding that builds EntityFactory instances: attach resolves bindings for the object
 * graph and the settings service, getDependencies reports them as member-injection dependencies,
 * and get constructs a factory with the no-argument constructor and then fills both fields through
 * injectMembers.
 */
package au.com.nordario.digital.virgindestinations.model.factory;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code EntityFactory}.
 */
public final class EntityFactory$$InjectAdapter extends Binding<EntityFactory>
    implements MembersInjector<EntityFactory>, Provider<EntityFactory> {
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<SettingsService> _settingsService;

  public EntityFactory$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching the @Singleton annotation on
    // EntityFactory.
    super("au.com.nordario.digital.virgindestinations.model.factory.EntityFactory", "members/au.com.nordario.digital.virgindestinations.model.factory.EntityFactory", true, EntityFactory.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override public void attach(Linker linker) {
    // Both bindings must be attached before get or injectMembers runs, since those read the fields
    // set here.
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", EntityFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", EntityFactory.class, getClass().getClassLoader());
  }

  /**
   * Used internally to obtain dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the members set only, because the constructor takes no arguments and all
    // dependencies arrive through fields.
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_settingsService);
  }

  @Override public EntityFactory get() {
    EntityFactory result = new EntityFactory();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(EntityFactory object) {
    // Assigns directly to EntityFactory's package-private fields, which this adapter can reach
    // only because it shares that package.
    object._applicationGraph = _applicationGraph.get();
    object._settingsService = _settingsService.get();
  }

}
