package au.com.nordario.digital.virgindestinations.utils;

import android.app.Application;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the constructor of {@link NetworkUtils}.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils>
    implements Provider<NetworkUtils> {
  /**
   * Constructor dependencies, which are resolved in attach.
   */
  private Binding<SignalFactory> signalFactory;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.utils.NetworkUtils", "members/au.com.nordario.digital.virgindestinations.utils.NetworkUtils", true, NetworkUtils.class);
  }

  /**
   * Links not based on a constructor annotated with {@link Inject @Inject}.
   * Binds only those member fields annotated with {@link Inject @Inject}.
   */
  @Override public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", NetworkUtils.class, getClass().getClassLoader());
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // These go into getBindings because they are constructor arguments. There are no member
    // injections.
    getBindings.add(signalFactory);
    getBindings.add(app);
  }

  /**
   * Returns a newly-created {@link NetworkUtils} based on a constructor
   * that has been annotated with {@link Inject @Inject}.
   */
  @Override public NetworkUtils get() {
    // Both bindings must have been attached by the linker before get is called.
    NetworkUtils result = new NetworkUtils(signalFactory.get(), app.get());
    return result;
  }
}
