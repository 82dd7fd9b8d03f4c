/*
 * Builds ProofingService instances for the Dagger object graph and fills their _executor and
 * _deviceUtils fields. attach() resolves the two bindings by type key through the Linker and must
 * run before get() or injectMembers(), which dereference them. getDependencies() reports both
 * bindings so the graph can check its dependency structure.
 */
package au.com.nordario.digital.virgindestinations.proofing;

import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ProofingService>} used to inject members into instances of
 * {@link ProofingService}. Injecting members inject their dependencies as well.
 * This binding also provides a public no-arg constructor allowing this type
 * to be used as a {@code Provider<ProofingService>}.
 */
public final class ProofingService$$InjectAdapter extends Binding<ProofingService> implements MembersInjector<ProofingService>, Provider<ProofingService> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<DeviceUtils> _deviceUtils;

  public ProofingService$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so every get() call returns a new
    // service.
    super("au.com.nordario.digital.virgindestinations.proofing.ProofingService", "members/au.com.nordario.digital.virgindestinations.proofing.ProofingService", false, ProofingService.class);
  }

  /**
   * Used internally to link bindings/provides together.
   */
  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", ProofingService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", ProofingService.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the members set because they are field injections; the no-arg constructor has
    // no parameters to report in getBindings.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_deviceUtils);
  }

  @Override
  public ProofingService get() {
    ProofingService result = new ProofingService();
    // ProofingService's own constructor already injects itself from the application graph, so this
    // assigns the same fields a second time.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ProofingService object) {
    object._executor = _executor.get();
    object._deviceUtils = _deviceUtils.get();
  }

}
