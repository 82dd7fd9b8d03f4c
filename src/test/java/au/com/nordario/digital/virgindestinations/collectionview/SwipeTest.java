/*
 * Opens the first article of home by clicking its card, waits for the toolbar to show its title,
 * then drags leftward across most of the window. When a page's AssetView is reported on screen,
 * the toolbar title must have changed to the next article's. The class installs
 * ShadowDecodeIntoBitmap for all its tests.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;

import android.view.View;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.content.AssetView;
import au.com.nordario.digital.virgindestinations.content.ShadowDecodeIntoBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J06: swiping between the articles of a collection. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDecodeIntoBitmap.class)
public class SwipeTest extends AppTestSupport {

    /** Home's welcome article, opened from its card; a swipe to the left shows city walk, the next article of home. */
    @Test
    public void aSwipeMovesToTheNextArticle() throws Exception {
        CollectionActivity activity = Screen.launch();
        waitFor("home's cards", () -> Screen.card(activity, "Welcome") != null);
        // performClick calls the card's click handling directly, without touch events.
        Screen.card(activity, "Welcome").performClick();
        // getTitle returns a CharSequence, so it is compared by content instead of by equals.
        waitFor("the welcome article", () -> "Welcome".contentEquals(activity.getSupportActionBar().getTitle()));
        View window = activity.getWindow().getDecorView();
        // The finger starts at 80% of the width, halfway down, and moves by -60% of the width. On
        // a 1000-pixel-wide window it goes from x = 800 to x = 200, then Touch.drag draws a second
        // of frames.
        Touch.drag(activity, window.getWidth() * 0.8f, window.getHeight() / 2f, -window.getWidth() * 0.6f);
        waitFor("city walk's page on screen", () -> !Screen.onScreen(window, AssetView.class).isEmpty());
        // The title must already have switched once the new page's asset view is up.
        assertEquals("City walk", activity.getSupportActionBar().getTitle().toString());
    }
}
