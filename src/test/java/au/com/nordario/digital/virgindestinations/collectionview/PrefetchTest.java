/*
 * Records a premium entitlement on the test server and computes the MD5 of the premium guide's
 * index.html from the stub files. It then scrolls home until the "Premium guide" card is visible,
 * without tapping it. Last, it waits until a manifest.xml somewhere under the app's external files
 * directory contains md5="<that hash>". manifestOnDisk walks the directory tree recursively and
 * stops at the first match.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.browseview.view.BrowseView;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J16: cards that come into view have their articles prefetched. */
@RunWith(RobolectricTestRunner.class)
public class PrefetchTest extends AppTestSupport {

    /** Whether a manifest.xml under dir holds the text. */
    static boolean manifestOnDisk(File dir, String text) throws Exception {
        // A null directory, or one listFiles can't read, gives false rather than an exception.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Directories are searched recursively. A file counts only if it is named exactly
                // manifest.xml and its UTF-8 text contains the given text.
                if (f.isDirectory() ? manifestOnDisk(f, text)
                        : f.getName().equals("manifest.xml") && new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void scrollingToAnEntitledArticlesCardDownloadsItsManifest() throws Exception {
        server.recordEntitlement("com.example.sample.premium");
        // the server's manifest.xml of the premium guide lists its index.html with this md5
        byte[] index = Files.readAllBytes(Paths.get("stubs/server/data/contents/article/premium-guide/index.html"));
        // BigInteger with signum 1 reads the digest as a positive number, and %032x pads it with
        // leading zeros to 32 lowercase hex digits. Without the padding, a digest starting with a
        // zero byte would print short.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(index)));
        File storage = RuntimeEnvironment.application.getExternalFilesDir(null);

        CollectionActivity activity = Screen.launch();
        waitFor("home's cards", () -> Screen.card(activity, "Welcome") != null);
        // the reader scrolls home down until the premium guide's card shows, without opening any
        BrowseView home = Screen.onScreen(activity.getWindow().getDecorView(), BrowseView.class).get(0);
        waitFor("the premium guide's card", () -> {
            // Scrolls 50 pixels per poll until the card is found.
            home.scrollBy(0, 50);
            return Screen.card(activity, "Premium guide") != null;
        });
        // The quoted md5="…" form matches the hash as an attribute value in the manifest.
        waitFor("the premium guide's manifest on disk", () -> manifestOnDisk(storage, "md5=\"" + md5 + "\""));
    }
}
