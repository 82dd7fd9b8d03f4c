/*
 * Dagger binding that supplies DatabaseUtils by calling its no-argument constructor, with no field
 * injection.
 */
package au.com.nordario.digital.virgindestinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DatabaseUtils$$InjectAdapter extends Binding<DatabaseUtils> implements Provider<DatabaseUtils> {
  public DatabaseUtils$$InjectAdapter() {
    // The true flag registers the binding as a singleton, so Dagger reuses one instance.
    super("au.com.nordario.digital.virgindestinations.utils.DatabaseUtils", "members/au.com.nordario.digital.virgindestinations.utils.DatabaseUtils", true, DatabaseUtils.class);
  }

  @Override
  public DatabaseUtils get() {
    DatabaseUtils result = new DatabaseUtils();
    return result;
  }
}
