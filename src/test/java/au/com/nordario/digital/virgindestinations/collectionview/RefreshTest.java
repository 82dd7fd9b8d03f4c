/*
 * Publishes a changed version of home on the test server, pulls down on the browse page to trigger
 * a refresh, and waits for Lisbon days to replace Welcome and for the spinner to stop. The
 * published file is deleted in finally, so a failing assertion still leaves the server's data as
 * it was. spinnerSettles makes up for the missing onAnimationEnd call by invoking it reflectively
 * on the spinner's circle view.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.collectionview.view.DpsSwipeRefreshView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Content updates: a newer version of a collection published while the app shows it. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest extends AppTestSupport {

    /**
     * Robolectric runs a view animation to its end but never calls the view's onAnimationEnd, which the platform's
     * drawing does: the pull-to-refresh spinner calls its refresh listener from there once it has settled.
     */
    private static void spinnerSettles(DpsSwipeRefreshView swipe) throws Exception {
        // onAnimationEnd is protected on View, so it can only be called here through reflection
        // with setAccessible.
        Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        onAnimationEnd.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            // Only children whose class's simple name is CircleImageView get the call; every other
            // child is left alone.
            if (swipe.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                onAnimationEnd.invoke(swipe.getChildAt(i));
            }
        }
    }

    /** A pull down from near the top of the browse page, released: the spinner shows and, once settled, refreshes. */
    static DpsSwipeRefreshView pullToRefresh(CollectionActivity activity) throws Exception {
        // A negative dy makes dragUp move the finger down 300 pixels from y 150: a pull, not a
        // scroll.
        PagingTest.dragUp(activity, 160, 150, -300);
        DpsSwipeRefreshView swipe = Screen.onScreen(activity.getWindow().getDecorView(), DpsSwipeRefreshView.class).get(0);
        // Asserted straight after the drag, so the pull must have started the refresh within
        // dragUp's second of looper time.
        assertTrue("the pull shows the refresh spinner", swipe.isRefreshing());
        spinnerSettles(swipe);
        return swipe;
    }

    @Test
    public void pullToRefreshShowsTheNewerVersionOfHome() throws Exception {
        CollectionActivity activity = Screen.launch();
        waitFor("home's cards", () -> Screen.card(activity, "Welcome") != null);
        // version 2 of home leads with the Lisbon days article in place of the welcome
        String home = new String(Files.readAllBytes(Paths.get("stubs/server/data/entities/view/home.1.json")), "UTF-8");
        // The replace is literal text, so its spacing must match the stub file exactly; otherwise
        // nothing changes and the wait for Lisbon days fails.
        File published = server.publish("view", "home", home.replace("\"name\": \"welcome\"", "\"name\": \"lisbon-days\""));
        try {
            DpsSwipeRefreshView swipe = pullToRefresh(activity);
            waitFor("Lisbon days on home after the refresh", () -> Screen.card(activity, "Lisbon days") != null);
            // Once Lisbon days shows, the Welcome card must be gone.
            assertNull(Screen.card(activity, "Welcome"));
            waitFor("the spinner to go", () -> !swipe.isRefreshing());
        } finally {
            // Deleting in finally restores the server's data even when an assertion above fails.
            published.delete();
        }
    }
}
