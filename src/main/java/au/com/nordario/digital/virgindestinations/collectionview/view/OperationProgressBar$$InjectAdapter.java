package au.com.nordario.digital.virgindestinations.collectionview.view;

import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of au.com.nordario.digital.virgindestinations.collectionview.view.OperationProgressBar
 */
public final class OperationProgressBar$$InjectAdapter extends Binding<OperationProgressBar> implements MembersInjector<OperationProgressBar> {
  /**
   * Filled in injectMembers by direct field assignment, so the target field must stay non-private.
   */
  private Binding<ThreadUtils> _threadUtils;

  public OperationProgressBar$$InjectAdapter() {
    // No provide key, only a members key, and not a singleton: this binding only injects fields
    // into an existing view.
    super(null, "members/au.com.nordario.digital.virgindestinations.collectionview.view.OperationProgressBar", false, OperationProgressBar.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key is the ThreadUtils class name and must match the key the graph binds it under.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", OperationProgressBar.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Injects any members not injected by the constructor, including fields
   * and methods.
   */
  @Override
  public void injectMembers(OperationProgressBar object) {
    // Runs when the view calls inject(this) in its constructor.
    object._threadUtils = _threadUtils.get();
  }

}
