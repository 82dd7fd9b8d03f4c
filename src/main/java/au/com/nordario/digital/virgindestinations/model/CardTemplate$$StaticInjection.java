/*
 * Fills CardTemplate's static _persistenceManager with the binding that attach resolved from the
 * linker, so inject only works after attach; the one value then serves every CardTemplate, such as
 * in getDao.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CardTemplate$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.persistence.PersistenceManager", CardTemplate.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    CardTemplate._persistenceManager = _persistenceManager.get();
  }
}
