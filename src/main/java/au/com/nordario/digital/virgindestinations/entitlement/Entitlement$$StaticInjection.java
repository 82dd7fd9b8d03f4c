/*
 * Fills Entitlement's static PersistenceManager for Dagger: attach resolves the binding, and
 * inject writes the resolved instance into the static field. inject must run before
 * Entitlement.getDao is first called, or that call dereferences null.
 */
package au.com.nordario.digital.virgindestinations.entitlement;

import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Entitlement$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("au.com.nordario.digital.virgindestinations.persistence.PersistenceManager", Entitlement.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    Entitlement._persistenceManager = (PersistenceManager)_persistenceManager.get();
  }
}
