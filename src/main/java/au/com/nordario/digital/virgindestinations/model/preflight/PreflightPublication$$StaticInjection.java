/*
 * Assigns PreflightPublication's static SignalFactory from the graph; attach must run before
 * inject.
 */
package au.com.nordario.digital.virgindestinations.model.preflight;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injections for {@code au.com.nordario.digital.virgindestinations.model.preflight.PreflightPublication}.
 *
 */
public final class PreflightPublication$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", PreflightPublication.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void inject() {
    // This must happen before any PreflightPublication is built or deserialized, because init
    // calls createSignal on this field.
    PreflightPublication._signalFactory = _signalFactory.get();
  }

}
