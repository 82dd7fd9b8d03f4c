/*
 * Dagger static injection for SharedResource: attach asks the linker for the SignalFactory and
 * PersistenceManager bindings, and inject copies their instances into the class's static fields.
 * inject must run after attach, and before any SharedResource is built, because each instance's
 * field initializer calls the static signal factory.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SharedResource$$StaticInjection extends StaticInjection {

    private Binding<SignalFactory> _signalFactory;
    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", SharedResource.class, getClass().getClassLoader());
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.persistence.PersistenceManager", SharedResource.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        SharedResource._signalFactory = _signalFactory.get();
        SharedResource._persistenceManager = _persistenceManager.get();
    }
}
