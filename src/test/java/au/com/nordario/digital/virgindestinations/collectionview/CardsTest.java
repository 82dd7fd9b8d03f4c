/*
 * Starts at home and taps cards. The Welcome card must end in a web view showing the downloaded
 * copy of the welcome article. The banner must start the in-app browser on its link. The article
 * lookup compares the loaded file byte for byte with the one on the server, then finishes the page
 * load by hand.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.InAppBrowserActivity;
import au.com.nordario.digital.virgindestinations.webview.DpsSystemWebView;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What home's cards open when tapped. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest extends AppTestSupport {

    private static CollectionActivity startAtHome() throws Exception {
        CollectionActivity activity = Screen.launch();
        waitFor("home's cards", () -> Screen.card(activity, "Welcome") != null);
        return activity;
    }

    /**
     * Stops at a DpsSystemWebView instead of descending into it, so web views nested inside one
     * are not listed.
     */
    private static List<DpsSystemWebView> webViews(View view, List<DpsSystemWebView> out) {
        if (view instanceof DpsSystemWebView) {
            out.add((DpsSystemWebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The activity's web view once it has loaded the downloaded copy of the article's index.html, or null. */
    private static DpsSystemWebView articleWebView(CollectionActivity activity, String article) throws Exception {
        // Read from the same directory the StandInServer serves, so a byte match shows the app
        // loaded its downloaded copy of this article.
        byte[] served = Files.readAllBytes(Paths.get("stubs/server/data/contents/article", article, "index.html"));
        for (DpsSystemWebView webView : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            String url = shadowOf(webView).getLastLoadedUrl();
            // Only file: URLs ending in /index.html are compared, so remote pages and other files
            // are skipped before any read.
            if (url != null && url.startsWith("file:") && url.endsWith("/index.html")
                    && Arrays.equals(served, Files.readAllBytes(Paths.get(URI.create(url))))) {
                return webView;
            }
        }
        return null;
    }

    /** Waits for the article's web view to load its page and finishes the load as the platform would. */
    private static DpsSystemWebView waitForArticle(CollectionActivity activity, String article) throws Exception {
        waitFor(article + "'s page in a web view", () -> articleWebView(activity, article) != null);
        DpsSystemWebView webView = articleWebView(activity, article);
        // Robolectric's web view loads nothing itself, so the client's onPageFinished is called
        // here and the main looper idled to let the app react.
        webView.getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return webView;
    }

    @Test
    public void tappingTheWelcomeCardOpensTheArticle() throws Exception {
        CollectionActivity activity = startAtHome();
        Screen.card(activity, "Welcome").performClick();
        waitForArticle(activity, "welcome");
    }

    @Test
    public void tappingTheBannerOpensItsLinkInTheInAppBrowser() throws Exception {
        CollectionActivity activity = startAtHome();
        Screen.card(activity, "Visit the sample site").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), started.getComponent().getClassName());
        // The url extra must be the server's base URL followed by the banner's path.
        assertEquals(server.url() + "/web/visit.html", started.getStringExtra("url"));
    }
}
