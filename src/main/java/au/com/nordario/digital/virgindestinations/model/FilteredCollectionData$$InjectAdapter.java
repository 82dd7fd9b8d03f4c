/*
 * Builds and fills FilteredCollectionData objects for Dagger. attach asks the linker for the
 * SignalFactory and BackgroundExecutor bindings, getDependencies reports both as member-injection
 * dependencies, and get constructs an instance and injects both fields. attach must run before get
 * or injectMembers, which read the bindings it sets.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding of {@code @Inject} annotated members on au.com.nordario.digital.virgindestinations.model.FilteredCollectionData.
 */
public final class FilteredCollectionData$$InjectAdapter extends Binding<FilteredCollectionData> implements MembersInjector<FilteredCollectionData>, Provider<FilteredCollectionData> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public FilteredCollectionData$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get call builds a new
    // object.
    super("au.com.nordario.digital.virgindestinations.model.FilteredCollectionData", "members/au.com.nordario.digital.virgindestinations.model.FilteredCollectionData", false, FilteredCollectionData.class);
  }

  /**
   * Links members injections to those who request them.
   */
  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", FilteredCollectionData.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", FilteredCollectionData.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override
  public FilteredCollectionData get() {
    // The no-argument constructor marks the object as already persisted.
    FilteredCollectionData result = new FilteredCollectionData();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FilteredCollectionData object) {
    // Assigns the fields directly, which is why they are package-visible in
    // FilteredCollectionData.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }
}
