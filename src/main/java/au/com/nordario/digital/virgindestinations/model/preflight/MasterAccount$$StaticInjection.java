/*
 * Assigns MasterAccount's static PersistenceManager from the graph: attach looks up the binding,
 * and inject copies its value into the static field, so attach must come first.
 */
package au.com.nordario.digital.virgindestinations.model.preflight;

import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injections for {@code au.com.nordario.digital.virgindestinations.model.preflight.MasterAccount}.
 *
 */
public final class MasterAccount$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.persistence.PersistenceManager", MasterAccount.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void inject() {
    // This must run before MasterAccount.getDao is first called, because getDao builds the DAO
    // from this field.
    MasterAccount._persistenceManager = _persistenceManager.get();
  }

}
