package au.com.nordario.digital.virgindestinations.glide;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for DpsContentElementFetcher
 */
public final class DpsContentElementFetcher$$InjectAdapter extends Binding<DpsContentElementFetcher> implements MembersInjector<DpsContentElementFetcher> {
  private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;

  public DpsContentElementFetcher$$InjectAdapter() {
    // No provide key, only a members key: the fetcher needs a URL argument, so the graph injects
    // existing instances but never constructs one.
    super(null, "members/au.com.nordario.digital.virgindestinations.glide.DpsContentElementFetcher", false, DpsContentElementFetcher.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding("au.com.nordario.digital.virgindestinations.glide.DpsSafeKeyGenerator", DpsContentElementFetcher.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Member-injection dependency, listed so the graph can check it for cycles.
    injectMembersBindings.add(_safeKeyGenerator);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override public void injectMembers(DpsContentElementFetcher object) {
    // Sets the key generator that loadData needs to name local files.
    object._safeKeyGenerator = _safeKeyGenerator.get();
  }

}
