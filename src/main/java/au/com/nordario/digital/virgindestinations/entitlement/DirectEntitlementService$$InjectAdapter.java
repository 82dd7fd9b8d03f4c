/*
 * Dagger binding that builds DirectEntitlementService and fills its five injected fields. The
 * linker first calls attach, which resolves a binding for each dependency type by its fully
 * qualified class name. getDependencies reports those same bindings as members-injection
 * dependencies. get creates a new instance and passes it to injectMembers, which pulls a value
 * from each binding and assigns it straight to the service's package-visible field. attach must
 * run before get or injectMembers, because until then every binding field is null.
 */
package au.com.nordario.digital.virgindestinations.entitlement;

import au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements MembersInjector<DirectEntitlementService>, Provider<DirectEntitlementService> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DirectEntitlementParser> _xmlParser;
  private Binding<AnalyticsTracker> _analyticsTracker;

  public DirectEntitlementService$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching the service's @Singleton
    // annotation. The second key lets the class be requested for members injection alone.
    super("au.com.nordario.digital.virgindestinations.entitlement.DirectEntitlementService", "members/au.com.nordario.digital.virgindestinations.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, and the service class is passed as
    // the type that requires it.
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.HttpUtils", DirectEntitlementService.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", DirectEntitlementService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", DirectEntitlementService.class, getClass().getClassLoader());
    _xmlParser = (Binding<DirectEntitlementParser>)linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.DirectEntitlementParser", DirectEntitlementService.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>)linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker", DirectEntitlementService.class, getClass().getClassLoader());
  }

  /**
   * Used internally to collect dependencies. Returns the dependency set that was provided to attach.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings are listed as members-injection dependencies because the service receives
    // them through fields, not constructor arguments; getBindings is left untouched.
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_xmlParser);
    injectMembersBindings.add(_analyticsTracker);
  }

  @Override
  public DirectEntitlementService get() {
    // Uses the no-argument constructor first, so the instance is complete only after injectMembers
    // has filled its fields.
    DirectEntitlementService result = new DirectEntitlementService();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject all members and supertype members of {@code object}
   */
  @Override
  public void injectMembers(DirectEntitlementService object) {
    // Fields are written directly, so they must stay non-private in the service for this adapter
    // to reach them.
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._xmlParser = _xmlParser.get();
    object._analyticsTracker = _analyticsTracker.get();
  }
}
