/*
 * Plays a finger on the screen for Robolectric: each gesture builds MotionEvents that share one
 * down time, and the main looper's clock moves forward between them so event times advance as on a
 * device. After most gestures the decor view is drawn every 16 ms, because scrolling views only
 * move their animations on when drawn. move is the single gesture primitive; drag, dragAndHold,
 * tap and tapOn build on it or on its pattern, then call frames.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/**
 * A finger on the screen: touches go to the activity as the platform hands them over, with the clock moving between
 * them, and the window is drawn each frame afterwards (Robolectric has no display that draws it, and scrolling views
 * move their animations on when they are drawn).
 */
public final class Touch {

    /**
     * Only static helpers, so no instances.
     */
    private Touch() {
    }

    /** Puts a finger down at (x, y), moves it by dx in ten steps of 10 ms, and lifts it. */
    public static void drag(Activity activity, float x, float y, float dx) {
        // No hold, so the finger lifts straight after its last 10 ms step and the gesture keeps
        // the speed of its moves.
        move(activity, x, y, dx, 0, 0);
        // A second of frames (63 draws) lets any scroll or settle the gesture started run on.
        frames(activity, 1000);
    }

    /** Puts a finger down at (x, y), moves it by dy in ten steps of 10 ms, holds it still for 200 ms, and lifts it: no fling. */
    public static void dragAndHold(Activity activity, float x, float y, float dy) {
        // After the 200 ms hold the last movement is long past, so the release carries no speed
        // and the content stays where the finger left it.
        move(activity, x, y, 0, dy, 200);
        frames(activity, 1000);
    }

    /**
     * Puts a finger down at (x, y), moves it by (dx, dy) in ten steps of 10 ms, and lifts it; with a hold, the finger
     * stays still that long (ms) and moves once more on the spot before it lifts.
     */
    public static void move(Activity activity, float x, float y, float dx, float dy, long hold) {
        // The down time is taken once and passed to every event of the gesture, which ties them
        // into one gesture; each event time is read again after the clock has moved.
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // idleFor moves the paused main looper's clock by 10 ms and runs whatever became due,
            // so each move is 10 ms later than the one before.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Step i is placed at i tenths of the way, e.g. dx = -600 puts step 3 at x - 180 and
            // step 10 at x - 600.
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        if (hold > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
            // The extra move at the end point gives the release a recent event time after the
            // hold.
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** A single tap at (x, y), confirmed once the double-tap time has passed. */
    public static void tap(Activity activity, float x, float y) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // 50 ms between down and up keeps the touch a short press, not a long one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The second of frames afterwards runs past the platform's double-tap timeout, so a single
        // tap gets confirmed.
        frames(activity, 1000);
    }

    /** A single tap at the middle of a view on screen. */
    public static void tapOn(Activity activity, View view) {
        int[] at = new int[2];
        // The view's window coordinates are used as the touch position; the tap goes to its
        // centre.
        view.getLocationInWindow(at);
        tap(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** Lets the given time pass, drawing the window every 16 ms as the display would. */
    public static void frames(Activity activity, long millis) {
        View window = activity.getWindow().getDecorView();
        // One bitmap is reused for every frame; createBitmap throws if the window has no size yet,
        // so the window must be laid out first.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Time moves in whole 16 ms steps, rounded up: 100 ms gives 7 draws (112 ms) and 1000 ms
        // gives 63 (1008 ms); 0 draws nothing.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }
}
