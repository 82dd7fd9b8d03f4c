/*
 * Scrolls home until Travel notes shows and checks that Story 1 directly follows it among the
 * visible card titles, so no Harbour lights card sits between them. It then signs in through
 * AuthTest, taps the update pill, and scrolls until the Harbour lights card appears. The shared
 * helpers come from PagingTest, AuthTest and Screen.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.auth.AuthTest;
import au.com.nordario.digital.virgindestinations.browseview.view.BrowseView;
import au.com.nordario.digital.virgindestinations.browseview.view.UpdatePill;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J39: restricted content: home's harbour-lights is visible only to whom the entitlement service says. */
@RunWith(RobolectricTestRunner.class)
public class RestrictedTest extends AppTestSupport {

    @Test
    public void harbourLightsShowsOnlyOnceTheServiceMakesItVisible() throws Exception {
        CollectionActivity activity = Screen.launch();
        waitFor("home's cards", () -> Screen.card(activity, "Welcome") != null);
        waitFor("the travel notes card", () -> {
            // Drags once per poll until the Travel notes card is on screen.
            PagingTest.dragUp(activity, 160, 380, 250);
            return Screen.card(activity, "Travel notes") != null;
        });
        // harbour-lights, between travel notes and the first story, is not shown
        List<String> titles = Screen.cardTitles(activity);
        // Equal indices mean no card lies between the two. If Story 1 isn't on screen, indexOf
        // gives -1 and the assertion fails with the title list as its message.
        assertEquals(titles.toString(), titles.indexOf("Travel notes") + 1, titles.indexOf("Story 1"));

        // reader@example.com subscribes to the product that harbour-lights' restriction names: signing in makes it visible
        AuthTest.signIn(activity, "reader@example.com", "secret");
        // the app applies it to the home on screen only through its update prompt: the pill shows, and the reader taps it
        waitFor("the update pill", () -> !Screen.onScreen(activity.getWindow().getDecorView(), UpdatePill.class).isEmpty());
        // Taps the first visible pill.
        Touch.tapOn(activity, Screen.onScreen(activity.getWindow().getDecorView(), UpdatePill.class).get(0));
        // the reader scrolls down through home, and from the top again at its end
        waitFor("the harbour lights card", () -> {
            // Looked up on each poll rather than once, so a browse view replaced after the update
            // is still found.
            BrowseView home = Screen.onScreen(activity.getWindow().getDecorView(), BrowseView.class).get(0);
            // While the list can still scroll down it moves 100 pixels. At its end, the large
            // negative scroll returns it to the top, so the search wraps around until the card
            // shows.
            home.scrollBy(0, home.canScrollVertically(1) ? 100 : -100000);
            return Screen.card(activity, "Harbour lights") != null;
        });
    }
}
