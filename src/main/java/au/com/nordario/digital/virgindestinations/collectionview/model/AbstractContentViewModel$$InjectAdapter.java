/*
 * Dagger members-injection binding for AbstractContentViewModel. When linked, it resolves the
 * SignalFactory binding and declares it as a members dependency. On injection it copies that
 * instance into the model's field. attach must run before injectMembers, since _signalFactory
 * stays null until attach assigns it.
 */
package au.com.nordario.digital.virgindestinations.collectionview.model;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code AbstractContentViewModel} which enables
 * members injection.
 */
public final class AbstractContentViewModel$$InjectAdapter
  extends Binding<AbstractContentViewModel>
  implements MembersInjector<AbstractContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public AbstractContentViewModel$$InjectAdapter() {
    // A null provide key registers only members injection, not a way to construct the class, and
    // false marks the binding as non-singleton.
    super(null, "members/au.com.nordario.digital.virgindestinations.collectionview.model.AbstractContentViewModel", false, AbstractContentViewModel.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", AbstractContentViewModel.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override public void injectMembers(AbstractContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }
}
