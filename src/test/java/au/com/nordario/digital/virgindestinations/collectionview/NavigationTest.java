package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.library.settings.SettingsActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Moving around the app: back and up, deep links, the drawer, the HUD and swiping between articles. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestSupport {

    static CollectionActivity startAtHome() throws Exception {
        CollectionActivity activity = Screen.launch();
        waitFor("home's cards", () -> Screen.card(activity, "Welcome") != null);
        return activity;
    }

    private static String title(CollectionActivity activity) {
        CharSequence title = activity.getSupportActionBar().getTitle();
        return title == null ? "" : title.toString();
    }

    /** A finger put down at (x, y), moved by dx in steps, and lifted. */
    static void drag(CollectionActivity activity, float x, float y, float dx) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A single tap at (x, y), confirmed once the double-tap time has passed. */
    static void tap(CollectionActivity activity, float x, float y) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static CollectionActivity openWelcome() throws Exception {
        CollectionActivity activity = startAtHome();
        Screen.card(activity, "Welcome").performClick();
        waitFor("the welcome article", () -> title(activity).equals("Welcome"));
        return activity;
    }


    @Test
    public void upGoesToTheTopLevel() throws Exception {
        CollectionActivity activity = startAtHome();
        Screen.card(activity, "Europe").performClick();
        waitFor("europe's cards", () -> Screen.card(activity, "Lisbon days") != null);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), started.getComponent().getClassName());
        CollectionActivity top = Screen.launch(started);
        waitFor("the top level's cards", () -> Screen.card(top, "Welcome") != null);
    }


    static TextView drawerItem(CollectionActivity activity, String text) throws Exception {
        DrawerLayout drawer = Screen.onScreen(activity.getWindow().getDecorView(), DrawerLayout.class).get(0);
        drawer.openDrawer(GravityCompat.START, false);
        waitFor("the drawer", () -> drawer.isDrawerOpen(GravityCompat.START));
        for (TextView item : Screen.onScreen(drawer, TextView.class)) {
            if (text.contentEquals(item.getText())) {
                return item;
            }
        }
        throw new AssertionError("no drawer item " + text);
    }
}
