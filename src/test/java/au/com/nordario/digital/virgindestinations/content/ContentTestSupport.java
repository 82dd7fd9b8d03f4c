package au.com.nordario.digital.virgindestinations.content;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Opens an article from the app's start the way a navto does, and finds the views it shows. */
public abstract class ContentTestSupport extends AppTestSupport {

    /** Starts CollectionActivity with a dps.action.NAVTO intent for the given navto URI. */
    static CollectionActivity open(String navTo) {
        Intent intent = new Intent("dps.action.NAVTO", Uri.parse(navTo));
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
    }

    /** Every view of the given class under the activity's window. */
    static <T> List<T> find(CollectionActivity activity, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /** The bitmap an asset view has received or drawn, or null. */
    static Bitmap bitmapOf(AssetView view) {
        RefCountedBitmap bitmap = view._canvasBitmap != null ? view._canvasBitmap : view._postedBitmap;
        return bitmap == null ? null : bitmap.getBitmap();
    }

    /** The asset view of the given file showing its decoded bitmap, or null. */
    static AssetView shown(CollectionActivity activity, String file) {
        for (AssetView view : find(activity, AssetView.class)) {
            if (view._asset.uri.toString().endsWith("/" + file) && bitmapOf(view) != null) {
                return view;
            }
        }
        return null;
    }
}
