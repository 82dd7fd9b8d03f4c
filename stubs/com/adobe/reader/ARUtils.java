// Stand-in for the PDF reader's debug helpers, which can't be had here: writes a bitmap as a PNG for analysis.
package com.adobe.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ARUtils {
    private ARUtils() {
    }

    /**
     * Writes the bitmap to "bitmap_<index>.png" under the app's external files folder (the external storage
     * root when ARApp has no context). Failures are only logged.
     */
    public static void saveBitmapToSdCard(int index, Bitmap bitmap) {
        Context context = ARApp.getAppContext();
        File dir = context != null ? context.getExternalFilesDir(null) : Environment.getExternalStorageDirectory();
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            Log.w("ARUtils", "No folder to save bitmap " + index + " in: " + dir);
            return;
        }
        File file = new File(dir, "bitmap_" + index + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w("ARUtils", "Could not save bitmap to " + file, e);
        }
    }
}
