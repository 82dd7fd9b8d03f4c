/*
 * Dagger binding that builds DpsCordovaWebViewFactory instances. The linker calls attach first to
 * look up bindings for BackgroundExecutor and ExtensibilityUtils. get then passes the executor to
 * the constructor and hands the new object to injectMembers, which fills the _extensibilityUtils
 * field.
 */
package au.com.nordario.digital.virgindestinations.webview;

import au.com.nordario.digital.virgindestinations.utils.ExtensibilityUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection bindings for {@link DpsCordovaWebViewFactory}.
 */
public final class DpsCordovaWebViewFactory$$InjectAdapter extends Binding<DpsCordovaWebViewFactory> implements MembersInjector<DpsCordovaWebViewFactory>, Provider<DpsCordovaWebViewFactory> {
  /**
   * Used only for the constructor argument; stays null until attach runs.
   */
  private Binding<BackgroundExecutor> executorBinding;
  /**
   * Used only for field injection; stays null until attach runs.
   */
  private Binding<ExtensibilityUtils> extensibilityUtilsBinding;

  public DpsCordovaWebViewFactory$$InjectAdapter() {
    // The true flag marks the binding as a singleton.
    super("au.com.nordario.digital.virgindestinations.webview.DpsCordovaWebViewFactory", "members/au.com.nordario.digital.virgindestinations.webview.DpsCordovaWebViewFactory", true, DpsCordovaWebViewFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
    extensibilityUtilsBinding = (Binding<ExtensibilityUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.ExtensibilityUtils", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(executorBinding);
    // Kept apart from getBindings because it is a field dependency, not a constructor dependency.
    injectMembersBindings.add(extensibilityUtilsBinding);
  }

  @Override
  public DpsCordovaWebViewFactory get() {
    // Both bindings must be attached first, or this throws a NullPointerException.
    DpsCordovaWebViewFactory result = new DpsCordovaWebViewFactory(executorBinding.get());
    // Field injection runs right after construction, so _extensibilityUtils is null inside the
    // constructor.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsCordovaWebViewFactory object) {
    object._extensibilityUtils = extensibilityUtilsBinding.get();
  }

}
