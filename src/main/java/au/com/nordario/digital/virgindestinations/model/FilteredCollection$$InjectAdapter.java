/*
 * Dagger members-injection binding for FilteredCollection. attach asks the linker for the
 * DatabaseUtils binding and for the members binding of Collection, and getDependencies reports
 * both. injectMembers sets the _databaseUtils field and then lets the Collection binding fill the
 * inherited fields. attach must run before injectMembers, because both binding fields are null
 * until then.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FilteredCollection$$InjectAdapter extends Binding<au.com.nordario.digital.virgindestinations.model.FilteredCollection> implements MembersInjector<au.com.nordario.digital.virgindestinations.model.FilteredCollection> {
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<Collection> supertype;

  public FilteredCollection$$InjectAdapter() {
    // The null provide key means this binding only injects members into an existing object and
    // does not construct one.
    super(null, "members/au.com.nordario.digital.virgindestinations.model.FilteredCollection", false, FilteredCollection.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DatabaseUtils", FilteredCollection.class, getClass().getClassLoader());
    supertype = (Binding<Collection>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.model.Collection", FilteredCollection.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FilteredCollection object) {
    object._databaseUtils = _databaseUtils.get();
    // The superclass binding runs after this class's own field is set, so Collection's injected
    // fields are filled on the same object.
    supertype.injectMembers(object);
  }
}
