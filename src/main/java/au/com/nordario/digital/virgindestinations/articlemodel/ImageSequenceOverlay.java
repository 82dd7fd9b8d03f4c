/*
 * Image sequence overlay data: ordered frame assets plus interaction flags and playback settings
 * such as frame rate, auto-start, looping and reversed order.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay {
    public List<Asset> assets;
    public boolean circularViewEnabled = true;
    public boolean swipeEnabled = true;
    public boolean tapEnabled = true;

    public float framesPerSecond = 16.0f;
    public boolean autoStart = false;
    public int autoStartDelay=0;
    public int loopCount = 0;
    public boolean autoPlayStopAtLast=false;
    public boolean reverseImageOrder=false;
    
    public ImageSequenceOverlay(String id) {
        super(id);
    }
}
