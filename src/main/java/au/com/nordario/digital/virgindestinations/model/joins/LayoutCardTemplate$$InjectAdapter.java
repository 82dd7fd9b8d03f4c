/*
 * Supplies LayoutCardTemplate objects through the injection graph, with get building each one via
 * the no-argument constructor, which marks it as already stored.
 */
package au.com.nordario.digital.virgindestinations.model.joins;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class LayoutCardTemplate$$InjectAdapter extends Binding<LayoutCardTemplate> implements Provider<LayoutCardTemplate> {
  public LayoutCardTemplate$$InjectAdapter() {
    // The false argument marks the binding as non-singleton, so every get call returns a new
    // object.
    super("au.com.nordario.digital.virgindestinations.model.joins.LayoutCardTemplate", "members/au.com.nordario.digital.virgindestinations.model.joins.LayoutCardTemplate", false, LayoutCardTemplate.class);
  }

  @Override
  public LayoutCardTemplate get() {
    LayoutCardTemplate result = new LayoutCardTemplate();
    return result;
  }

}
