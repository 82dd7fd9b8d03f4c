package au.com.nordario.digital.virgindestinations.operation.collection;

import au.com.nordario.digital.virgindestinations.operation.OperationBucket;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} representing a linked class in the object
 * graph, used to inject members into an instance of CollectionElementsDownloadOperationBucket.
 */
public final class CollectionElementsDownloadOperationBucket$$InjectAdapter extends Binding<CollectionElementsDownloadOperationBucket> implements MembersInjector<CollectionElementsDownloadOperationBucket> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationBucket> supertype;

  public CollectionElementsDownloadOperationBucket$$InjectAdapter() {
    // Has a members key but no provide key, so this binding only injects fields into an existing
    // instance and never constructs one. The false flag marks it as not a singleton.
    super(null, "members/au.com.nordario.digital.virgindestinations.operation.collection.CollectionElementsDownloadOperationBucket", false, au.com.nordario.digital.virgindestinations.operation.collection.CollectionElementsDownloadOperationBucket.class);
  }

  /**
   * {@inheritDoc}
   *
   * @throws RuntimeException if the bindings for this class's dependencies
   *   are not available in {@code linker}. This necessarily includes bindings
   *   for this class's transitive dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.OperationFactory", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader());
    // The supertype binding is requested with mustHaveInjections false and library true, so
    // OperationBucket members are injected even if it declares none.
    supertype = (Binding<OperationBucket>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.OperationBucket", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  /**
   * {@inheritDoc}
   *
   * @param injectMembersBindings The set to which any injectable
   *   members dependencies are added.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are member-injection dependencies; no constructor dependencies are added to
    // getBindings.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   *
   * @param object An object of type CollectionElementsDownloadOperationBucket.
   *   The injected fields of this object will be populated with values before {@code injectMembers}
   *   returns.
   */
  @Override public void injectMembers(CollectionElementsDownloadOperationBucket object) {
    // This class's field is set first, then the superclass's members are injected.
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }
}
