/*
 * Dagger members-injection binding for WebOverlayView. The linker first calls attach, which
 * resolves one binding for ContentLifecycleDelegateFactory and one for the members of the
 * superclass DpsAbstractWebView. getDependencies then reports both bindings as members-injection
 * dependencies. injectMembers sets the factory field and hands the same object to the superclass
 * binding. attach must run before injectMembers, because both binding fields stay null until then.
 */
package au.com.nordario.digital.virgindestinations.content.overlays.web;

import au.com.nordario.digital.virgindestinations.content.delegates.ContentLifecycleDelegateFactory;
import au.com.nordario.digital.virgindestinations.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger auto-generated method hooks for {@code WebOverlayView}.
 * <p>
 * <strong>This class is auto-generated - do not modify.</strong>
 * </p>
 */
@SuppressWarnings("all")
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
  /**
   * Resolved in attach; get() on it yields the factory instance stored into the view's
   * package-visible field.
   */
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  /**
   * Binding that injects the inherited DpsAbstractWebView members, so those fields are filled by
   * the same injectMembers call.
   */
  private Binding<DpsAbstractWebView> supertype;

  public WebOverlayView$$InjectAdapter() {
    // The null provide key and the "members/" key mark a members-only binding: it fills fields of
    // an existing object and is never asked to construct one, and NOT_SINGLETON keeps no shared
    // instance.
    super(null, "members/au.com.nordario.digital.virgindestinations.content.overlays.web.WebOverlayView", NOT_SINGLETON, WebOverlayView.class);
  }
 
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class, getClass().getClassLoader());
    // The keys are plain strings, so a renamed or moved class must be updated here by hand or the
    // lookup fails.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.webview.DpsAbstractWebView", WebOverlayView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(WebOverlayView object) {
    // The subclass field is set first and the superclass members after it.
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    supertype.injectMembers(object);
  }
}
