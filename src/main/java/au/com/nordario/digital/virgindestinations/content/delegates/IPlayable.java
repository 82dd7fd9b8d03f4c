package au.com.nordario.digital.virgindestinations.content.delegates;

import au.com.nordario.digital.virgindestinations.content.IPlayableContent;

/**
 * Interface that describes a playable/pausable/resettable state
 * and transition.  
 */
public interface IPlayable {

    /**
     * Interface definition for a callback to be invoked when the
     * play state changes.
     */
    public interface OnPlayStateChangedListener {
        /**
         * Called when the {@link PlayState} has changed.
         * 
         * @param playable The object whose {@link PlayState} has changed.
         * @param state The new {@link PlayState}
         */
        public void onPlayStateChange(IPlayableContent playable, PlayState state);
    }
    
    /**
     * Start state is RESET; play moves to PLAYING, pause only from PLAYING to PAUSED, reset from
     * either back to RESET.
     */
    public static enum PlayState {
        /** Playable is currently at the beginning and has not played */
        RESET,
        /** Playable is currently active */
        PLAYING,
        /** Playable is currently paused */
        PAUSED
    }

    /**
     * Sets the volume of the media.
     * 
     * @param volume The new volume in the range 0 to 1.
     * @return true if the call resulted in a change in volume level.
     */
    public boolean changeVolume(float volume);

    /**
     * Gets the volume level of the media.
     * 
     * @return The volume level in the range 0 to 1.
     */
    public float getVolume();

    /**
     * Starts playback of the playable.
     * 
     * @return true if the call resulted in a change in play state.
     */
    public boolean play();

    /**
     * Sets playback on pause.
     * 
     * @return true if the call resulted in a change in play state.
     */
    public boolean pause();

    /**
     * Resets playback back to its initial state.
     * 
     * @return true if the call resulted in a change in play state.
     */
    public boolean reset();

    /**
     * Releases the playable.
     * 
     * Generally implementations should call this at the end of
     * the object's lifecycle in order to disconnect any high
     * level listeners.
     */
    public void release();

    /**
     * Gets the current play-state.
     */
	public PlayState getPlayState();

    /**
     * Allows another object to listen to changes in the play state.
     */
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);
}
