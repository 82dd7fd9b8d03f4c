/*
 * Fills Article's two static fields, the persistence manager and the entity factory, which getDao
 * and the descriptor constructor read. attach resolves both bindings through the Linker, and
 * inject then assigns their current values directly to the static fields. attach therefore has to
 * run first, and inject must finish before any Article DAO is created or any Article is built from
 * a descriptor.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A Binding representing a type's dependencies. These are used by Dagger internally to resolve
 * an object graph.
 */
public final class Article$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<EntityFactory> _entityFactory;

  @SuppressWarnings("unchecked")
  public Article$$StaticInjection() {
  }

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.persistence.PersistenceManager", Article.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.model.factory.EntityFactory", Article.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    Article._persistenceManager = _persistenceManager.get();
    Article._entityFactory = _entityFactory.get();
  }

}
