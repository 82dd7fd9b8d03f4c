/*
 * Shared helpers for article tests. open starts CollectionActivity with a NAVTO intent and runs it
 * to resumed. find gathers views of a type under the window. shown picks the AssetView of a named
 * file that already has a bitmap, and bitmapOf reads that bitmap.
 */
package au.com.nordario.digital.virgindestinations.content;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.image.RefCountedBitmap;

import java.util.List;

import org.robolectric.Robolectric;

/** Opens an article from the app's start the way a navto does, and finds the views it shows. */
public abstract class ContentTestSupport extends AppTestSupport {

    /** Starts CollectionActivity with a dps.action.NAVTO intent for the given navto URI. */
    static CollectionActivity open(String navTo) {
        Intent intent = new Intent("dps.action.NAVTO", Uri.parse(navTo));
        // setup() creates, starts and resumes the activity before returning it.
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
    }

    /** Every view of the given class under the activity's window. */
    static <T> List<T> find(CollectionActivity activity, Class<T> type) {
        return views(activity.getWindow().getDecorView(), type);
    }

    /** The bitmap an asset view has received or drawn, or null. */
    static Bitmap bitmapOf(AssetView view) {
        // The bitmap being drawn on the view's canvas is preferred; the posted one is used only
        // when it is null.
        RefCountedBitmap bitmap = view._canvasBitmap != null ? view._canvasBitmap : view._postedBitmap;
        return bitmap == null ? null : bitmap.getBitmap();
    }

    /** The asset view of the given file showing its decoded bitmap, or null. */
    static AssetView shown(CollectionActivity activity, String file) {
        for (AssetView view : find(activity, AssetView.class)) {
            // Matching on "/" plus the name means "page1.png" does not also match "xpage1.png"; a
            // view without a bitmap yet is skipped.
            if (view._asset.uri.toString().endsWith("/" + file) && bitmapOf(view) != null) {
                return view;
            }
        }
        return null;
    }
}
