/*
 * Fills the static SignalFactory field of PreflightModel: attach asks the Linker for the binding,
 * and inject then assigns its value. inject must run after attach and before any PreflightModel is
 * constructed, because the constructor calls createSignal on that field.
 */
package au.com.nordario.digital.virgindestinations.preflightview;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Provides access to static-injected fields.
 */
public final class PreflightModel$$StaticInjection extends StaticInjection {
    private Binding<SignalFactory> _signalFactory;

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory",
                                               PreflightModel.class,
                                               getClass().getClassLoader());
    }

    @Override
    public void inject() {
        PreflightModel._signalFactory = _signalFactory.get();
    }
}
