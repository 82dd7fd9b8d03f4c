/*
 * Launches the collection with a phonegapServer extra giving the test server's host and port. It
 * checks that the server's first article opens in a web view, that the drawer lists the server's
 * articles by title in name order, and that clicking one opens it from the server. collect walks a
 * view tree gathering web view URLs and text views, and webViewLoaded uses it to find a page among
 * the loaded URLs.
 */
package au.com.nordario.digital.virgindestinations.utils;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J47: the articles of a developer content server, named by the launch extra "phonegapServer" (host:port). */
@RunWith(RobolectricTestRunner.class)
public class PhonegapServerTest extends AppTestSupport {

    /** The web views' URLs and the text views under a view. */
    private static void collect(View v, List<String> urls, List<TextView> texts) {
        // WebView is itself a ViewGroup, so it is matched first and its children are not searched.
        // Subclasses of TextView, such as buttons, are gathered as texts.
        if (v instanceof WebView) {
            urls.add(((WebView) v).getUrl());
        } else if (v instanceof TextView) {
            texts.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), urls, texts);
            }
        }
    }

    /** Whether a web view of the activity loaded the page (with or without a fragment). */
    private static boolean webViewLoaded(CollectionActivity activity, String page) {
        List<String> urls = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), urls, new ArrayList<TextView>());
        for (String url : urls) {
            // Only the part before the first # is compared, so .../harbour-lights/#top matches
            // .../harbour-lights/. Views that have loaded nothing report a null URL, which is
            // skipped.
            if (url != null && url.split("#")[0].equals(page)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void developerServerArticlesListAndOpen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectionActivity.class)
                .putExtra("phonegapServer", server.url().substring("http://".length()));
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        // the first of the server's articles opens, its page from the server
        waitFor("the server's first article in a web view", () -> webViewLoaded(activity, server.url() + "/harbour-lights/"));

        // the drawer lists the server's articles by their titles, in name order; its Lisbon days item opens that article
        // from the server
        List<TextView> items = new ArrayList<>();
        // Only text views under the drawer's root are gathered, in tree order.
        collect(activity.findViewById(R.id.collection_drawer_root_view), new ArrayList<String>(), items);
        List<String> titles = new ArrayList<>();
        // The first five text views are taken as the item titles; subList throws if fewer than
        // five were found.
        for (TextView item : items.subList(0, 5)) {
            titles.add(item.getText().toString());
        }
        assertEquals(Arrays.asList("Harbour lights", "Lisbon days", "Premium guide", "Story 1", "Story 2"), titles);
        // Index 1 is the Lisbon days item, the second title in the list above.
        items.get(1).performClick();
        waitFor("the server's lisbon days article in a web view", () -> webViewLoaded(activity, server.url() + "/lisbon-days/"));
    }
}
