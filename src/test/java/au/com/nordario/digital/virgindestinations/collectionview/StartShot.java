/*
 * Launches the collection screen at a fixed phone-sized configuration with native rendering. It
 * advances drawn frames until the City walk card draws its picture's colour, then renders the
 * whole window into a bitmap. The bitmap is written to target/start.png, and the test checks that
 * the picture is not one flat colour.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import au.com.nordario.digital.virgindestinations.AppTestSupport;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as a person would and saves what the screen shows to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartShot extends AppTestSupport {

    /** City walk's thumbnail, as the stand-in serves it: one orange. */
    static final int CITY_WALK_PICTURE = 0xffe67814;

    /**
     * Runs before each test. The decoded bitmap is thrown away; only the side effect of a first
     * decode on the main thread matters.
     */
    @Before
    public void decodeOnMainThread() {
        // under native graphics a first decode on a background thread has aborted the JVM (JniConstants: java/nio/LongBuffer)
        BitmapFactory.decodeFile("stubs/server/data/images/thumb-city.png");
    }

    @Test
    public void shot() throws Exception {
        // Each poll advances 100 ms of drawn frames, which is seven draws of 16 ms, so the picture
        // requests the drawing starts get time to finish.
        CollectionActivity activity = Screen.launch();
        // the pictures load once the window is drawn, as a display draws it
        waitFor("the City walk card with its title and picture", () -> {
            Touch.frames(activity, 100);
            return Screen.card(activity, "City walk") != null && Screen.draws(Screen.card(activity, "City walk"), CITY_WALK_PICTURE);
        });
        View root = activity.getWindow().getDecorView();
        // The bitmap is as large as the laid-out decor view; at xhdpi (2 px per dp) a 360 by 640
        // dp screen gives roughly 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // try-with-resources closes the stream even if compress throws; FileOutputStream throws if
        // the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Set<Integer> colours = new HashSet<>();
        // Reading every fourth pixel in both directions samples one pixel in sixteen, e.g. 180 ×
        // 320 = 57,600 reads for a 720 by 1280 bitmap, which is enough to show more than one
        // colour.
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                colours.add(bitmap.getPixel(x, y));
            }
        }
        // More than one distinct colour means something other than a blank background was drawn;
        // the message reports how many were found.
        assertTrue("colours: " + colours.size(), colours.size() > 1);
    }
}
