/*
 * Launches the activity straight onto the city-walk article through a navto deep link and waits
 * for its page and for the toolbar to hide itself. It then checks that two taps on the same spot
 * toggle the toolbar's translation between 0 and minus its height. ShadowDecodeIntoBitmap is
 * installed for every test in the class.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.content.AssetView;
import au.com.nordario.digital.virgindestinations.content.ShadowDecodeIntoBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J13: the toolbar (HUD) over an article. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDecodeIntoBitmap.class)
public class HudTest extends AppTestSupport {

    /** The toolbar slides away once city walk's page shows; a tap on the page brings it back and another hides it. */
    @Test
    public void tapsOnAnArticleShowAndHideTheToolbar() throws Exception {
        // The NAVTO action with an article URI opens that article directly, not home.
        CollectionActivity activity = Screen.launch(new Intent("dps.action.NAVTO", Uri.parse("navto://article/city-walk")));
        View toolbar = activity.findViewById(R.id.toolbarLayout);
        waitFor("city walk's page", () -> !Screen.onScreen(activity.getWindow().getDecorView(), AssetView.class).isEmpty());
        // Hidden means translated up by exactly its own height; the exact float comparison needs
        // the slide to end on that value.
        waitFor("the toolbar to slide away", () -> toolbar.getTranslationY() == -toolbar.getHeight());
        // a place on the page with no overlay over it
        Touch.tap(activity, 60, 400);
        // Checked with no waitFor, so the toggle has to take effect by the time Touch.tap returns.
        assertEquals(0f, toolbar.getTranslationY(), 0f);
        Touch.tap(activity, 60, 400);
        assertEquals(-toolbar.getHeight(), toolbar.getTranslationY(), 0f);
    }
}
