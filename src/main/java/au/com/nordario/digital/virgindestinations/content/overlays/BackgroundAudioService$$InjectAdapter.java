package au.com.nordario.digital.virgindestinations.content.overlays;

import au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<BackgroundAudioService>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated fields and methods of {@code BackgroundAudioService}.
 * <li>Injecting the superclass's annotated fields and methods.
 * <li>Providing the injected type to clients.
 * </ul>
 */
public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService> implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<OverlayFactory> _overlayFactory;

  public BackgroundAudioService$$InjectAdapter() {
    // Arguments are the provider key, the members-injection key, non-singleton, and the class that
    // requests the bindings.
    super("au.com.nordario.digital.virgindestinations.content.overlays.BackgroundAudioService", "members/au.com.nordario.digital.virgindestinations.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
  }

  /**
   * Links {@code Binding}s to compile-time types for injection.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The string keys must match the fully qualified type names, or linking fails.
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager", BackgroundAudioService.class, getClass().getClassLoader());
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.overlays.OverlayFactory", BackgroundAudioService.class, getClass().getClassLoader());
  }

  /**
   * Adds the transitive dependencies of {@code BackgroundAudioService} to {@code getBindings}
   * and {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are field injections, so they go into the members set; getBindings stays empty because
    // there is no injected constructor.
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_overlayFactory);
  }

  /**
   * Returns a fully-injected instance of {@code BackgroundAudioService}.
   * Fields and methods are injected before they are returned.
   */
  @Override
  public BackgroundAudioService get() {
    // Dagger builds the service through its no-arg constructor. Android instead creates it itself,
    // and onCreate injects it through the application graph.
    BackgroundAudioService result = new BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the annotated fields and methods of {@code object} and its superclasses.
   */
  @Override
  public void injectMembers(BackgroundAudioService object) {
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._overlayFactory = _overlayFactory.get();
  }
}
