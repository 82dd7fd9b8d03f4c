/*
 * Fills LayoutCardTemplate's static persistence manager field. attach must run first so the linker
 * can hand back the manager's binding, and inject then copies that binding's value into the static
 * field.
 */
package au.com.nordario.digital.virgindestinations.model.joins;

import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class LayoutCardTemplate$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.persistence.PersistenceManager", LayoutCardTemplate.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Before attach has run, the binding field is still null.
    LayoutCardTemplate._persistenceManager = _persistenceManager.get();
  }
}
