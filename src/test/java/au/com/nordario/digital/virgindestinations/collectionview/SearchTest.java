/*
 * Launches the collection activity through an ActivityController and waits for home. It then hands
 * a SEARCH intent with the query "lisbon" to the same instance through newIntent and checks that
 * Lisbon days is the only card shown.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;

import au.com.nordario.digital.virgindestinations.AppTestSupport;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The toolbar search: the system hands the query to the running activity as a SEARCH intent. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestSupport {

    @Test
    public void searchingForAWordOfATitleShowsThatArticle() throws Exception {
        // The controller is kept, unlike in Screen.launch, because newIntent is called on it
        // later.
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(RuntimeEnvironment.getApplication(), CollectionActivity.class)).setup();
        CollectionActivity activity = controller.get();
        waitFor("home's cards", () -> Screen.card(activity, "Welcome") != null);

        // newIntent delivers the intent to the running activity through onNewIntent, as the system
        // does for an instance that already exists.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lisbon")
                .setClass(RuntimeEnvironment.getApplication(), CollectionActivity.class));
        waitFor("the search results", () -> Screen.card(activity, "Lisbon days") != null);
        // The list must hold exactly one title, so every other card has left the screen.
        assertEquals(Arrays.asList("Lisbon days"), Screen.cardTitles(activity));
    }
}
