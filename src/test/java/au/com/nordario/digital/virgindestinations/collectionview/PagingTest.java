/*
 * Launches home and checks which cards show and that only page 0 of its elements has been
 * requested. It then drags the page up until a request for page 1 is recorded and a "Story 26"
 * card appears. dragUp and requested are package-level, and RefreshTest and RestrictedTest call
 * dragUp as well.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import au.com.nordario.digital.virgindestinations.AppTestSupport;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J03: home's 33 elements come in pages of 30 (service.json: pageSize 30). The first page fills the screen and the four
 * screens below it, so the app asks for page 1 (the stories 24 to 26) only once the reader drags down.
 */
@RunWith(RobolectricTestRunner.class)
public class PagingTest extends AppTestSupport {

    /** A finger put down at (x, y), moved up by dy in steps, and lifted: the page scrolls down. */
    static void dragUp(CollectionActivity activity, float x, float y, float dy) {
        // The vertical move is -dy, so a positive dy moves the finger up and scrolls the content
        // down. A negative dy, as RefreshTest passes, moves it down into a pull.
        Touch.move(activity, x, y, 0, -dy, 0);
        // One second of looper time lets the gesture's scrolling and any work it posts run before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Whether the stand-in has received the request for that page of home's elements. */
    static boolean requested(int page) {
        // String.matches needs the whole request to fit, with any version number. The page number
        // ends the pattern, so for page 1 a request for page 10 doesn't match.
        return server.requests().stream().anyMatch(r -> r.matches(".*/view/home/elements;version=\\d+\\?page=" + page));
    }

    @Test
    public void draggingHomeDownAsksForItsNextPageAndShowsItsCards() throws Exception {
        CollectionActivity activity = Screen.launch();
        waitFor("home's cards", () -> Screen.card(activity, "Welcome") != null);
        assertEquals(Arrays.asList("Welcome", "City walk", "Europe", "Visit the sample site"), Screen.cardTitles(activity));
        // Page 0 is requested at launch; page 1 is not asked for until the drag.
        assertTrue(requested(0));
        assertFalse(requested(1));
        dragUp(activity, 160, 380, 250);
        waitFor("the request for page 1 after the drag", () -> requested(1));
        // Drags again on each poll, since one drag may not bring Story 26 on screen.
        waitFor("page 1's cards", () -> {
            dragUp(activity, 160, 380, 250);
            return Screen.card(activity, "Story 26") != null;
        });
    }
}
