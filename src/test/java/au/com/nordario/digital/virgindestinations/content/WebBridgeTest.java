/*
 * Drives the HTML articles' web views the way a page would. page waits until the article's
 * index.html is loaded in a shown DpsSystemWebView, reports the load as finished and drains the
 * main looper. The tests then call the page's link handling, its JavaScript interfaces and
 * Cordova's exec bridge directly and check what the app does. Each test opens its own
 * CollectionActivity through a navto link, so no state carries from one test to the next.
 */
package au.com.nordario.digital.virgindestinations.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;

import au.com.nordario.digital.virgindestinations.InAppBrowserActivity;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.webview.DpsSystemWebView;
import au.com.nordario.digital.virgindestinations.webview.DpsWebViewJavascriptInterface;
import au.com.nordario.digital.virgindestinations.webview.NavigationHandler;

import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the HTML welcome article's page reaches in the app: its links, its JavaScript bridge and Cordova's (J10, J28, J29). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDecodeIntoBitmap.class)
public class WebBridgeTest extends ContentTestSupport {

    /** The welcome article's web view once it has loaded the page, with the load finished as the platform would report it. */
    private static DpsSystemWebView welcome(CollectionActivity activity) throws Exception {
        // The name welcome must equal the content element name that shownPage compares against.
        return page(activity, "welcome");
    }

    /**
     * Waits for the named article's page, then calls onPageFinished by hand, because Robolectric's
     * web view only records the loaded URL and never reports a finished load; idling the main
     * looper afterwards runs whatever was posted in reply, so callers get the web view in its
     * finished state.
     */
    private static DpsSystemWebView page(CollectionActivity activity, String article) throws Exception {
        waitFor(article + "'s page", () -> shownPage(activity, article) != null);
        DpsSystemWebView web = shownPage(activity, article);
        web.getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return web;
    }

