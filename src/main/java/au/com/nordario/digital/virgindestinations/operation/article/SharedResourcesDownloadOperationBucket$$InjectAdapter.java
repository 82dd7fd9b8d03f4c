/*
 * Dagger binding that injects members into SharedResourcesDownloadOperationBucket. attach resolves
 * the OperationFactory binding and the members binding of OperationBucket, getDependencies reports
 * both, and injectMembers sets _operationFactory before passing the object to the superclass
 * binding. Instances are created by the caller; this binding only fills fields.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.operation.OperationBucket;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<SharedResourcesDownloadOperationBucket>} implementation which satisfies Dagger's
 * static dependency graph and enables compatibility with reflective injection.
 */
public final class SharedResourcesDownloadOperationBucket$$InjectAdapter extends Binding<SharedResourcesDownloadOperationBucket> implements MembersInjector<SharedResourcesDownloadOperationBucket> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationBucket> supertype;

  public SharedResourcesDownloadOperationBucket$$InjectAdapter() {
    // The provide key is null and the key is prefixed "members/", so this binding supports field
    // injection only and never constructs the bucket.
    super(null, "members/au.com.nordario.digital.virgindestinations.operation.article.SharedResourcesDownloadOperationBucket", false, SharedResourcesDownloadOperationBucket.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.OperationFactory", SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader());
    // mustHaveInjections is false, so the request succeeds even if OperationBucket has no injected
    // fields.
    supertype = (Binding<OperationBucket>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.OperationBucket", SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourcesDownloadOperationBucket object) {
    // _operationFactory must be set here before getItems runs, because each item's submitOperation
    // calls it.
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }
}
