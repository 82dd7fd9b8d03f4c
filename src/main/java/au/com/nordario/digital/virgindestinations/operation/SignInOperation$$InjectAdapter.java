/*
 * Dagger 1 members injector for SignInOperation. attach resolves the AuthenticationProvider
 * binding and the Operation members binding; injectMembers then sets the provider field and
 * delegates to the supertype binding. The provide key is null, so instances come from the
 * SignInOperation constructor and are injected afterwards.
 */
package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SignInOperation$$InjectAdapter extends Binding<SignInOperation> implements MembersInjector<SignInOperation> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> supertype;

  public SignInOperation$$InjectAdapter() {
    super(null, "members/au.com.nordario.digital.virgindestinations.operation.SignInOperation", false, SignInOperation.class);
  }

  @Override public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("au.com.nordario.digital.virgindestinations.auth.AuthenticationProvider", SignInOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.Operation", SignInOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Both bindings feed field injection, so they go into the members set, and the set for
   * constructor arguments stays untouched.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(SignInOperation object) {
    object._authenticationProvider = _authenticationProvider.get();
    supertype.injectMembers(object);
  }

}
