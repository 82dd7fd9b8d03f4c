/*
 * Supplies ProofingUtils to the graph by calling its no-arg constructor; there are no fields to
 * inject, so get() is the whole job.
 */
package au.com.nordario.digital.virgindestinations.proofing;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<ProofingUtils>} used to inject members into instances of
 * {@link ProofingUtils}. Injecting members inject their dependencies as well.
 * This binding also provides a public no-arg constructor allowing this type
 * to be used as a {@code Provider<ProofingUtils>}.
 */
public final class ProofingUtils$$InjectAdapter extends Binding<ProofingUtils> implements Provider<ProofingUtils> {

  public ProofingUtils$$InjectAdapter() {
    // The true flag marks it as a singleton, matching @Singleton on ProofingUtils, so the graph
    // keeps one instance.
    super("au.com.nordario.digital.virgindestinations.proofing.ProofingUtils", "members/au.com.nordario.digital.virgindestinations.proofing.ProofingUtils", true, ProofingUtils.class);
  }

  @Override
  public ProofingUtils get() {
    ProofingUtils result = new ProofingUtils();
    return result;
  }

}
