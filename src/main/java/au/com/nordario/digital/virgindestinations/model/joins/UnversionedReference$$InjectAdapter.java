/*
 * Creates and fills UnversionedReference instances for the Dagger object graph. attach looks up
 * bindings for the signal factory, background executor and operation factory by key.
 * getDependencies reports those bindings to the linker. get builds an instance and then calls
 * injectMembers, which copies each binding's value into the instance's package-private fields.
 * attach must run before get or injectMembers, because the three binding fields start out null.
 */
package au.com.nordario.digital.virgindestinations.model.joins;

import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UnversionedReference$$InjectAdapter extends Binding<UnversionedReference> implements MembersInjector<UnversionedReference>, Provider<UnversionedReference> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;

  public UnversionedReference$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get call builds a new
    // instance instead of reusing one.
    super("au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference<T>", "members/au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference", false, UnversionedReference.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", UnversionedReference.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", UnversionedReference.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.OperationFactory", UnversionedReference.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set and none into the get set, because the no-argument
    // constructor takes no injected parameters.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
  }

  @Override
  public UnversionedReference get() {
    UnversionedReference result = new UnversionedReference();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UnversionedReference object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
  }

}
