/*
 * Fills the static SignalFactory field of SignalingArrayList: attach asks the linker for the
 * SignalFactory binding, and inject stores the resolved instance. attach must run before inject,
 * which reads the binding attach stored.
 */
package au.com.nordario.digital.virgindestinations.signal.collection;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingArrayList$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", SignalingArrayList.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    SignalingArrayList._signalFactory = _signalFactory.get();
  }
}
