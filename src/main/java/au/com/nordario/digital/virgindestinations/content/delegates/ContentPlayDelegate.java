package au.com.nordario.digital.virgindestinations.content.delegates;

import au.com.nordario.digital.virgindestinations.content.IPlayableContent;

/**
 * Play behaviour delegate for {@link IPlayableContent}.
 * Implements {@link IPlayable}.
 */
public class ContentPlayDelegate implements IPlayable {

    /**
     * The content that this delegate will manage play behaviour for.
     */
    private final IPlayableContent _playable;

    /**
     * The current play state.
     */
    private PlayState _state = PlayState.RESET;

    /**
     * Reference to the play state listener.
     */
    private OnPlayStateChangedListener _listener;

    /**
     * Media volume level from 0 to 1.
     */
    private float _volume = 1.0f;

    /**
     * Constructor.
     * 
     * @param playable The content that this delegate will manage play behaviour for.
     */
    public ContentPlayDelegate(final IPlayableContent playable) {
        _playable = playable;
    }

    @Override
    public boolean play() {
        boolean changed = false;
        // Calling play while already playing returns false and does not notify the listener.
        if (_state != PlayState.PLAYING) {
            // State was previously not playing
            changed = true;
            _state = PlayState.PLAYING;
            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PLAYING);
            }
        }
        // Play behaviour is abstract - let derived classes implement if necessary.
        return changed;
    }

    @Override
    public boolean pause() {
        boolean changed = false;
        // Only a playing item can pause; pausing from RESET or PAUSED is a no-op returning false.
        if (_state == PlayState.PLAYING) {
            // State was previously playing
            changed = true;
            _state = PlayState.PAUSED;
            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PAUSED);
            }
        }
        // Play behaviour is abstract - let derived classes implement if necessary.
        return changed;
    }

    @Override
    public void release() {
        // Empty branch; release changes no state and sends no notification.
        if (_state == PlayState.PLAYING) {
        }
        // Play behaviour is abstract - let derived classes implement if necessary.
    }

    @Override
    public boolean reset() {
        boolean changed = false;
        // Resetting an already reset item returns false with no notification.
        if (_state != PlayState.RESET) {
            // State was not previously reset
            changed = true;
            _state = PlayState.RESET;
            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.RESET);
            }
        }
        // Play behaviour is abstract - let derived classes implement if necessary.
        return changed;
    }

    @Override
    public PlayState getPlayState() {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(final OnPlayStateChangedListener listener) {
        _listener = listener;
    }

    @Override
    public boolean changeVolume(final float volume) {
        // Inclusive bounds: 0 and 1 are accepted, 1.0001 throws. NaN fails both comparisons and is
        // accepted.
        if (volume < 0 || volume > 1f) {
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        }
        boolean changed = false;
        // Exact float comparison; setting the same value again returns false.
        if (_volume != volume) {
            _volume = volume;
            changed = true;
        }
        return changed;
    }
    
    @Override
    public float getVolume() {
        return _volume;
    }
}
