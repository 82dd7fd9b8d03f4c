/*
 * Dagger 1 binding that fills the injected fields of a RefreshOffersOperation. Its provide key is
 * null, so it never constructs one and only injects members into instances built elsewhere. The
 * linker calls attach to resolve the EntitlementService binding and the Operation members binding
 * before injectMembers can run.
 */
package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RefreshOffersOperation$$InjectAdapter extends Binding<RefreshOffersOperation> implements MembersInjector<RefreshOffersOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RefreshOffersOperation$$InjectAdapter() {
    super(null, "members/au.com.nordario.digital.virgindestinations.operation.RefreshOffersOperation", false, RefreshOffersOperation.class);
  }

  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", RefreshOffersOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.Operation", RefreshOffersOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Sets this class's field first, then hands the same object to the Operation members binding so
   * the inherited injected fields are filled too. Calling this before attach fails on the
   * still-null binding fields.
   */
  @Override public void injectMembers(RefreshOffersOperation object) {
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }

}
