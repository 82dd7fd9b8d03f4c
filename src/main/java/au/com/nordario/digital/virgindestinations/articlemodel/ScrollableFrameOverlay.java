/*
 * Scrollable frame data: child overlays, scroll flags, scrollable bounds and a three-level overlay
 * array.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay {
    public boolean showScrollIndicators=true;
    public boolean allowVerticalScroll = false;
    public boolean allowHorizontalScroll = false;
    public Rect scrollableBounds = null;
    public final List<Overlay> children = new ArrayList<Overlay>();
    /**
     * Not created here; stays null until assigned.
     */
    public Overlay[][][] overlayChunkGrid;

    public ScrollableFrameOverlay(String id) {
        super(id);
    }
}
