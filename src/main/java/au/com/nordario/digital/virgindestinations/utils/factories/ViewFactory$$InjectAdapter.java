/*
 * Creates and field-injects ViewFactory for a Dagger 1 object graph. The linker calls attach
 * first, which looks up one binding for each injected field by its type key. getDependencies then
 * reports those nine bindings so the graph can be linked and checked transitively. get and
 * injectMembers copy each binding's value into the matching package-private field of ViewFactory.
 * The binding fields stay null until attach has run, so get and injectMembers depend on linking
 * having happened first.
 */
package au.com.nordario.digital.virgindestinations.utils.factories;

import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationModel;
import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.purchasing.PurchasingService;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ViewFactory>} which injects all required entities.
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements MembersInjector<ViewFactory>, Provider<ViewFactory> {
  /**
   * Each field holds the binding for the ViewFactory field of the same name.
   */
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authModel;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<PinManager> _pinManager;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<PurchasingService> _purchasingService;
  private Binding<DeviceUtils> _deviceUtils;

  public ViewFactory$$InjectAdapter() {
    // The first key is used when a ViewFactory instance is requested, and the members/ key when
    // only field injection is requested. true marks the binding as a singleton, matching
    // @Singleton on ViewFactory, and ViewFactory.class is recorded as the requirer.
    super("au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory", "members/au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory", true, ViewFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are bare class names with no qualifier, so each resolves to the unqualified binding for
    // that type, and the unchecked cast relies on the linker returning that type. This class's
    // loader is passed so the linker can load the dependency's adapter.
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", ViewFactory.class, getClass().getClassLoader());
    _authModel = (Binding<AuthenticationModel>) linker.requestBinding("au.com.nordario.digital.virgindestinations.auth.AuthenticationModel", ViewFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", ViewFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", ViewFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", ViewFactory.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager", ViewFactory.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.CollectionEvents", ViewFactory.class, getClass().getClassLoader());
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.purchasing.PurchasingService", ViewFactory.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", ViewFactory.class, getClass().getClassLoader());
  }

  /**
   * Used internally to gather transitive dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nine go into injectMembersBindings and none into getBindings, because ViewFactory's
    // constructor takes no arguments and every dependency arrives by field injection.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authModel);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_purchasingService);
    injectMembersBindings.add(_deviceUtils);
  }

  /**
   * Returns the fully injected instance of ViewFactory.
   */
  @Override
  public ViewFactory get() {
    // The no-argument constructor leaves every service field null, so the object is complete only
    // after injectMembers runs.
    ViewFactory result = new ViewFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on the given instance of ViewFactory.
   */
  @Override
  public void injectMembers(ViewFactory object) {
    // Each get() asks the linked binding for its value; whether that is shared or new depends on
    // how that dependency is bound.
    object._entitlementService = _entitlementService.get();
    object._authModel = _authModel.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._pinManager = _pinManager.get();
    object._collectionEvents = _collectionEvents.get();
    object._purchasingService = _purchasingService.get();
    object._deviceUtils = _deviceUtils.get();
  }

}
