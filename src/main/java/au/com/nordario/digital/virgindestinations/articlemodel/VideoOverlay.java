/*
 * Video overlay data: the video's uri and source plus playback flags, defaulting to in-context
 * play, pause allowed and hiding when finished.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import android.net.Uri;

public class VideoOverlay extends Overlay {
    public Uri uri;
    public String source;
    public boolean playInContext = true;
    public boolean showControlsByDefault=false;
    public boolean autoStart = false;
    public int autoStartDelay=0;
    public boolean hideWhenFinishedPlaying = true;
    public boolean allowPause = true;
    public VideoOverlay(String id) {
        super(id);
    }
}
