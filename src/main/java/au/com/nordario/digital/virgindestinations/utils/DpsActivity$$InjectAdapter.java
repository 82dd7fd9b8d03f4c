/*
 * Performs field injection of PurchasingService into DpsActivity subclasses. attach looks up the
 * binding, getDependencies lists it, and injectMembers copies its value into the activity's field.
 */
package au.com.nordario.digital.virgindestinations.utils;

import au.com.nordario.digital.virgindestinations.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsActivity$$InjectAdapter extends Binding<DpsActivity> implements MembersInjector<DpsActivity> {
  private Binding<PurchasingService> _purchasingService;

  public DpsActivity$$InjectAdapter() {
    // A null provide key means this binding can only inject an existing activity, never create
    // one, which fits DpsActivity being abstract.
    super(null, "members/au.com.nordario.digital.virgindestinations.utils.DpsActivity", false, DpsActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.purchasing.PurchasingService", DpsActivity.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purchasingService);
  }

  @Override
  public void injectMembers(DpsActivity object) {
    object._purchasingService = _purchasingService.get();
  }

}
