package au.com.nordario.digital.virgindestinations.collectionview.view;

import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of au.com.nordario.digital.virgindestinations.collectionview.view.OperationProgressWheel
 */
public final class OperationProgressWheel$$InjectAdapter extends Binding<OperationProgressWheel> implements MembersInjector<OperationProgressWheel> {
  /**
   * Filled in injectMembers by direct field assignment, so the target field must stay non-private.
   */
  private Binding<ThreadUtils> _threadUtils;
  /**
   * ProgressWheel's own members binding, so anything injected into the superclass is also filled.
   */
  private Binding<ProgressWheel> supertype;

  public OperationProgressWheel$$InjectAdapter() {
    super(null, "members/au.com.nordario.digital.virgindestinations.collectionview.view.OperationProgressWheel", false, OperationProgressWheel.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", OperationProgressWheel.class, getClass().getClassLoader());
    // Requested by the ProgressWheel members key rather than a type key, since only field
    // injection is needed.
    supertype = (Binding<ProgressWheel>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.collectionview.view.ProgressWheel", OperationProgressWheel.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    // Both are listed so the graph links the superclass binding before this one is used.
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any members not injected by the constructor, including fields
   * and methods.
   */
  @Override
  public void injectMembers(OperationProgressWheel object) {
    object._threadUtils = _threadUtils.get();
    // Fields of this class are set first, then the superclass's members.
    supertype.injectMembers(object);
  }

}
