/*
 * Wires the fragment's seven injected fields into the Dagger object graph. The constructor
 * registers the lookup keys. attach asks the linker for one binding per dependency, and
 * getDependencies reports those bindings so the graph can link and check them. get or
 * injectMembers then takes a value from each binding and writes it into the fragment's fields.
 * attach must run before either of those, because the binding fields stay null until then.
 */
package au.com.nordario.digital.virgindestinations.auth;

import au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Class File for Dependancy-Injection of the WebViewAuthenticationFragment Object.
 * Binds the {@link au.com.nordario.digital.virgindestinations.auth.WebViewAuthenticationFragment}
 *
 */
public final class WebViewAuthenticationFragment$$InjectAdapter extends Binding<WebViewAuthenticationFragment> implements MembersInjector<WebViewAuthenticationFragment>, Provider<WebViewAuthenticationFragment> {

  /**
   * Each field holds the linker's binding for one dependency, and the value is only taken from it
   * at injection time, so one binding can serve many fragment instances.
   */
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<HttpUtils> _httpUtils;
  
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<NetworkUtils> _networkUtils;

  /**
   * Constructs an instance of this adapter on the fragment class.
   * 
   */
  public WebViewAuthenticationFragment$$InjectAdapter() {
    // Passes the provide key and the "members/" key under which the fragment can be requested,
    // false so that no single shared instance is kept, and the fragment class as the requester.
    super("au.com.nordario.digital.virgindestinations.auth.WebViewAuthenticationFragment", "members/au.com.nordario.digital.virgindestinations.auth.WebViewAuthenticationFragment", false, WebViewAuthenticationFragment.class);
  }

  /**
   * Initialises and assigns the DI providers to the WebViewAuthenticationFragment object properties.
   */
  @Override public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, the fragment class is named as the
    // requester, and this adapter's class loader is used to find the binding; the linker can
    // finish linking the returned binding later.
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.auth.AuthenticationHandlerFactory", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.HttpUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.web.WebViewUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.NetworkUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
  }

  /**
   * Add the DI properties to the MembersBindings
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into the members set because they are field injections; getBindings is left
    // untouched because the fragment is built with a constructor that takes no injected
    // parameters.
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_networkUtils);
  }

  /**
   * Gets a new instance of the {@link au.com.nordario.digital.virgindestinations.auth.WebViewAuthenticationFragment} with Dependancy-Injection
   */
  @Override public WebViewAuthenticationFragment get() {
    // Builds the fragment with its public constructor and then fills its fields, so the returned
    // object already has all seven dependencies set.
    WebViewAuthenticationFragment result = new WebViewAuthenticationFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects all relevant properties into the fragment
   */
  @Override public void injectMembers(WebViewAuthenticationFragment object) {
    // Writes straight into the fragment's package-private fields, which is why this adapter sits
    // in the same package, and each value is taken from its binding on every call.
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._entitlementService = _entitlementService.get();
    object._httpUtils = _httpUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._webViewUtils = _webViewUtils.get();
    object._networkUtils = _networkUtils.get();
  }
}
