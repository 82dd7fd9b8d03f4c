/*
 * Supplies Dagger with the members-injection binding for VideoOverlayView. attach asks the linker
 * for bindings of the four injected types by their class-name keys. getDependencies reports those
 * bindings as members-injection dependencies. injectMembers copies each binding's current instance
 * into the matching field of the view. attach must run before the other two, because until then
 * the binding fields are null.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<VideoOverlayView>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView>
    implements MembersInjector<VideoOverlayView> {
  /**
   * One binding per injected field of VideoOverlayView, filled in attach and read in
   * getDependencies and injectMembers.
   */
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ViewFactory> _viewFactory;

  /** Constructs a new {@code InjectAdapter}. */
  public VideoOverlayView$$InjectAdapter() {
    // A null provide key, the members key and a false singleton flag mean this binding can only
    // fill the fields of an existing view; it cannot create one.
    super(null, "members/au.com.nordario.digital.virgindestinations.content.overlays.VideoOverlayView", false,
        VideoOverlayView.class);
  }

  @Override public void attach(Linker linker) {
    // Each key is the fully qualified class name of the field's type; the view class is passed as
    // the requester, and this adapter's class loader is used for the lookup.
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor",
            VideoOverlayView.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding("au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager",
            VideoOverlayView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils",
            VideoOverlayView.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory",
            VideoOverlayView.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // All four go only into the members-injection set and none into the get set, because the view
    // is built elsewhere and only its fields are filled here.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_viewFactory);
  }

  @Override public void injectMembers(VideoOverlayView object) {
    // Runs from the view's constructor through the application graph, so these fields are set
    // before initView and the delegates use them.
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
    object._viewFactory = _viewFactory.get();
  }
}
