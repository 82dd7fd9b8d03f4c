/*
 * Supplies UpdatePill's only injected field, the background executor, through Dagger. attach
 * requests the binding, getDependencies reports it for linking, and injectMembers assigns it to
 * the pill.
 */
package au.com.nordario.digital.virgindestinations.browseview.view;

import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class UpdatePill$$InjectAdapter extends Binding<UpdatePill> implements MembersInjector<UpdatePill> {
  private Binding<BackgroundExecutor> _executor;

  public UpdatePill$$InjectAdapter() {
    super(null, "members/au.com.nordario.digital.virgindestinations.browseview.view.UpdatePill", false, UpdatePill.class);
  }

  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", UpdatePill.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
  }

  @Override
  public void injectMembers(UpdatePill object) {
    // attach must have run first; otherwise the binding field is null.
    object._executor = _executor.get();
  }
}
