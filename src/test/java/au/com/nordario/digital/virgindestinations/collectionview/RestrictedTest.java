package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.browseview.view.BrowseView;
import au.com.nordario.digital.virgindestinations.collectionview.view.DpsSwipeRefreshView;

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
        waitFor("home's cards", () -> Screen.card(activity, "Welcome") != null);
        waitFor("the travel notes card", () -> {
            PagingTest.dragUp(activity, 160, 380, 250);
            return Screen.card(activity, "Travel notes") != null;
        });
        // harbour-lights, between travel notes and the first story, is not shown
        List<String> titles = Screen.cardTitles(activity);
        assertEquals(titles.toString(), titles.indexOf("Travel notes") + 1, titles.indexOf("Story 1"));

        server.recordEntitlement("urn:sample-publication:article:harbour-lights");
        PagingTest.dragUp(activity, 160, 150, -300);
        DpsSwipeRefreshView swipe = RefreshTest.pullToRefresh(activity);
        waitFor("the refresh done", () -> !swipe.isRefreshing());
        // the reader scrolls down through home, and from the top again at its end
        waitFor("the harbour lights card", () -> {
            BrowseView home = Screen.onScreen(activity.getWindow().getDecorView(), BrowseView.class).get(0);
            home.scrollBy(0, home.canScrollVertically(1) ? 100 : -100000);
            return Screen.card(activity, "Harbour lights") != null;
        });
    }
}
