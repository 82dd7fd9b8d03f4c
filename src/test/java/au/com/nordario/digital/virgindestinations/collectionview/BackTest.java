/*
 * Opens the welcome article from home's card, presses back, and waits for home's Welcome card to
 * show again; Screen supplies the launch and the card lookup.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import au.com.nordario.digital.virgindestinations.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J09: hardware back. */
@RunWith(RobolectricTestRunner.class)
public class BackTest extends AppTestSupport {

    /** Back from the welcome article, opened from its card, shows home's cards again. */
    @Test
    public void backFromAnArticleReturnsToTheCollection() throws Exception {
        CollectionActivity activity = Screen.launch();
        waitFor("home's cards", () -> Screen.card(activity, "Welcome") != null);
        Screen.card(activity, "Welcome").performClick();
        // Both checks are needed: the card gone and the action bar titled Welcome together show
        // the article has replaced the collection.
        waitFor("the welcome article in place of the cards", () -> Screen.card(activity, "Welcome") == null
                && "Welcome".contentEquals(activity.getSupportActionBar().getTitle()));
        activity.onBackPressed();
        waitFor("home's cards again", () -> Screen.card(activity, "Welcome") != null);
    }
}
