package au.com.nordario.digital.virgindestinations.collectionview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding providing {@code DpsGestureDetector} instances, created with
 * the bindings for its {@code Context} and {@code DpsGestureListener}.
 */
public final class DpsGestureDetector$$InjectAdapter extends Binding<DpsGestureDetector>
    implements Provider<DpsGestureDetector> {
  private Binding<Context> context;
  private Binding<DpsGestureListener> listener;

  public DpsGestureDetector$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching @Singleton on the class, so get()
    // is called once per graph.
    super("au.com.nordario.digital.virgindestinations.collectionview.gesture.DpsGestureDetector", "members/au.com.nordario.digital.virgindestinations.collectionview.gesture.DpsGestureDetector", true,
        DpsGestureDetector.class);
  }

  /**
   * Links this binding to its dependency bindings.
   */
  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context",
        DpsGestureDetector.class, getClass().getClassLoader());
    listener = (Binding<DpsGestureListener>) linker.requestBinding(
        "au.com.nordario.digital.virgindestinations.collectionview.gesture.DpsGestureListener", DpsGestureDetector.class,
        getClass().getClassLoader());
  }

  /**
   * Adds this binding's dependencies to the getBindings set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // Both go in getBindings because they are constructor arguments and must be resolved before
    // get().
    getBindings.add(context);
    getBindings.add(listener);
  }

  /**
   * Supply an instance to another object with the linked dependencies.
   */
  @Override
  public DpsGestureDetector get() {
    // The listener binding must yield a non-null value, or the constructor throws
    // IllegalArgumentException.
    DpsGestureDetector result = new DpsGestureDetector(context.get(), listener.get());
    return result;
  }
}
