/*
 * Tests article metering end to end against the entitlement service. One test opens the metered
 * article and waits, in real time, until the service has counted a preview for it. The other uses
 * up the month's previews through direct POSTs as the registered device, makes the app fetch its
 * metering state again, and checks that the article then shows the metered paywall. Both reuse
 * EntitlementTest's helpers for opening the activity, finding views and calling the service.
 */
package au.com.nordario.digital.virgindestinations.entitlement;

import static au.com.nordario.digital.virgindestinations.entitlement.EntitlementTest.asDevice;
import static au.com.nordario.digital.virgindestinations.entitlement.EntitlementTest.entitlementPrefs;
import static au.com.nordario.digital.virgindestinations.entitlement.EntitlementTest.find;
import static au.com.nordario.digital.virgindestinations.entitlement.EntitlementTest.open;
import static au.com.nordario.digital.virgindestinations.entitlement.EntitlementTest.showsText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.collectionview.paywall.PaywallView;
import au.com.nordario.digital.virgindestinations.webview.DpsSystemWebView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * J38: the metered article travel-notes against the stand-in's 2 previews a month. The dwell that counts a preview is
 * the app's setting MeteringDwell/Phone (15 s, read once from application_settings.xml); nothing shortens it, so the
 * first test waits for it in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class MeteringTest extends AppTestSupport {

    /** The device's preview info as the stand-in's entitlement service has it. */
    static JsonNode previewInfo() throws Exception {
        // path returns a missing node instead of null when previewInfo is absent, so the callers'
        // reads of its fields give default values rather than throwing.
        try (InputStream in = asDevice("GET", "previews").getInputStream()) {
            return new ObjectMapper().readTree(in).path("previewInfo");
        }
    }

    /** Whether a web view loaded the downloaded copy of travel notes' page. */
    static boolean showsTravelNotes(CollectionActivity activity) throws Exception {
        // Compares byte for byte with the server's data file, read relative to the working
        // directory, so only the downloaded copy of this page matches.
        byte[] served = Files.readAllBytes(Paths.get("stubs/server/data/contents/article/travel-notes/index.html"));
        for (DpsSystemWebView webView : find(activity, DpsSystemWebView.class)) {
            String url = shadowOf(webView).getLastLoadedUrl();
            // The fragment after # is dropped before the URL is turned into a file path.
            if (url != null && url.startsWith("file:") && Arrays.equals(served, Files.readAllBytes(Paths.get(URI.create(url.split("#")[0]))))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void readingTravelNotesUsesAPreview() throws Exception {
        CollectionActivity activity = open("navto://article/travel-notes").get();
        waitFor("travel notes' page in a web view", () -> showsTravelNotes(activity));
        // the page finishes loading, as the platform's web view would report it
        for (DpsSystemWebView webView : find(activity, DpsSystemWebView.class)) {
            webView.getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        }
        // Draining the main looper runs what the finished load posted, including the toast checked
        // next.
        shadowOf(Looper.getMainLooper()).idle();
        // the first metered article of the period says so, and after the dwell it is counted: 1 of 2 left
        assertEquals("This article counts towards your free articles in Destinations.", ShadowToast.getTextOfLatestToast());
        // The wait spans the real dwell and needs both one preview left and travel-notes among the
        // consumed previews.
        waitFor("the preview counted after the dwell", () -> previewInfo().path("remainingPreviews").asInt() == 1
                && previewInfo().path("consumedPreviews").toString().contains("travel-notes"));
    }

    @Test
    public void travelNotesShowsThePaywallOnceThePreviewsAreUsed() throws Exception {
        ActivityController<CollectionActivity> controller = open(null);
        waitFor("device registered", () -> entitlementPrefs().getString("deviceTicket", null) != null);
        // this month's two previews go to two other articles (read earlier this month)
        for (String other : new String[] {"older-notes", "winter-notes"}) {
            HttpURLConnection post = asDevice("POST", "previews");
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                // Uri.encode escapes the content id as a form value, e.g. each colon becomes %3A
                // and each slash %2F.
                out.write(("contentId=" + Uri.encode("Article::::/publication/sample-publication/article/" + other + ";version=1"))
                        .getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response completes the request; closing the stream releases the
            // connection.
            post.getInputStream().close();
        }
        // the user leaves the app and comes back: it asks for the metering info again
        controller.pause().resume();
        // -1 stands for no stored value; the wait needs the refreshed count of exactly 0.
        waitFor("no previews left", () -> entitlementPrefs().getInt("remainingPreviews", -1) == 0);
        // newIntent hands the link to the running activity, as a link opened while the app is
        // already showing would arrive.
        controller.newIntent(new Intent("dps.action.NAVTO", Uri.parse("navto://article/travel-notes")));
        CollectionActivity activity = controller.get();
        waitFor("the paywall on travel notes", () -> !find(activity, PaywallView.class).isEmpty()
                && showsText(find(activity, PaywallView.class).get(0), "Travel notes"));
        // the metered paywall's heading says the free articles are used up, and its text names the service's period
        assertTrue(showsText(find(activity, PaywallView.class).get(0), "You have read all your free articles"));
        assertTrue(showsText(find(activity, PaywallView.class).get(0), "You can read a limited number of free articles this month."));
    }
}
