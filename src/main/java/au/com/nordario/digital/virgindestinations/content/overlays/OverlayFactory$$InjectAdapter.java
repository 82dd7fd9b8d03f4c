/*
 * Builds the single OverlayFactory instance for Dagger and fills in its nine injected fields.
 * attach() must run first, because it asks the Linker for a binding per dependency and keeps each
 * one in a field. getDependencies() then reports those bindings to the graph. get() creates the
 * factory with its no-argument constructor and hands it to injectMembers(), which copies each
 * binding's current value into the matching field on the factory.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils;
import au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager;
import au.com.nordario.digital.virgindestinations.content.RendererFactory;
import au.com.nordario.digital.virgindestinations.image.BitmapFactory;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.BitmapUtils;
import au.com.nordario.digital.virgindestinations.utils.MediaUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<OverlayFactory>} for dependency injection. 
 *
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {
  /**
   * These stay null until attach() runs, so calling get() or injectMembers() before linking fails
   * with a NullPointerException.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<MediaUtils> _mediaUtils;

  public OverlayFactory$$InjectAdapter() {
    // Arguments in order: the provide key, the members-injection key, the singleton flag (true,
    // matching the @Singleton on OverlayFactory) and the class that requires this binding.
    super("au.com.nordario.digital.virgindestinations.content.overlays.OverlayFactory", "members/au.com.nordario.digital.virgindestinations.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }

  /*
   * (non-Javadoc)
   * @see dagger.internal.Binding#attach(dagger.internal.Linker)
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request uses the dependency's fully qualified type name as its key and names
    // OverlayFactory as the requiring class. The adapter's own class loader is passed so the
    // Linker can resolve that key.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.RendererFactory", OverlayFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils", OverlayFactory.class, getClass().getClassLoader());
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.image.BitmapFactory", OverlayFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", OverlayFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", OverlayFactory.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.BitmapUtils", OverlayFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", OverlayFactory.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager", OverlayFactory.class, getClass().getClassLoader());
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.MediaUtils", OverlayFactory.class, getClass().getClassLoader());
  }

  /*
   * (non-Javadoc)
   * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is listed as a members-injection dependency and none as a constructor
    // dependency, because OverlayFactory is built with no arguments and only gets its fields set
    // afterwards.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_mediaUtils);
  }

  /*
   * (non-Javadoc)
   * @see javax.inject.Provider#get()
   */
  @Override
  public OverlayFactory get() {
    // Construction and injection are two separate steps. The object is created first and its
    // fields are filled second.
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }

  /*
   * (non-Javadoc)
   * @see dagger.MembersInjector#injectMembers(java.lang.Object)
   */
  @Override
  public void injectMembers(OverlayFactory object) {
    // Each assignment writes straight into a package-private field of OverlayFactory. That only
    // compiles because the adapter is in the same package, so making those fields private would
    // break this class.
    object._rendererFactory = _rendererFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._signalFactory = _signalFactory.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
