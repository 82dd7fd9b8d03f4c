/*
 * Checks that raster page tiles draw exactly the PNG they point at, and that page bitmaps are
 * reused through the BitmapPool. showPage builds a one-tile view for a page, lays it out at
 * 320x480, tells it that it is in view, then waits for its foreground child to become visible.
 * drawn renders that child into a fresh bitmap, and samePixels compares it pixel for pixel with a
 * direct decode of the same file. Native graphics mode is needed so that decoding and drawing
 * produce real pixels.
 */
package au.com.nordario.digital.virgindestinations.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.RasterAsset;
import au.com.nordario.digital.virgindestinations.articlemodel.TileData;
import au.com.nordario.digital.virgindestinations.content.AssetView;
import au.com.nordario.digital.virgindestinations.content.ContentFactory;
import au.com.nordario.digital.virgindestinations.content.CrossfadeView;
import au.com.nordario.digital.virgindestinations.model.Tile;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The fixed-layout article city-walk's raster pages (320x480 PNGs from its files), each built into a tile's view as
 * ContentFactory.contentForTile does, brought into view, decoded by the raster renderer through BitmapFactory and BitmapPool.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RasterRenderingTest extends AppTestSupport {

    /**
     * This is a relative path, so the tests depend on the working directory. The tile assets and
     * the reference decodes both read page files from here.
     */
    private static final File ARTICLE = new File("stubs/server/data/contents/article/city-walk");

    /** The page's tile view, laid out at the page size and brought into view; returns once its foreground shows. */
    private static CrossfadeView showPage(Activity activity, String file) throws Exception {
        RasterAsset page = new RasterAsset(Uri.fromFile(new File(ARTICLE, file)), file, new Dimension(320, 480));
        // The tile's bounds equal the page dimension, so the view is asked for the image at its
        // natural 320x480 size.
        Tile tile = new Tile(new TileData(0, page, new Rect(0, 0, 320, 480), null, null), null);
        CrossfadeView content = MainApplication.getApplication().getApplicationGraph().get(ContentFactory.class).contentForTile(null, tile, activity);
        // Measure and layout come before onInView, so the view already has the page size when it
        // is brought into view.
        content.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 320, 480);
        content.getLifecycleDelegate().onInView();
        // The foreground becomes visible only once the page has been decoded, so after this wait a
        // draw shows the page.
        waitFor(file + " decoded", () -> foreground(content).getVisibility() == View.VISIBLE);
        return content;
    }

    private static AssetView foreground(CrossfadeView content) {
        // Children draw in order, so the last child is the one on top of the crossfade and is
        // taken as the foreground.
        return (AssetView) content.getChildAt(content.getChildCount() - 1);
    }

    private static Bitmap drawn(CrossfadeView content) {
        // The 320x480 ARGB_8888 target matches the size samePixels reads, so the drawing and the
        // PNG decode can be compared int by int.
        Bitmap drawn = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        foreground(content).draw(new Canvas(drawn));
        return drawn;
    }

    private static Bitmap png(String file) {
        return android.graphics.BitmapFactory.decodeFile(new File(ARTICLE, file).getAbsolutePath());
    }

    private static boolean samePixels(Bitmap a, Bitmap b) {
        // getPixels returns ARGB ints whatever the bitmap's config, so array equality means every
        // pixel matches. Both bitmaps must be at least 320x480 or getPixels throws.
        int[] pa = new int[320 * 480];
        int[] pb = new int[320 * 480];
        a.getPixels(pa, 0, 320, 0, 0, 320, 480);
        b.getPixels(pb, 0, 320, 0, 0, 320, 480);
        return java.util.Arrays.equals(pa, pb);
    }

    @Test
    public void rasterPageTileDrawsThePng() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(samePixels(drawn(showPage(activity, "page1.png")), png("page1.png")));
    }

    /** A full-size page bitmap let go goes back to the pool, and the next page of that size is decoded into it (inBitmap). */
    @Test
    public void releasedPageBitmapIsDecodedIntoForTheNextPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BitmapPool pool = MainApplication.getApplication().getApplicationGraph().get(BitmapPool.class);
        // Draining first makes the retained byte count start at zero, so the later counts reflect
        // only this test's pages.
        pool.drain();
        CrossfadeView first = showPage(activity, "page1.png");
        drawn(first);
        // Moving the view outside lets its bitmap go. 320*480*4 = 614400 bytes is one ARGB_8888
        // page, so exactly one page bitmap is now held by the pool.
        first.getLifecycleDelegate().onOutside();
        assertEquals(320 * 480 * 4, pool.getRetainedBitmapByteCount());

        CrossfadeView second = showPage(activity, "page2.png");
        // A retained count back at zero after the second page shows means the pooled bitmap was
        // taken for its decode, rather than a new bitmap being allocated.
        assertEquals(0, pool.getRetainedBitmapByteCount());
        // The two PNGs differ, so the second view matching page2 proves the reused bitmap was
        // overwritten and is not still holding page1.
        assertFalse(samePixels(png("page1.png"), png("page2.png")));
        assertTrue(samePixels(drawn(second), png("page2.png")));
    }
}
