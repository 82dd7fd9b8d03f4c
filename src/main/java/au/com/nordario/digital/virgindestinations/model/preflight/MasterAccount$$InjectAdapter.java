/*
 * Supplies MasterAccount instances to the injection graph and fills their injected
 * BackgroundExecutor. The constructor registers the keys, and attach resolves the executor binding
 * through the linker. getDependencies reports that binding so the graph links it first, and get
 * builds an account with the no-argument constructor and then injects it. attach must run before
 * get or injectMembers, since _executor stays null until then.
 */
package au.com.nordario.digital.virgindestinations.model.preflight;

import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code au.com.nordario.digital.virgindestinations.model.preflight.MasterAccount}
 * injections.
 *
 */
public final class MasterAccount$$InjectAdapter extends Binding<MasterAccount> implements MembersInjector<MasterAccount>, Provider<MasterAccount> {
  private Binding<BackgroundExecutor> _executor;

  public MasterAccount$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get call builds a new account.
    super("au.com.nordario.digital.virgindestinations.model.preflight.MasterAccount", "members/au.com.nordario.digital.virgindestinations.model.preflight.MasterAccount", false, MasterAccount.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", MasterAccount.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MasterAccount get() {
    MasterAccount result = new MasterAccount();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(MasterAccount object) {
    // Each call asks the executor binding for its value, so whether accounts share one executor
    // depends on how that binding is provided.
    object._executor = _executor.get();
  }

}
