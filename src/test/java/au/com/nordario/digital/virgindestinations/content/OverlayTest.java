/*
 * Opens the city walk article through a navto link, waits until its image overlay is drawn, and
 * checks the colour at the picture's centre, with the decode shadow installed so that decodes into
 * a reused bitmap carry the real pixels.
 */
package au.com.nordario.digital.virgindestinations.content;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDecodeIntoBitmap.class)
public class OverlayTest extends ContentTestSupport {

    /** J18: the city walk's image overlay shows its picture, image.png (solid 0xfa7864), on the page. */
    @Test
    public void imageOverlayShowsItsPicture() throws Exception {
        final CollectionActivity activity = open("navto://article/city-walk");
        waitFor("image overlay drawn", () -> shown(activity, "image.png") != null);
        Bitmap image = bitmapOf(shown(activity, "image.png"));
        // getPixel returns ARGB, so the opaque colour has an 0xff alpha byte in front of the RGB
        // value; the centre is sampled so that edge scaling cannot change the result.
        assertEquals(0xfffa7864, image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
    }
}
