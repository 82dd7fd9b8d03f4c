/*
 * Pan overlay data: an asset, an anchor point defaulting to (0.5, 0.5), and an initial viewport
 * that stays null until set.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay {
    public Asset asset;
    public PointF anchorPoint = new PointF(0.5f, 0.5f);
    public Rect initialViewport;
    
    public ImagePanOverlay(String id) {
        super(id);
    }
}
