/*
 * Checks that an article folder written to the app's cache, holding an index.html and a
 * manifest.xml that lists it, ends up shown in a web view when CollectionActivity is launched with
 * the "sideload_dir" extra. The test writes the two files, starts the activity through
 * Robolectric, and then waits for a condition. The condition is that some WebView under the
 * window's decor view reports a URL ending in the article's index.html path. webViewUrl does that
 * search on each check.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J46: a folder of articles in the sideload (Jupiter manifest.xml) format, named by the launch extra "sideload_dir". */
@RunWith(RobolectricTestRunner.class)
public class SideloadTest extends AppTestSupport {

    /**
     * Searches the view tree depth first and returns the URL of the first WebView that reports
     * one. A WebView with no URL yet gives null, and the search goes on to its siblings. The
     * WebView test comes first, so a WebView's own children are never searched.
     */
    static String webViewUrl(View v) {
        if (v instanceof WebView) {
            return ((WebView) v).getUrl();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String url = webViewUrl(((ViewGroup) v).getChildAt(i));
                if (url != null) {
                    return url;
                }
            }
        }
        return null;
    }

    @Test
    public void sideloadedFolderOpensItsArticle() throws Exception {
        // The activity is handed this folder's parent, "sideload", so the article has to be found
        // as a subfolder of the folder the extra names.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sideload/walk");
        dir.mkdirs();
        byte[] html = "<html><body><h1>Sideloaded walk</h1></body></html>".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(dir, "index.html").toPath(), html);
        // The index points at index.html, and the resource length is the byte count of html, so
        // the manifest describes exactly the file written just above.
        Files.write(new File(dir, "manifest.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<manifest version=\"3.0.0\" targetViewer=\"33.0.0\" dateModified=\"2016-05-01T10:00:00Z\">\n"
            + "<index type=\"text/html\" href=\"index.html\"/>\n<resources>\n"
            + "<resource href=\"index.html\" type=\"text/html\" length=\"" + html.length + "\"/>\n"
            + "</resources>\n</manifest>\n").getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectionActivity.class).putExtra("sideload_dir", dir.getParent());
        // setup() takes the activity through create, start and resume before the wait begins.
        final CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();

        final String expected = new File(dir, "index.html").toURI().getPath();
        waitFor("the sideloaded article's page in the web view", () -> {
            String url = webViewUrl(activity.getWindow().getDecorView());
            return url != null && url.endsWith(expected);
        });
    }
}
