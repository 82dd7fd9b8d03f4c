/*
 * Dagger binding that injects members into SharedResourceJsonDownloadOperation. attach resolves
 * the EntitlementService binding and the members binding of FileListDownloadOperation,
 * getDependencies reports both, and injectMembers sets _entitlementService before passing the
 * object to the superclass binding. The binding fills fields only; the caller still constructs the
 * operation.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<SharedResourceJsonDownloadOperation>} implementation which satisfies Dagger's
 * static dependency graph and enables compatibility with reflective injection.
 */
public final class SharedResourceJsonDownloadOperation$$InjectAdapter extends Binding<SharedResourceJsonDownloadOperation> implements MembersInjector<SharedResourceJsonDownloadOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileListDownloadOperation> supertype;

  public SharedResourceJsonDownloadOperation$$InjectAdapter() {
    // The provide key is null and the key is prefixed "members/", so this binding only injects
    // fields into an existing object and does not create instances.
    super(null, "members/au.com.nordario.digital.virgindestinations.operation.article.SharedResourceJsonDownloadOperation", false, SharedResourceJsonDownloadOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", SharedResourceJsonDownloadOperation.class, getClass().getClassLoader());
    // The superclass binding is requested with mustHaveInjections false, so it resolves even if
    // FileListDownloadOperation declares no injected fields.
    supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation", SharedResourceJsonDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourceJsonDownloadOperation object) {
    object._entitlementService = _entitlementService.get();
    // Delegating to the superclass binding fills the fields that FileListDownloadOperation's own
    // injection covers.
    supertype.injectMembers(object);
  }
}
