/*
 * Sets the one injected field of ParallelActionTask, its BackgroundExecutor, using Dagger's
 * Binding and Linker model. attach looks up the executor binding by key and getDependencies
 * reports it for members injection. injectMembers then assigns the value from get(), so attach has
 * to run before any injection.
 */
package au.com.nordario.digital.virgindestinations.content.overlays.binding;

import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

@SuppressWarnings("unused") 
/**
 * A {@code dagger.MembersInjector} for {@code ParallelActionTask}.
 *
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    // A null provide key limits this binding to members injection, and false marks it as not a
    // singleton.
    super(null, "members/au.com.nordario.digital.virgindestinations.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false, OverlayActionTasks.ParallelActionTask.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
