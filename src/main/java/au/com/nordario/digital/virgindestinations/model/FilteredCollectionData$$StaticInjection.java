package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding of {@code static @Inject} members. This binding simply sets the values of the static
 * fields directly.
 */
public final class FilteredCollectionData$$StaticInjection extends StaticInjection {
  /**
   * Sets the static field shared by every FilteredCollectionData; getDao depends on it being
   * injected before first use.
   */
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.persistence.PersistenceManager", FilteredCollectionData.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    FilteredCollectionData._persistenceManager = _persistenceManager.get();
  }
}
