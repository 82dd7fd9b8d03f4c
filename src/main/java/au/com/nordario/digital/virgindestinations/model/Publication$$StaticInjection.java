/*
 * Fills Publication's static PersistenceManager field. attach resolves the binding, and inject
 * then writes its value into the static field, so attach must run first. This must also happen
 * before Publication.getDao is called, because getDao reads that field.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/** Static Dagger injection */
public final class Publication$$StaticInjection extends StaticInjection {

    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.persistence.PersistenceManager", Publication.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        Publication._persistenceManager = _persistenceManager.get();
    }

}
