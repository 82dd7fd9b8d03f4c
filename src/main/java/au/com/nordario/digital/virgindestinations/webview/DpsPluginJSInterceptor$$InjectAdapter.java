/*
 * Dagger binding that makes DpsPluginJSInterceptor with its no-argument constructor. It has no
 * dependencies to attach and no fields to inject.
 */
package au.com.nordario.digital.virgindestinations.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger injection bindings for {@link DpsPluginJSInterceptor}.
 */
public final class DpsPluginJSInterceptor$$InjectAdapter extends Binding<DpsPluginJSInterceptor> implements Provider<DpsPluginJSInterceptor> {

  public DpsPluginJSInterceptor$$InjectAdapter() {
    // The true flag marks the binding as a singleton.
    super("au.com.nordario.digital.virgindestinations.webview.DpsPluginJSInterceptor", "members/au.com.nordario.digital.virgindestinations.webview.DpsPluginJSInterceptor", true, DpsPluginJSInterceptor.class);
  }

  @Override
  public DpsPluginJSInterceptor get() {
    DpsPluginJSInterceptor result = new DpsPluginJSInterceptor();
    return result;
  }

}
