/*
 * Dagger 1 binding that builds a ViewControllerFactory and fills its seventeen injected fields.
 * The linker calls attach first, which looks up one binding per dependency by fully qualified type
 * name. getDependencies then reports all of them as member-injection dependencies so the graph can
 * check and link them. get makes a factory with the no-argument constructor and hands it to
 * injectMembers, which assigns each field from its binding. injectMembers must not run before
 * attach, because the binding fields start out null.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import au.com.nordario.digital.virgindestinations.analytics.ArticleEvents;
import au.com.nordario.digital.virgindestinations.analytics.BannerEvents;
import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.analytics.metrics.ReferralMetrics;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationModel;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Extends Binding and also acts as MembersInjector and Provider, so one object can both build new
 * instances and inject existing ones.
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory> {
  /**
   * Each field holds the graph's binding for one dependency and stays null until attach runs.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ViewFactory> _viewFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ArticleEvents> _articleEvents;
  private Binding<BannerEvents> _bannerEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<OperationFactory> _operationFactory;
  private Binding<PreferencesService> _preferencesService;
  private Binding<PurgeManager> _purgeManager;

  public ViewControllerFactory$$InjectAdapter() {
    // Arguments are the provider key (the class name), the members-injection key with the members/
    // prefix, true to mark the binding as a singleton (matching @Singleton on the class), and the
    // class used as the requester.
    super("au.com.nordario.digital.virgindestinations.collectionview.controller.ViewControllerFactory", "members/au.com.nordario.digital.virgindestinations.collectionview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }

  /**
   * The linker calls this before any injection; it requests one binding for each injected field of
   * ViewControllerFactory, and the casts from Binding<?> are why the unchecked warning is
   * suppressed.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Keys are plain type names with no qualifier, and ViewControllerFactory.class is passed as
    // the requester so that a binding that cannot be resolved is reported against it.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", ViewControllerFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", ViewControllerFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", ViewControllerFactory.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory", ViewControllerFactory.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.NetworkUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.CollectionEvents", ViewControllerFactory.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.ArticleEvents", ViewControllerFactory.class, getClass().getClassLoader());
    _bannerEvents = (Binding<BannerEvents>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.BannerEvents", ViewControllerFactory.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.metrics.ReferralMetrics", ViewControllerFactory.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", ViewControllerFactory.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("au.com.nordario.digital.virgindestinations.auth.AuthenticationModel", ViewControllerFactory.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.OperationFactory", ViewControllerFactory.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.PreferencesService", ViewControllerFactory.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager", ViewControllerFactory.class, getClass().getClassLoader());
  }

  /**
   * All seventeen go into injectMembersBindings and none into getBindings, because the factory
   * receives them through fields; its constructor takes no arguments, so there is nothing to add
   * to getBindings.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_bannerEvents);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_purgeManager);
  }

  /**
   * Creates a fresh factory on each call; a single shared instance comes from the singleton flag
   * passed to the super constructor, not from this method.
   */
  @Override
  public ViewControllerFactory get() {
    ViewControllerFactory result = new ViewControllerFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Assigns every field from its binding's get, so each dependency is resolved when injection
   * happens; calling this before attach throws NullPointerException on the still-null binding
   * fields. It can also inject a ViewControllerFactory that was constructed elsewhere.
   */
  @Override
  public void injectMembers(ViewControllerFactory object) {
    object._signalFactory = _signalFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._deviceUtils = _deviceUtils.get();
    object._viewFactory = _viewFactory.get();
    object._networkUtils = _networkUtils.get();
    object._collectionEvents = _collectionEvents.get();
    object._articleEvents = _articleEvents.get();
    object._bannerEvents = _bannerEvents.get();
    object._referralMetrics = _referralMetrics.get();
    object._entitlementService = _entitlementService.get();
    object._authenticationModel = _authenticationModel.get();
    object._operationFactory = _operationFactory.get();
    object._preferencesService = _preferencesService.get();
    object._purgeManager = _purgeManager.get();
  }
}
