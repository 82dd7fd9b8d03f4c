package au.com.nordario.digital.virgindestinations.content.overlays;

import au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.DpsActivity;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding for {@link FullscreenVideoActivity}. This class is responsible for:
 * <ul>
 *   <li>instantiating new {@code FullscreenVideoActivity} instances</li>
 *   <li>injecting an instance's declared dependencies</li>
 * </ul>
 */
public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ViewFactory> _viewFactory;
  /**
   * Binding for the parent class's members, injected after this class's own fields.
   */
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // The first key provides instances, the second injects members; false marks it not a
    // singleton.
    super("au.com.nordario.digital.virgindestinations.content.overlays.FullscreenVideoActivity", "members/au.com.nordario.digital.virgindestinations.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", FullscreenVideoActivity.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding("au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager", FullscreenVideoActivity.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory", FullscreenVideoActivity.class, getClass().getClassLoader());
    // The last two flags make the supertype binding members-only and not required at link time.
    supertype = (Binding<DpsActivity>)linker.requestBinding("members/au.com.nordario.digital.virgindestinations.utils.DpsActivity", FullscreenVideoActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies for bindings/providers
   * according to their dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding is a member-injection dependency; none is needed to construct the instance.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a new, fully-injected instance of {@link FullscreenVideoActivity}.
   */
  @Override
  public FullscreenVideoActivity get() {
    // The constructor already injects itself through the application graph, and injection then
    // runs a second time here.
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Accepts a fully-constructed instance of {@link FullscreenVideoActivity} and performs
   * injection of its declared dependencies.
   */
  @Override
  public void injectMembers(FullscreenVideoActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._mediaManager = _mediaManager.get();
    object._viewFactory = _viewFactory.get();
    // Parent fields are filled last, after this class's own fields.
    supertype.injectMembers(object);
  }
}
