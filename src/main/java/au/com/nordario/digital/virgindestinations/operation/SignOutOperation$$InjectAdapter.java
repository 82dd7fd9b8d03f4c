/*
 * Dagger 1 binding for SignOutOperation that can both construct and inject instances. Unlike the
 * sign-in adapter it has a provide key, so get() builds the operation through its no-argument
 * constructor and then runs injectMembers. That sets the AuthenticationProvider field before
 * filling the inherited Operation fields.
 */
package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SignOutOperation$$InjectAdapter extends Binding<SignOutOperation> implements MembersInjector<SignOutOperation>, Provider<SignOutOperation> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> supertype;

  public SignOutOperation$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get() call yields a new
    // operation rather than one shared instance.
    super("au.com.nordario.digital.virgindestinations.operation.SignOutOperation", "members/au.com.nordario.digital.virgindestinations.operation.SignOutOperation", false, SignOutOperation.class);
  }

  @Override public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("au.com.nordario.digital.virgindestinations.auth.AuthenticationProvider", SignOutOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.Operation", SignOutOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  /**
   * Needs attach to have run first. The returned object already has its provider set, so doWork
   * can use it right away.
   */
  @Override public SignOutOperation get() {
    SignOutOperation result = new SignOutOperation();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(SignOutOperation object) {
    object._authenticationProvider = _authenticationProvider.get();
    supertype.injectMembers(object);
  }

}
