package au.com.nordario.digital.virgindestinations.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link au.com.nordario.digital.virgindestinations.utils.AssetUtils}s.
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
  /**
   * A constructor dependency, so it must be resolved before get builds an AssetUtils.
   */
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.utils.AssetUtils", "members/au.com.nordario.digital.virgindestinations.utils.AssetUtils", true, AssetUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Needs a Context binding in the graph; without it linking fails.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class, getClass().getClassLoader());
  }

  /**
   * Adds the binding's constructor dependencies.
   */  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Added to getBindings, not member bindings, because Context is passed through the
    // constructor.
    getBindings.add(context);
  }

  /**
   * Returns a new instance of {@code au.com.nordario.digital.virgindestinations.utils.AssetUtils}.
   */  
  @Override
  public AssetUtils get() {
    // A new instance on every call; the singleton flag passed to super makes Dagger cache it.
    AssetUtils result = new AssetUtils(context.get());
    return result;
  }

}