    /**
     * Returns the first web view whose last loaded URL is a local index.html, that is shown, and
     * whose content element carries the article's name; returns null while none matches, which is
     * what the wait in page polls on.
     */
    private static DpsSystemWebView shownPage(CollectionActivity activity, String article) {
        for (DpsSystemWebView web : find(activity, DpsSystemWebView.class)) {
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && url.startsWith("file:") && url.contains("/index.html") && web.isShown()
                    && article.equals(web.getWebViewContext().getContentElement().getName())) {
                return web;
            }
        }
        return null;
    }

    /** J10: following the page's link navto://city-walk opens the city walk: its first page shows. */
    @Test
    public void navtoLinkOpensCityWalk() throws Exception {
        CollectionActivity activity = open("navto://article/welcome");
        DpsSystemWebView web = welcome(activity);
        // Page 1 must be absent or hidden before the link is followed, so the later wait proves
        // that the navigation is what showed it.
        assertTrue(shown(activity, "page1.png") == null || !shown(activity, "page1.png").isShown());
        // A true result means the client handled the navto link itself instead of letting the web
        // view load it.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "navto://city-walk"));
        waitFor("the city walk's page 1", () -> shown(activity, "page1.png") != null && shown(activity, "page1.png").isShown());
    }

    /** J28: the page's toggleNavigationUI() brings back the toolbar hidden over the article, and a second call hides it again. */
    @Test
    public void toggleNavigationUiTogglesTheToolbar() throws Exception {
        CollectionActivity activity = open("navto://article/welcome");
        DpsSystemWebView web = welcome(activity);
        View toolbar = activity.findViewById(R.id.toolbarLayout);
        // The toolbar counts as hidden when it is moved up by exactly its own height, e.g. a
        // translation of -56 for a 56-pixel toolbar.
        waitFor("the toolbar hidden over the article", () -> toolbar.getTranslationY() == -toolbar.getHeight());
        // The object is fetched from the shadow under the name the page's script uses and called
        // directly, as that script's call would reach it.
        NavigationHandler js = (NavigationHandler) shadowOf(web).getJavascriptInterface("adobeDPSHTMLNative");
        js.toggleNavigationUI();
        // Advancing the main looper's clock by two seconds lets any delayed or animated change
        // finish before the translation is checked, within half a pixel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0f, toolbar.getTranslationY(), 0.5f);
        js.toggleNavigationUI();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(-toolbar.getHeight(), toolbar.getTranslationY(), 0.5f);
    }

    /** J28: openInNewWindow with a web link (as the page's new-windows script sends target=_blank links) starts the in-app browser. */
    @Test
    public void openInNewWindowStartsTheInAppBrowser() throws Exception {
        CollectionActivity activity = open("navto://article/welcome");
        DpsSystemWebView web = welcome(activity);
        // A second interface, registered under its own name, carries openInNewWindow.
        DpsWebViewJavascriptInterface js = (DpsWebViewJavascriptInterface) shadowOf(web).getJavascriptInterface("_adobedps_native_overlay");
        js.openInNewWindow("http://127.0.0.1:18089/web/visit.html");
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity returns the intent passed to startActivity, so no browser is
        // actually launched; the url extra must be the link unchanged.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18089/web/visit.html", started.getStringExtra("url"));
    }

    /** cordova.exec(service, action) from a page, sent as cordova.js does (prompt 'gap_init:' for the bridge secret, then _cordovaNative.exec). */
    private static String cordovaExec(DpsSystemWebView web, String service, String action) throws Exception {
        // The listener is empty; only the string result stored in the prompt is read back.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // The prompt's default value starting with gap_init: is how cordova.js asks the bridge for
        // its secret, which the bridge puts in the prompt's result and every later exec call must
        // present.
        shadowOf(web).getWebChromeClient().onJsPrompt(web, shadowOf(web).getLastLoadedUrl(), "", "gap_init:3", prompt);
        // parseInt throws if no number was set as the result, so a bridge that did not answer
        // fails the test here.
        int secret = Integer.parseInt(prompt.getStringResult());
        Object cordovaNative = shadowOf(web).getJavascriptInterface("_cordovaNative");
        // exec is found by reflection on the object's own class and made accessible, since the
        // test cannot name that class; its arguments are the secret, service, action, callback id
        // and a JSON argument array.
        Method exec = cordovaNative.getClass().getDeclaredMethod("exec", int.class, String.class, String.class, String.class, String.class);
        exec.setAccessible(true);
        // The callback id is the service name with 1 appended, e.g. CQMContext1, which the message
        // patterns below expect; the returned string holds the messages queued for the page.
        return (String) exec.invoke(cordovaNative, secret, service, action, service + "1", "[]");
    }

    /** J29: the welcome article is trusted content: its page's CQMContext.getInfo answers with the article. */
    @Test
    public void cordovaGetInfoAnswersWithTheArticle() throws Exception {
        CollectionActivity activity = open("navto://article/welcome");
        String messages = cordovaExec(welcome(activity), "CQMContext", "getInfo");
        // one message "<length> S01 <callbackId> <json>": success (S), no keep-callback (0), status OK (1)
        assertTrue(messages, messages.matches("\\d+ S01 CQMContext1 \\{.*"));
        // The JSON payload starts at the first brace, after the length, status and callback id
        // fields.
        JSONObject info = new JSONObject(messages.substring(messages.indexOf('{')));
        assertEquals("article", info.getString("type"));
        assertEquals("welcome", info.getJSONObject("entity").getJSONObject("metadata").getString("entityName"));
    }

    /** J29: lisbon days is not trusted: its page gets no plugins, and the call fails as Cordova fails an unknown service. */
    @Test
    public void anUntrustedArticleGetsNoPlugins() throws Exception {
        CollectionActivity activity = open("navto://article/lisbon-days");
        // The same call as for the welcome article, so only which article is opened decides the
        // outcome.
        String messages = cordovaExec(page(activity, "lisbon-days"), "CQMContext", "getInfo");
        // failure (F), no keep-callback (0), status CLASS_NOT_FOUND_EXCEPTION (2)
        assertTrue(messages, messages.matches("\\d+ F02 CQMContext1 sClass not found"));
    }
}
