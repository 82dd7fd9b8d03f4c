/*
 * Injects the dependencies of FixedLayoutArticleContentViewController into an instance that
 * already exists, as a Dagger members-injection binding. attach() looks up one binding per
 * injected field, plus the members binding of AbstractArticleContentViewController.
 * getDependencies() reports all of them to the graph. injectMembers() then copies each resolved
 * instance into the object's package-visible fields and hands the same object to the superclass
 * binding. attach() has to run before injectMembers(), because the binding fields stay null until
 * then.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import au.com.nordario.digital.virgindestinations.content.ContentFactory;
import au.com.nordario.digital.virgindestinations.content.MemoryManager;
import au.com.nordario.digital.virgindestinations.content.overlays.OverlayFactory;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FixedLayoutArticleContentViewController$$InjectAdapter
        extends Binding<FixedLayoutArticleContentViewController>
        implements MembersInjector<FixedLayoutArticleContentViewController> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<ContentFactory> _contentFactory;
  private Binding<OverlayFactory> _overlayFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreferencesService> _preferencesService;

  /**
   * Members binding for the superclass, so that fields injected in
   * AbstractArticleContentViewController are filled in on the same object.
   */
  private Binding<AbstractArticleContentViewController> supertype;

  public FixedLayoutArticleContentViewController$$InjectAdapter() {
    // The provide key is null and only a "members/" key is given, so this binding fills fields but
    // never constructs the controller; false marks it as not a singleton.
    super(null, "members/au.com.nordario.digital.virgindestinations.collectionview.controller.FixedLayoutArticleContentViewController", false, FixedLayoutArticleContentViewController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each binding is requested by its fully qualified key, with the controller class passed as
    // the requester for error reporting; the unchecked cast relies on the key matching the field's
    // type.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.ContentFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.overlays.OverlayFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.MemoryManager", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.PreferencesService", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());

    // library=true and mustHaveInjections=false let the superclass binding resolve even if that
    // class declares no injected fields of its own.
    supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.collectionview.controller.AbstractArticleContentViewController", FixedLayoutArticleContentViewController.class,
        getClass().getClassLoader(), /*mustHaveInjections=*/ false, /*library=*/ true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set rather than the get set, because this
    // adapter only injects fields and never provides an instance.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_overlayFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preferencesService);

    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FixedLayoutArticleContentViewController object) {
    // The subclass fields are assigned first, and then the superclass binding fills the inherited
    // fields on the same object.
    object._viewFactory = _viewFactory.get();
    object._contentFactory = _contentFactory.get();
    object._overlayFactory = _overlayFactory.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();

    supertype.injectMembers(object);
  }
}
