/*
 * Helpers for decoding into reused bitmaps and for estimating bitmap memory from dimensions and
 * pixel config.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils {

    @Inject
    public BitmapUtils() {

    }

    public BitmapFactory.Options createOptionsToRecycle(Bitmap bitmapToRecycle, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inBitmap = bitmapToRecycle;
        options.inSampleSize = inSampleSize;
        // A decoded bitmap must be mutable to be reused later as inBitmap.
        options.inMutable = true;

        return options;
    }

    public int getEstimatedBitmapSizeInBytes(int width, int height) {
        return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
    }

    public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config) {
        // For example, 1024 × 768 at ARGB_8888 is 1024 * 768 * 4 = 3,145,728 bytes; the int
        // product wraps for very large dimensions.
        return width * height * getBytesPerPixel(config);
    }

    public int getBytesPerPixel(Bitmap.Config config) {
        int bytes;

        switch (config) {
            case ARGB_8888 :
                bytes = 4;
                break;

            case ARGB_4444 :
                // Counted as 4 bytes per pixel from KitKat on, 2 before
                bytes = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? 4 : 2;
                break;

            case RGB_565 :
                bytes = 2;
                break;

            case ALPHA_8 :
                bytes = 1;
                break;

            // Configs not listed above throw IllegalArgumentException rather than returning a
            // guessed size.
            default :
                throw new IllegalArgumentException("Unsupported config: " + config);
        }

        return bytes;
    }

}
