/*
 * Sets the static PersistenceManager field of ArticleSharedResource from the object graph. attach
 * must resolve the binding before inject reads it, and ArticleSharedResource.getDao depends on
 * inject having run.
 */
package au.com.nordario.digital.virgindestinations.model.joins;

import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ArticleSharedResource$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.persistence.PersistenceManager", ArticleSharedResource.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    ArticleSharedResource._persistenceManager = _persistenceManager.get();
  }
}
