/*
 * Fills the static SignalFactory field of DistilledCardTemplate: attach asks the linker for the
 * binding, and inject later reads it and assigns the static field.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DistilledCardTemplate$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", DistilledCardTemplate.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // This must run before any DistilledCardTemplate is constructed, because that class's field
    // initializer calls the factory.
    DistilledCardTemplate._signalFactory = _signalFactory.get();
  }
}
