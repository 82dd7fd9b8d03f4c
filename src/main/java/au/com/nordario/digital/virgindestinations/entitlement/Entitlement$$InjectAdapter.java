/*
 * Dagger provider for Entitlement that only calls the package-private no-argument constructor. It
 * injects no members and is not a singleton, so each get returns a new object.
 */
package au.com.nordario.digital.virgindestinations.entitlement;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class Entitlement$$InjectAdapter extends Binding<Entitlement> implements Provider<Entitlement> {

  public Entitlement$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.entitlement.Entitlement", "members/au.com.nordario.digital.virgindestinations.entitlement.Entitlement", false, Entitlement.class);
  }

  @Override
  public Entitlement get() {
    Entitlement result = new Entitlement();
    return result;
  }
}
