/*
 * Dagger injection adapter that fills the injected fields of DpsSystemWebViewClient on an instance
 * that already exists. The linker first calls attach to look up one binding per field, plus a
 * binding for the members of Cordova's SystemWebViewClient. getDependencies then reports all of
 * them as members-injection dependencies. injectMembers copies each binding's value into the
 * target's package-private fields and finally hands the object to the superclass binding. attach
 * must run before injectMembers, or the binding fields are still null.
 */
package au.com.nordario.digital.virgindestinations.webview;

import au.com.nordario.digital.virgindestinations.utils.ExtensibilityUtils;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.SharedResourceUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebViewClient;

/**
 * This is the implementation of the Dagger MembersInjector for the
 * members of DpsSystemWebViewClient which cannot be injected via the default no-args
 * constructor.
 */
public final class DpsSystemWebViewClient$$InjectAdapter extends Binding<DpsSystemWebViewClient>
    implements MembersInjector<DpsSystemWebViewClient> {
  // Injected Fields
  private Binding<NetworkUtils> _networkUtils;
  /**
   * Each binding field is null until attach runs and is read only by getDependencies and
   * injectMembers.
   */
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<DpsPluginJSInterceptor> _dpsPluginJSInterceptor;
  private Binding<ExtensibilityUtils> _extensibilityUtils;
  private Binding<ThreadUtils> _threadUtils;
  // Superclass members
  private Binding<SystemWebViewClient> supertype;

  /**
   * There is no provide key, only a "members/" key, so this binding injects into objects built
   * elsewhere and never constructs one; the false argument marks it as not a singleton.
   */
  public DpsSystemWebViewClient$$InjectAdapter() {
    super(null, "members/au.com.nordario.digital.virgindestinations.webview.DpsSystemWebViewClient", false, DpsSystemWebViewClient.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names; DpsSystemWebViewClient is passed as the requiring type
    // so the linker can report who asked for a missing binding.
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.NetworkUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.SharedResourceUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _dpsPluginJSInterceptor = (Binding<DpsPluginJSInterceptor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.webview.DpsPluginJSInterceptor", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _extensibilityUtils = (Binding<ExtensibilityUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.ExtensibilityUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    // The superclass is requested by its "members/" key with two extra flags, so the linker
    // accepts Cordova's SystemWebViewClient even though it may declare no injectable members.
    supertype = (Binding<SystemWebViewClient>) linker.requestBinding("members/org.apache.cordova.engine.SystemWebViewClient", DpsSystemWebViewClient.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get dependencies at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into injectMembersBindings and none into getBindings, because this
    // adapter only injects fields and has no constructor to satisfy.
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_dpsPluginJSInterceptor);
    injectMembersBindings.add(_extensibilityUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Assignments go straight to the client's fields, which works because they are package-private
   * in the same package.
   */
  @Override
  public void injectMembers(DpsSystemWebViewClient object) {
    object._networkUtils = _networkUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._dpsPluginJSInterceptor = _dpsPluginJSInterceptor.get();
    object._extensibilityUtils = _extensibilityUtils.get();
    object._threadUtils = _threadUtils.get();
    // Superclass members are injected after this class's own fields.
    supertype.injectMembers(object);
  }
}
