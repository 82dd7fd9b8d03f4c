package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

/** A browse page with more elements than the server sends in one page (service.json: pageSize 4; home has 7). */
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

    @Test
    public void scrollingHomeDownShowsTheCardsOfItsSecondPage() throws Exception {
        CollectionActivity activity = Screen.launch();
        waitFor("home's cards", () -> Screen.card(activity, "Welcome") != null);
        assertEquals(Arrays.asList("Welcome", "City walk", "Europe", "Visit the sample site"), Screen.cardTitles(activity));
        waitFor("the second page's cards after a drag up", () -> {
            dragUp(activity, 160, 380, 250);
            return Screen.card(activity, "Travel notes") != null;
        });
        assertTrue(Screen.cardTitles(activity).containsAll(Arrays.asList("Premium guide", "Travel notes")));
    }
}
