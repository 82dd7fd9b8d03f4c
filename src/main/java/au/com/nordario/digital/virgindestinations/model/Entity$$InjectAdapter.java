/*
 * Supplies Entity instances to Dagger's object graph. attach asks the Linker for a binding for
 * each of the four collaborators Entity injects, and getDependencies reports them. get builds an
 * Entity with its no-argument constructor, then injectMembers assigns the four fields from those
 * bindings. attach has to run before get or injectMembers, since the binding fields stay null
 * until it does.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<Entity>} implementation which uses Dagger to inject instances
 * of the {@code Entity} type.
 *
 * Note that this implementation does not support method injection.
 */
public final class Entity$$InjectAdapter extends Binding<Entity> implements MembersInjector<Entity>, Provider<Entity> {
  /**
   * Filled once by attach and read on every injection; each get() result is written straight into
   * the package-private field of Entity with the same name.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;
  private Binding<EntityFactory> _entityFactory;

  public Entity$$InjectAdapter() {
    // The first key is the provided type and the second the members-injection key; false marks the
    // binding as not a singleton, so every get() returns a new Entity.
    super("au.com.nordario.digital.virgindestinations.model.Entity<T>", "members/au.com.nordario.digital.virgindestinations.model.Entity", false, Entity.class);
  }

  @Override
  public void attach(Linker linker) {
    // Entity.class is passed as the requesting type, and this adapter's class loader is used to
    // look up each binding.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", Entity.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", Entity.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.OperationFactory", Entity.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.model.factory.EntityFactory", Entity.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members-injection set and none into getBindings, because they are
    // filled as fields after construction rather than passed to a constructor.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_entityFactory);
  }

  @Override
  public Entity get() {
    Entity result = new Entity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Entity object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
    object._entityFactory = _entityFactory.get();
  }

}
