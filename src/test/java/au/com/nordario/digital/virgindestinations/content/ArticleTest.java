/*
 * Opens the city walk article and checks the pixels its pages draw. The first test opens it by
 * navto and reads the centre of page 1's decoded bitmap. The second runs with native graphics
 * under an application that reports a 6 MB heap. It taps the card from home, drags page 1's end up
 * to mid-screen and holds, and then completes the overlay web page loads itself. It then expects
 * page 2's colour just below the end of page 1.
 */
package au.com.nordario.digital.virgindestinations.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.collectionview.Screen;
import au.com.nordario.digital.virgindestinations.collectionview.Touch;
import au.com.nordario.digital.virgindestinations.webview.DpsSystemWebView;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Fixed-layout article rendering, checked by the colours the pages draw.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest extends ContentTestSupport {

    /** J07: a navto to the fixed-layout city walk draws its first page from page1.png (solid 0x96c8f0). */
    @Test
    @Config(shadows = ShadowDecodeIntoBitmap.class)
    public void fixedLayoutArticleShowsItsRasterPage() throws Exception {
        final CollectionActivity activity = open("navto://article/city-walk");
        // shown returns the page's asset view only once it has a bitmap, so this waits for the
        // decode.
        waitFor("page 1 drawn", () -> shown(activity, "page1.png") != null);
        Bitmap page = bitmapOf(shown(activity, "page1.png"));
        // The expected value includes full alpha, so a partly transparent pixel fails.
        assertEquals(0xff96c8f0, page.getPixel(page.getWidth() / 2, page.getHeight() / 2));
    }

    /**
     * The app on a phone with a small heap (a large memory class of 6 MB): the memory that the app keeps for content
     * near the screen holds city walk's first page and its overlays, but not its second page.
     */
    public static class SmallHeapApplication extends MainApplication {
        @Override
        public void onCreate() {
            // The property is overridden before super.onCreate, so any reading of the heap size
            // during app creation sees 6m.
            ShadowSystemProperties.override("dalvik.vm.heapsize", "6m");
            super.onCreate();
        }
    }

    /** Whether the screen, drawn as the display draws it, shows the colour at (x, y) of the window, within 8 a channel. */
    private static boolean screenShows(CollectionActivity activity, int x, int y, int colour) {
        // Each call draws the whole window into a fresh bitmap, so it reflects the state after the
        // latest frames.
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        return Screen.near(screen.getPixel(x, y), colour);
    }

    /**
     * J07 from home: city walk opened with a tap on its card, then dragged up until page 1 ends mid-screen, shows page 2
     * (0xfaf0aa) below the end of page 1. Page 2 shows once its web overlay has loaded, which the test finishes as the
     * platform would report it. The drag comes after the welcome article beside it has loaded.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(application = SmallHeapApplication.class)
    public void pageTwoShowsBelowTheEndOfPageOne() throws Exception {
        // native graphics set up their buffer classes on this thread, before the app's threads use them
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        // Starts from home, as a reader would, instead of a navto to the article.
        CollectionActivity activity = Screen.launch();
        waitFor("city walk's card", () -> Screen.card(activity, "City walk") != null);
        Touch.tapOn(activity, Screen.card(activity, "City walk"));
        // The drag must wait for both page 1's bitmap and a DpsSystemWebView whose content element
        // is welcome and which has loaded a URL.
        waitFor("page 1 drawn and the welcome article beside it loaded", () -> shown(activity, "page1.png") != null
                && find(activity, DpsSystemWebView.class).stream().anyMatch(web -> shadowOf(web).getLastLoadedUrl() != null
                        && "welcome".equals(web.getWebViewContext().getContentElement().getName())));
        View window = activity.getWindow().getDecorView();
        int[] at = new int[2];
        // at[1] is the top of page 1 in the window, so top plus height is where page 1 ends.
        shown(activity, "page1.png").getLocationInWindow(at);
        // The drag distance is half the window height minus page 1's end, so the end lands
        // mid-screen. With an 800-high window, top 56 and height 1000, the end is at 1056 and dy =
        // 400 − 1056 = −656. The finger goes from y = 640 to −16.
        Touch.dragAndHold(activity, window.getWidth() / 2f, window.getHeight() * 0.8f,
                window.getHeight() / 2 - (at[1] + shown(activity, "page1.png").getHeight()));
        // Measured again after the drag, since the content need not move by exactly dy.
        shown(activity, "page1.png").getLocationInWindow(at);
        int pageEnd = at[1] + shown(activity, "page1.png").getHeight();
        int x = window.getWidth() * 3 / 4;
        // 20 pixels above the end must still show page 1's colour, so the end of page 1 is on
        // screen.
        assertTrue(screenShows(activity, x, pageEnd - 20, 0x96c8f0));
        waitFor("page 2 drawn below page 1", () -> {
            for (WebView web : find(activity, WebView.class)) {
                String url = shadowOf(web).getLastLoadedUrl();
                if (url != null && url.endsWith("/web/overlay.html")) {
                    // Robolectric web views never report a finished load, so every poll calls the
                    // client's onPageFinished for each view whose last URL is the overlay page.
                    web.getWebViewClient().onPageFinished(web, url);
                }
            }
            Touch.frames(activity, 100);
            // 20 pixels below the end must show page 2's colour once its overlay counts as loaded.
            return screenShows(activity, x, pageEnd + 20, 0xfaf0aa);
        });
    }
}
