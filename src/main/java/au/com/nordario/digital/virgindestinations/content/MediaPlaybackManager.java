/*
 * Keeps track of which playable content has focus, which audio plays in the background, and which
 * video overlay is shown full screen. A focus change pauses the content that loses focus.
 * Replacing the background audio stops and releases the old one. The manager listens to the
 * current background audio so that each of its play state changes refreshes the background audio
 * service. The full-screen overlay is only stored for later retrieval.
 */
package au.com.nordario.digital.virgindestinations.content;

import au.com.nordario.digital.virgindestinations.collectionview.CollectionFragment;
import au.com.nordario.digital.virgindestinations.collectionview.model.VideoOverlayViewModel;
import au.com.nordario.digital.virgindestinations.content.delegates.IPlayable;
import au.com.nordario.digital.virgindestinations.content.overlays.AudioPlayable;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps track of the media playing in the application: the one focus content (audio or video
 * bound to the focused article), the one background audio playable (kept playing across articles,
 * with its notification shown by BackgroundAudioService) and the video overlay handed over to
 * FullscreenVideoActivity. Must be used from the main thread.
 */
@Singleton
public class MediaPlaybackManager implements IPlayable.OnPlayStateChangedListener {

    private final MediaUtils _mediaUtils;
    private IPlayableContent _focusContent = null;
    private AudioPlayable _backgroundAudioPlayable = null;
    private VideoOverlayViewModel _fullscreenVideoOverlay = null;

    @Inject
    public MediaPlaybackManager(MediaUtils mediaUtils) {
        _mediaUtils = mediaUtils;
    }

    public IPlayableContent getFocusContent() {
        return _focusContent;
    }

    /**
     * Makes the given content the focus content; a different content that held focus is paused.
     * Null clears the focus without touching the previous content (e.g. a video handing over to
     * full screen). The fragment is the one showing the content.
     */
    public void setFocusContent(IPlayableContent content, CollectionFragment fragment) {
        // Nothing is paused when the new content is null or the same content is set again, so
        // setting the same content does not interrupt it.
        if (content != null && _focusContent != null && _focusContent != content) {
            _focusContent.getPlayDelegate().pause();
        }
        _focusContent = content;
    }

    /**
     * The focused article changed: the focus content belongs to the article left, so it is paused
     * and dropped. Background audio keeps playing.
     */
    public void onFocusEntityChanged() {
        // Pauses explicitly because setFocusContent(null, ...) clears the focus without pausing.
        if (_focusContent != null) {
            DpsLog.d(DpsLogCategory.AUDIO, "Focus entity changed, pausing focus content");
            _focusContent.getPlayDelegate().pause();
            setFocusContent(null, null);
        }
    }

    public AudioPlayable getBackgroundAudioPlayable() {
        return _backgroundAudioPlayable;
    }

    /**
     * Sets the audio that keeps playing in the background. A previous, different background audio
     * is stopped. A non-null playable starts (or updates) BackgroundAudioService, which then
     * follows every play state change of it.
     */
    public void setBackgroundAudioPlayable(AudioPlayable playable) {
        AudioPlayable previous = _backgroundAudioPlayable;
        // The field is replaced before the old playable is stopped.
        _backgroundAudioPlayable = playable;
        // Setting the same playable again skips this block: it is neither stopped nor released,
        // only registered and sent to the service again below.
        if (previous != null && previous != playable) {
            // The old playable's listener is cleared before reset and release, so this manager
            // hears nothing from it while it is torn down.
            previous.getPlayDelegate().setOnPlayStateChangedListener(null);
            previous.getPlayDelegate().reset();
            previous.getPlayDelegate().release();
        }
        if (playable != null) {
            playable.getPlayDelegate().setOnPlayStateChangedListener(this);
            // The action string tells the service to refresh its notification for this playable.
            _mediaUtils.startBackgroundAudioService(playable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
        }
    }

    @Override
    public void onPlayStateChange(IPlayableContent playable, IPlayable.PlayState state) {
        // The service redraws its notification, and stops itself once the audio is reset.
        if (playable == _backgroundAudioPlayable) {
            _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
        }
    }

    public VideoOverlayViewModel getFullscreenVideoOverlay() {
        return _fullscreenVideoOverlay;
    }

    public void setFullscreenVideoOverlay(VideoOverlayViewModel videoOverlay) {
        // Only stored; nothing here starts or stops that video.
        _fullscreenVideoOverlay = videoOverlay;
    }
}
