package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;

import au.com.nordario.digital.virgindestinations.AppTestSupport;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Restricted content: home's harbour-lights is visible only to whom the entitlement service says. */
@RunWith(RobolectricTestRunner.class)
public class RestrictedTest extends AppTestSupport {

    @Test
    public void harbourLightsShowsOnlyOnceTheServiceMakesItVisible() throws Exception {
        CollectionActivity activity = Screen.launch();
        waitFor("home's second page", () -> {
            PagingTest.dragUp(activity, 160, 380, 250);
            return Screen.card(activity, "Travel notes") != null;
        });
        // harbour-lights, between travel notes and the first story, is not shown
        List<String> titles = Screen.cardTitles(activity);
        assertEquals(titles.toString(), titles.indexOf("Travel notes") + 1, titles.indexOf("Story 1"));

        server.recordEntitlement("urn:sample-publication:article:harbour-lights");
        PagingTest.dragUp(activity, 160, 150, -300);
        RefreshTest.pullToRefresh(activity);
        // each try starts from the top, so a drag cannot carry the card past the screen
        waitFor("the harbour lights card", () -> {
            PagingTest.dragUp(activity, 160, 150, -300);
            PagingTest.dragUp(activity, 160, 380, 250);
            return Screen.card(activity, "Harbour lights") != null;
        });
    }
}
