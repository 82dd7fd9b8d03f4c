/*
 * Runs the web-based sign-in that the drawer offers once the server recommends integrator version
 * 2.1. The test plays the web view's part over plain HttpURLConnection: it fetches the form the
 * web view loaded and posts the credentials with the form's hidden fields. It then passes the
 * refresh target to the web view's client as the app's callback, and waits for the stored sign-in
 * and the drawer's sign-out item.
 */
package au.com.nordario.digital.virgindestinations.auth;

import static au.com.nordario.digital.virgindestinations.auth.AuthTest.launch;
import static au.com.nordario.digital.virgindestinations.auth.AuthTest.signedIn;
import static au.com.nordario.digital.virgindestinations.auth.AuthTest.tapDrawerItem;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.webkit.WebView;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J36: the sign-in through the integrator's web page, when the entitlement service recommends it (version "2.1"). */
@RunWith(RobolectricTestRunner.class)
public class WebSignInTest extends AppTestSupport {

    private static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body makes next() throw NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }

    private static String unescape(String html) {
        // &amp; is replaced last so that text escaped twice is undone only once: "&amp;lt;"
        // becomes "&lt;", not "<".
        return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    @Test
    public void webSignInFromDrawer() throws Exception {
        // Set before launch, so the drawer's sign-in opens the web fragment instead of the native
        // dialog.
        server.recommendIntegratorVersion("2.1");
        CollectionActivity activity = launch(null);
        tapDrawerItem(activity, R.string.action_menu_sign_in);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("WebViewAuthenticationFragment");
        assertTrue(dialog instanceof WebViewAuthenticationFragment);
        WebView webView = (WebView) dialog.getView().findViewById(R.id.v_atmpt_wv_auth);

        // What the web view would do with its page: fetch the sign-in form, the user fills it in and submits it
        URL page = new URL(shadowOf(webView).getLastLoadedUrl());
        String form = read((HttpURLConnection) page.openConnection());
        StringBuilder body = new StringBuilder("email=reader%40example.com&password=secret");
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(form);
        while (hidden.find()) {
            // Values are unescaped from HTML and then URL-encoded, so a value written "a&amp;b" is
            // sent as a%26b.
            body.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(unescape(hidden.group(2)), "UTF-8"));
        }
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\">").matcher(form);
        assertTrue(form, action.find());
        // The action is resolved against the page URL, so a relative action posts to the same
        // server.
        HttpURLConnection post = (HttpURLConnection) new URL(page, unescape(action.group(1))).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // the answer moves on to the app's callback, which the web view offers its client
        Matcher refresh = Pattern.compile("url=([^\"]*)\"").matcher(read(post));
        assertTrue(refresh.find());
        // The client's decision on the callback URL is how the app learns that the sign-in
        // finished, as it would when a real web view navigates there.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, unescape(refresh.group(1)));

        // Both must hold: the stored association, and the drawer now listing the sign-out item.
        waitFor("signed in, the drawer offering to sign out", () -> signedIn() && views(activity.findViewById(R.id.drawerList), TextView.class)
                .stream().anyMatch(item -> activity.getString(R.string.action_menu_sign_out).contentEquals(item.getText())));
    }
}
