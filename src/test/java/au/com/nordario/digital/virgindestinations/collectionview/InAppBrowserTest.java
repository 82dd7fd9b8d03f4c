/*
 * Opens the in-app browser from the banner card on home and builds the browser activity from the
 * intent the collection activity asked to start. Its WebView is driven through Robolectric's
 * shadow: history entries are pushed by hand, and each load is completed by reporting progress 100
 * to the chrome client. The test then checks the back and forward buttons' enabled state and
 * navigation, and that the external button starts an ACTION_VIEW intent for the current page.
 * VISIT and PRIVACY are pages on a local test server.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.InAppBrowserActivity;
import au.com.nordario.digital.virgindestinations.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J30: the in-app browser the banner opens, and its back, forward and open-outside buttons. */
@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest extends AppTestSupport {

    /**
     * The browser's first URL is compared to this string exactly, so it has to match what the
     * banner's card points to.
     */
    private static final String VISIT = "http://127.0.0.1:18089/web/visit.html";
    private static final String PRIVACY = "http://127.0.0.1:18089/web/privacy.html";

    /** The page finishing its load, as the platform reports it to the browser's chrome client. */
    private static void loaded(WebView web) {
        // The button assertions come after this call; it is how the test lets the browser react to
        // a finished load.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        // Idles the main looper so anything the callback posted has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backForwardAndOpenOutside() throws Exception {
        CollectionActivity app = Screen.launch();
        waitFor("home's cards", () -> Screen.card(app, "Visit the sample site") != null);
        Screen.card(app, "Visit the sample site").performClick();
        // getNextStartedActivity returns the intent the card click asked to start. Robolectric
        // doesn't start it, so the test builds the activity itself; setup runs it through to
        // resumed.
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        WebView web = browser.findViewById(R.id.InAppBrowserWebView);
        View back = browser.findViewById(R.id.InAppBrowserActionBarBackButton);
        View forward = browser.findViewById(R.id.InAppBrowserActionBarForwardButton);
        assertEquals(VISIT, web.getUrl());
        // Robolectric's web view keeps no history of its own: the entries are the platform's record of the pages loaded
        shadowOf(web).pushEntryToHistory(VISIT);
        loaded(web);
        // With only one entry in history there is nothing to go back to.
        assertFalse(back.isEnabled());

        // the reader follows a link on the page to a second page
        shadowOf(web).pushEntryToHistory(PRIVACY);
        loaded(web);
        assertTrue(back.isEnabled());
        back.performClick();
        // Back loads the previous history entry, which makes forward possible.
        assertEquals(VISIT, web.getUrl());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(PRIVACY, web.getUrl());

        browser.findViewById(R.id.InAppBrowserActionBarExternalButton).performClick();
        Intent outside = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse(PRIVACY), outside.getData());
    }
}
