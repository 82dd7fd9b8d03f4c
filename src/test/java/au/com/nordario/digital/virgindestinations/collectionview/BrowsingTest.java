package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.InAppBrowserActivity;
import au.com.nordario.digital.virgindestinations.browseview.view.BrowseView;
import au.com.nordario.digital.virgindestinations.collectionview.view.ArticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Browsing from the app's start: the browse page's cards, paging, and what a tapped card opens. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest extends AppTestSupport {

    private CollectionActivity startAtHome() throws Exception {
        CollectionActivity activity = Screen.launch();
        waitFor("home's cards", () -> Screen.card(activity, "Welcome") != null);
        return activity;
    }




    @Test
    public void tappingTheBannerOpensItsLinkInTheInAppBrowser() throws Exception {
        CollectionActivity activity = startAtHome();
        Screen.card(activity, "Visit the sample site").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18089/web/visit.html", started.getStringExtra("url"));
    }
}
