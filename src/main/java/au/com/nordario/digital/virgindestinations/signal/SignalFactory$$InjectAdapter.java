/*
 * Injection binding for SignalFactory, keyed by its fully qualified class name. get() builds each
 * instance through the no-argument constructor, with no members to inject.
 */
package au.com.nordario.digital.virgindestinations.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory>
    implements Provider<SignalFactory> {

  public SignalFactory$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.signal.SignalFactory", "members/au.com.nordario.digital.virgindestinations.signal.SignalFactory", true, SignalFactory.class);
  }

  @Override public SignalFactory get() {
    SignalFactory result = new SignalFactory();
    return result;
  }

}
