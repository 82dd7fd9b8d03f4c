package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import au.com.nordario.digital.virgindestinations.AppTestSupport;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J03: home's 33 elements come in pages of four (service.json: pageSize 4). At start the app asks for the pages that
 * fill four screens below the one shown, pages 0 to 6; page 7 only once the reader drags down.
 */
@RunWith(RobolectricTestRunner.class)
public class PagingTest extends AppTestSupport {

    /** A finger put down at (x, y), moved up by dy in steps, and lifted: the page scrolls down. */
    static void dragUp(CollectionActivity activity, float x, float y, float dy) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y - dy * i / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Whether the stand-in has received the request for that page of home's elements. */
    static boolean requested(int page) {
        return server.requests().stream().anyMatch(r -> r.matches(".*/view/home/elements;version=\\d+\\?page=" + page));
    }

    @Test
    public void draggingHomeDownAsksForItsNextPageAndShowsItsCards() throws Exception {
        CollectionActivity activity = Screen.launch();
        waitFor("home's cards", () -> Screen.card(activity, "Welcome") != null);
        assertEquals(Arrays.asList("Welcome", "City walk", "Europe", "Visit the sample site"), Screen.cardTitles(activity));
        waitFor("home's pages 0 to 6", () -> requested(6));
        assertFalse(requested(7));
        dragUp(activity, 160, 380, 250);
        waitFor("the request for page 7 after the drag", () -> requested(7));
        // page 7: elements 28 to 31, the stories 22 to 25
        waitFor("page 7's cards", () -> {
            dragUp(activity, 160, 380, 250);
            return Screen.card(activity, "Story 22") != null;
        });
    }
}
