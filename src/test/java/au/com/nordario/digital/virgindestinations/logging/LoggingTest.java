/*
 * Checks that a failed article download reaches the logging service. A navto intent opens an
 * article whose files the test server lacks. The test then waits until the server's recorded
 * events include one carrying the download error code, the article's entity id and the
 * publication's account id.
 */
package au.com.nordario.digital.virgindestinations.logging;

import android.content.Intent;
import android.net.Uri;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Client events: a failure in the app reaches the logging service. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest extends AppTestSupport {

    @Test
    public void failedArticleDownloadIsLogged() throws Exception {
        // the lost letter's files never reached the server: its manifest download fails
        Intent intent = new Intent(RuntimeEnvironment.application, CollectionActivity.class)
                .setAction("dps.action.NAVTO").setData(Uri.parse("navto://article/lost-letter"));
        // setup runs the activity through to resumed, so navigation and the failing download start
        // without any further calls.
        Robolectric.buildActivity(CollectionActivity.class, intent).setup();
        waitFor("the download error logged", () -> server.loggedEvents().stream().anyMatch(e -> e.contains("code=ArticleDownloadError")
                && e.contains("entityId=Article::::/publication/sample-publication/article/lost-letter;")
                && e.contains("accountId=sample-publication")));
    }
}
