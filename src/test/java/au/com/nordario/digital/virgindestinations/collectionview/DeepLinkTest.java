package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.collectionview.view.ArticleView;
import au.com.nordario.digital.virgindestinations.webview.DpsSystemWebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11: a dps.destinations:// deep link, as the manifest's VIEW intent filter delivers it, opens what it names. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends AppTestSupport {

    /** Whether a shown web view has loaded the downloaded page of the named article. */
    private static boolean showsArticlePage(CollectionActivity activity, String article) {
        for (DpsSystemWebView web : views(activity.getWindow().getDecorView(), DpsSystemWebView.class)) {
            String url = shadowOf(web).getLastLoadedUrl();
            // A match needs a loaded local index.html in a web view that is shown and whose
            // context's content element bears the article's name; the shown check skips hidden
            // neighbouring web views.
            if (url != null && url.startsWith("file:") && url.contains("/index.html") && web.isShown()
                    && article.equals(web.getWebViewContext().getContentElement().getName())) {
                return true;
            }
        }
        return false;
    }

    /** The link to welcome in view home shows welcome's page within home: the next element, the city walk, waits beside it. */
    @Test
    public void deepLinkOpensTheArticleInItsCollection() throws Exception {
        CollectionActivity activity = Screen.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("dps.destinations://"
                + "?entityRef=/publication/sample-publication/article/welcome&viewRef=/publication/sample-publication/view/home")));
        waitFor("the welcome article's page", () -> showsArticlePage(activity, "welcome"));
        // Read only after the page wait, so the activity has had time to set the title.
        assertEquals("Welcome", activity.getSupportActionBar().getTitle().toString());
        // More than one ArticleView means at least one neighbour has been built beside welcome.
        waitFor("the city walk beside it", () -> views(activity.getWindow().getDecorView(), ArticleView.class).size() > 1);
    }
}
