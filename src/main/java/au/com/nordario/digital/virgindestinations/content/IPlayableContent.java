/*
 * Marks content whose playback is driven through an IPlayable delegate.
 */
package au.com.nordario.digital.virgindestinations.content;

import au.com.nordario.digital.virgindestinations.content.delegates.IPlayable;

/**
 * Content that can be played, paused and reset through its play delegate.
 */
public interface IPlayableContent {
    IPlayable getPlayDelegate();
}
