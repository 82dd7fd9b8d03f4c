/*
 * Supplies ModelObjectCache instances to the Dagger graph. get calls the no-argument constructor,
 * and injectMembers then sets the applicationGraph field before running superclass member
 * injection. attach must run first, because it fills the two bindings that the other methods read.
 */
package au.com.nordario.digital.virgindestinations.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache> {
  private Binding<ObjectGraph> applicationGraph;
  private Binding<ReferenceObjectCache> supertype;

  public ModelObjectCache$$InjectAdapter() {
    // The true value is Dagger's singleton flag, which matches @Singleton on ModelObjectCache.
    super("au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache", "members/au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>)linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class, getClass().getClassLoader());
    // The false mustHaveInjections flag tolerates a ReferenceObjectCache with no @Inject members.
    supertype = (Binding<ReferenceObjectCache>)linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, getClass().getClassLoader(), false, true);
  }

  /** {@inheritDoc} */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing goes into getBindings, because the constructor takes no arguments.
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertype);
  }

  /** {@inheritDoc} */
  @Override public ModelObjectCache get() {
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  /** {@inheritDoc} */
  @Override public void injectMembers(ModelObjectCache object) {
    // The cache receives the ObjectGraph itself and later uses it to inject the entities it
    // stores.
    object.applicationGraph = applicationGraph.get();
    supertype.injectMembers(object);
  }
}
