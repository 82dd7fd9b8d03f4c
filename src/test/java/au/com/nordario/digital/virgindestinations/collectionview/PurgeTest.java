/*
 * Shrinks the app's cache purge threshold and amount to one byte by shadowing
 * Resources.openRawResource. The test then pins the Europe collection and opens and leaves the
 * Welcome article. After leaving, the article's HTML must be gone from disk and its downloadFlags
 * reset to 0. The shared stylesheet must have stayed while the article was read, and the Lisbon
 * days and Travel notes pages must remain on disk. onDisk searches the external files directory
 * recursively by file-name suffix and content. The shadow applies to the whole class through
 * @Config.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** J17: once the stored content passes the app's purge threshold, content nothing uses any more is purged; pinned content stays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurgeTest.SmallCacheSettings.class)
public class PurgeTest extends AppTestSupport {

    /** The app's own raw/application_settings, with its CachePurgeThreshold and CachePurgeAmount set to one byte. */
    @Implements(Resources.class)
    public static class SmallCacheSettings extends ShadowResources {
        /**
         * Robolectric injects the real Resources instance this shadow is attached to.
         */
        @RealObject
        Resources _real;

        @Implementation
        protected InputStream openRawResource(int id) throws Exception {
            // Calls the real openRawResource through the @Direct reflector, so the call doesn't
            // come back into this shadow and recurse.
            InputStream in = reflector(ResourcesReflector.class, _real).openRawResource(id);
            // Every other raw resource is returned unchanged.
            if (id != R.raw.application_settings) {
                return in;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the whole settings stream in 4096-byte chunks before editing it as text.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // Each pattern needs digits followed by '<', so only a whole numeric element value is
            // replaced; for example <CachePurgeThreshold>500000< becomes <CachePurgeThreshold>1<.
            String settings = out.toString("UTF-8").replaceAll("<CachePurgeThreshold>\\d+<", "<CachePurgeThreshold>1<")
                    .replaceAll("<CachePurgeAmount>\\d+<", "<CachePurgeAmount>1<");
            // The edited text is returned as a new UTF-8 stream in place of the original.
            return new ByteArrayInputStream(settings.getBytes("UTF-8"));
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            InputStream openRawResource(int id);
        }
    }

    /** Whether an .html file under dir holds the text. */
    static boolean onDisk(File dir, String text) throws Exception {
        // The default search looks only at .html files.
        return onDisk(dir, ".html", text);
    }

    /** Whether a file under dir whose name ends with the suffix holds the text. */
    static boolean onDisk(File dir, String suffix, String text) throws Exception {
        // A null or unreadable directory gives false; the first matching file ends the search.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() ? onDisk(f, suffix, text)
                        : f.getName().endsWith(suffix) && new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void leavingAnArticlePurgesItButKeepsThePinnedCollection() throws Exception {
        File storage = RuntimeEnvironment.application.getExternalFilesDir(null);
        CollectionActivity activity = Screen.launch();
        waitFor("home's cards", () -> Screen.card(activity, "Welcome") != null);
        // Keeps the last CollectionFragment in the manager's list. If there is none, top stays
        // null and the next loop throws.
        CollectionFragment top = null;
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CollectionFragment) {
                top = (CollectionFragment) f;
            }
        }
        // europe, pinned with the call PinView's button makes (the HUD never shows the button)
        for (CollectionElement e : top.getCollectionContext().getScrollPositionManager().getScrollPosition().getViewableElements()) {
            if ("europe".equals(e.getContentElement().getName())) {
                // The cast needs europe's content element to be a FilteredCollection.
                FilteredCollection europe = (FilteredCollection) e.getContentElement();
                MainApplication.getApplication().getApplicationGraph().get(PinManager.class).pinCollection(e, europe);
                // The pinned state is polled rather than asserted at once, so setting it may
                // finish later.
                waitFor("europe pinned", () -> europe.isPinStateSet(FilteredCollection.PinState.PINNED));
            }
        }

        Screen.card(activity, "Welcome").performClick();
        // The HTML must appear on disk before leaving; otherwise its later absence would prove
        // nothing.
        waitFor("the welcome article on disk while it is read", () -> onDisk(storage, "<title>Welcome</title>"));
        // its shared resource too, downloaded after it, stays while the article is read
        String css = new String(Files.readAllBytes(new File("stubs/server/data/sharedResources/common/style.css").toPath()), "UTF-8");
        waitFor("the welcome article's shared resource on disk", () -> onDisk(storage, ".css", css));
        // Waits so that a purge which ran while the article is open would have had time to act
        // before the stylesheet is checked again.
        Thread.sleep(500);
        assertTrue("the shared resource kept while its article is read", onDisk(storage, ".css", css));
        // Leaving the article is what lets its content be purged.
        activity.onBackPressed();
        waitFor("the welcome article purged from disk", () -> !onDisk(storage, "<title>Welcome</title>"));
        // queryRaw returns columns as strings; "0" means no download flags remain for welcome.
        assertEquals("0", Article.getDao().queryRaw("select downloadFlags from article where name = 'welcome'").getFirstResult()[0]);
        // Both headings must still be found on disk after the purge that removed welcome.
        assertTrue(onDisk(storage, "<h1>Lisbon days</h1>") && onDisk(storage, "<h1>Travel notes</h1>"));
    }
}
