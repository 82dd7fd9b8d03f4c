/*
 * Fills the instance fields of a CollectionChunks object through Dagger's binding framework.
 * attach must run first so the linker resolves the four bindings. getDependencies then reports
 * them as members-injection dependencies, and injectMembers reads each binding and assigns the
 * value to the matching package-visible field of the given object.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.operation.helpers.CollectionDependencyHelper;
import au.com.nordario.digital.virgindestinations.utils.DatabaseUtils;
import au.com.nordario.digital.virgindestinations.utils.ExceptionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionChunks$$InjectAdapter extends Binding<CollectionChunks> implements MembersInjector<CollectionChunks> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<CollectionDependencyHelper> _helper;

  public CollectionChunks$$InjectAdapter() {
    // The null provides key and the false singleton flag register this binding only under the
    // members key, so it injects into an object it is given rather than supplying one.
    super(null, "members/au.com.nordario.digital.virgindestinations.model.CollectionChunks", false, CollectionChunks.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request uses the dependency's fully qualified class name as its key and names
    // CollectionChunks as the class that requires it.
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.model.factory.EntityFactory", CollectionChunks.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DatabaseUtils", CollectionChunks.class, getClass().getClassLoader());
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.ExceptionUtils", CollectionChunks.class, getClass().getClassLoader());
    _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.helpers.CollectionDependencyHelper", CollectionChunks.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(_helper);
  }

  @Override
  public void injectMembers(CollectionChunks object) {
    // attach must have run before this, because until then the binding fields are null.
    object._entityFactory = _entityFactory.get();
    object._databaseUtils = _databaseUtils.get();
    object._exceptionUtils = _exceptionUtils.get();
    object._helper = _helper.get();
  }
}
