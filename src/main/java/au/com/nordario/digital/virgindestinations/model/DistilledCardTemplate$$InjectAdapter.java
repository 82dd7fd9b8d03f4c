/*
 * Supplies the dependency-injection binding that builds DistilledCardTemplate through its
 * no-argument constructor, injecting nothing into the instance.
 */
package au.com.nordario.digital.virgindestinations.model;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DistilledCardTemplate$$InjectAdapter extends Binding<DistilledCardTemplate> implements Provider<DistilledCardTemplate> {

  public DistilledCardTemplate$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.model.DistilledCardTemplate", "members/au.com.nordario.digital.virgindestinations.model.DistilledCardTemplate", false, DistilledCardTemplate.class);
  }

  /**
   * The false singleton flag passed to the constructor means each call returns a new object.
   */
  @Override public DistilledCardTemplate get() {
    DistilledCardTemplate result = new DistilledCardTemplate();
    return result;
  }

}
