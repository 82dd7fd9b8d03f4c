package au.com.nordario.digital.virgindestinations.content;

import au.com.nordario.digital.virgindestinations.utils.BitmapUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A manifest of <code>@Inject</code>ed constructors, fields and methods.
 */
public final class AssetView$$InjectAdapter extends Binding<AssetView> implements MembersInjector<AssetView> {
  /**
   * Bindings for the three injected AssetView fields, filled in by attach.
   */
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;

  public AssetView$$InjectAdapter() {
    // A null provider key and false for singleton: this adapter only injects the members of an
    // AssetView and never constructs one.
    super(null, "members/au.com.nordario.digital.virgindestinations.content.AssetView", false, AssetView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies. This method is only called once
   * all bindings have been locked for mutation.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Bindings are requested by fully qualified class name, so a renamed or moved class must also
    // be renamed in these strings.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", AssetView.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.MemoryManager", AssetView.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.BitmapUtils", AssetView.class, getClass().getClassLoader());
  }

  /**
   * Visits all field and method dependencies, adding them to the returned
   * set. This stops the traversal at Library/Platform/JDK boundaries. The
   * returned set is stored internally and is used by
   * {@link Linker#requestLinkedDependencies} to implement an efficient
   * breadth-first traversal of an object graph's dependencies.
   *
   * @param getBindings the return value, or null
   * @param injectMembersBindings the return value, or null
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are member-injection dependencies; getBindings stays untouched because no
    // constructor is injected.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_bitmapUtils);
  }

  /**
   * Injects the fields and methods of {@code object}, satisfying any
   * dependencies injected by this manifest. This will only be called
   * after all of {@code object}'s supertype members have been satisfied.
   */
  @Override
  public void injectMembers(AssetView object) {
    // Writes the package-visible fields directly, which is why they cannot be private in
    // AssetView.
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
  }
}
