package au.com.nordario.digital.virgindestinations.collectionview.view;

import au.com.nordario.digital.virgindestinations.content.MemoryManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of au.com.nordario.digital.virgindestinations.collectionview.view.InvalidateLifecycleButton
 */
public final class InvalidateLifecycleButton$$InjectAdapter extends Binding<InvalidateLifecycleButton> implements MembersInjector<InvalidateLifecycleButton> {
  /**
   * Filled in injectMembers by direct field assignment, so the target field must stay non-private.
   */
  private Binding<MemoryManager> _memoryManager;

  public InvalidateLifecycleButton$$InjectAdapter() {
    // No provide key, only a members key, and not a singleton: this binding only injects fields
    // into an existing view.
    super(null, "members/au.com.nordario.digital.virgindestinations.collectionview.view.InvalidateLifecycleButton", false, InvalidateLifecycleButton.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key is the MemoryManager class name and must match the key the graph binds it under.
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.MemoryManager", InvalidateLifecycleButton.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_memoryManager);
  }

  /**
   * Injects any members not injected by the constructor, including fields
   * and methods.
   */
  @Override
  public void injectMembers(InvalidateLifecycleButton object) {
    // Runs when the view calls inject(this) in its constructor.
    object._memoryManager = _memoryManager.get();
  }

}
