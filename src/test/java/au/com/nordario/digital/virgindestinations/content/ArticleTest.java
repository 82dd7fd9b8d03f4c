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
public class ArticleTest extends ContentTestSupport {

    /** J07: a navto to the fixed-layout city walk draws its first page from page1.png (solid 0x96c8f0). */
    @Test
    public void fixedLayoutArticleShowsItsRasterPage() throws Exception {
        final CollectionActivity activity = open("navto://article/city-walk");
        waitFor("page 1 drawn", () -> shown(activity, "page1.png") != null);
        Bitmap page = bitmapOf(shown(activity, "page1.png"));
        assertEquals(0xff96c8f0, page.getPixel(page.getWidth() / 2, page.getHeight() / 2));
    }
}
