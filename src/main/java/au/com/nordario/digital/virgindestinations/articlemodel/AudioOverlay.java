/*
 * Data for an audio overlay: the audio's uri and source, asset lists for its pause and play
 * states, and auto-start and background-play settings.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay {
    public Uri uri;
    public String source;
    public List<Asset> pauseAssets;
    public List<Asset> playAssets;
    public boolean autoStart = false;
    public int autoStartDelay=0;
    public boolean continuePlayingInBackground = false;

    public AudioOverlay(String id) {
        super(id);
    }
}
