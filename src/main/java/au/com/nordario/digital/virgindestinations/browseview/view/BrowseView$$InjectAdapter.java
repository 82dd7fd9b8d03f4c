/*
 * Fills BrowseView's injected fields from Dagger's binding graph. attach looks up bindings for the
 * background executor, the collection analytics events and the device utilities, plus a members
 * binding for the DpsRecyclerView supertype. getDependencies reports all four so the graph can
 * link them. injectMembers then sets the three fields and passes the view on to the supertype
 * binding. attach must run before injectMembers, because every binding field stays null until
 * then.
 */
package au.com.nordario.digital.virgindestinations.browseview.view;

import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.collectionview.view.DpsRecyclerView;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class BrowseView$$InjectAdapter extends Binding<BrowseView> implements MembersInjector<BrowseView> {
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DpsRecyclerView> supertype;

  public BrowseView$$InjectAdapter() {
    // The null provide key and the members key mean this adapter only injects fields into an
    // existing BrowseView and never constructs one; false marks it as not a singleton.
    super(null, "members/au.com.nordario.digital.virgindestinations.browseview.view.BrowseView", false, BrowseView.class);
  }

  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", BrowseView.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.CollectionEvents", BrowseView.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", BrowseView.class, getClass().getClassLoader());
    // The two extra flags let the supertype binding resolve even when DpsRecyclerView declares no
    // injectable members of its own.
    supertype = (Binding<DpsRecyclerView>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.collectionview.view.DpsRecyclerView", BrowseView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the member-injection set, not getBindings, because none is needed to
    // construct the view.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(BrowseView object) {
    object._executor = _executor.get();
    object._collectionEvents = _collectionEvents.get();
    object._deviceUtils = _deviceUtils.get();
    // The superclass fields are injected after this class's own fields.
    supertype.injectMembers(object);
  }
}
