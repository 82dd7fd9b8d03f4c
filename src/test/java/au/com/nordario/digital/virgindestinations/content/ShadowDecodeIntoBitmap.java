/*
 * Replaces BitmapFactory.decodeFile for tests that list it in their @Config shadows. It first
 * decodes through Robolectric's own shadow, then, when the caller passed a reusable bitmap in the
 * options, copies the decoded pixels into that bitmap and returns it in place of the new one.
 */
package au.com.nordario.digital.virgindestinations.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Robolectric's BitmapFactory ignores Options.inBitmap; the platform decodes into that bitmap and returns it, which the
 * app's bitmap pool relies on. This decodes as Robolectric does, then copies the pixels into inBitmap as the platform would.
 */
@Implements(BitmapFactory.class)
public class ShadowDecodeIntoBitmap extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        Bitmap decoded = ShadowBitmapFactory.decodeFile(pathName, options);
        Bitmap target = options == null ? null : options.inBitmap;
        // Falls back to the plain decode result when nothing was decoded, no target was given, the
        // target cannot be written, or the sizes differ; e.g. a 100x80 target for a 100x100 image
        // returns the new bitmap and leaves the target untouched.
        if (decoded == null || target == null || !target.isMutable()
                || target.getWidth() != decoded.getWidth() || target.getHeight() != decoded.getHeight()) {
            return decoded;
        }
        int[] pixels = new int[decoded.getWidth() * decoded.getHeight()];
        decoded.getPixels(pixels, 0, decoded.getWidth(), 0, 0, decoded.getWidth(), decoded.getHeight());
        // The copy uses the decoded width as the stride, so each row lands at the same place in
        // the target, which has the same size.
        target.setPixels(pixels, 0, decoded.getWidth(), 0, 0, decoded.getWidth(), decoded.getHeight());
        return target;
    }
}
