/*
 * Sets the static ProofingService._proofingUtils field from the graph; attach() must resolve the
 * ProofingUtils binding before inject() reads it.
 */
package au.com.nordario.digital.virgindestinations.proofing;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the static fields of {@link ProofingService}.
 */
public final class ProofingService$$StaticInjection extends StaticInjection {
  private Binding<ProofingUtils> _proofingUtils;

  public ProofingService$$StaticInjection() {
  }

  /**
   * Used internally to link bindings/provides together.
   */
  @Override
  public void attach(Linker linker) {
    _proofingUtils = (Binding<ProofingUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.proofing.ProofingUtils", ProofingService.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // One class-wide value, shared by every ProofingService instance.
    ProofingService._proofingUtils = _proofingUtils.get();
  }

}
