/*
 * Supplies StorageLocationFactory to the dependency graph by calling its no-argument constructor.
 * There is nothing to link, so no attach step is needed, and the true flag passed to the
 * superclass marks the binding as a singleton.
 */
package au.com.nordario.digital.virgindestinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Provider} implementation for au.com.nordario.digital.virgindestinations.utils.StorageLocationFactory.
 */
public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory> implements Provider<StorageLocationFactory> {
  public StorageLocationFactory$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.utils.StorageLocationFactory", "members/au.com.nordario.digital.virgindestinations.utils.StorageLocationFactory", true, au.com.nordario.digital.virgindestinations.utils.StorageLocationFactory.class);
  }

  @Override
  public StorageLocationFactory get() {
    return new StorageLocationFactory();
  }

}
