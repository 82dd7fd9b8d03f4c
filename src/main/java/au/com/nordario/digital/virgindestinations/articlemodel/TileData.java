/*
 * Describes one tile: index, bounds, content and two thumbnail assets, all fixed at construction,
 * plus a final overlay list that starts empty.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class TileData {
	public TileData(int index, Asset content, Rect bounds,
				Asset browseThumbnail, Asset scrubberThumbnail) {
        this.index = index;
        this.content = content;
        this.bounds = bounds;
        this.browseThumbnail = browseThumbnail;
        this.scrubberThumbnail = scrubberThumbnail;
    }
    public final int index;
    public final Rect bounds;
    public final Asset content;
    public final Asset browseThumbnail;
    public final Asset scrubberThumbnail;
    public final List<Overlay> overlays = new ArrayList<Overlay>();
}
