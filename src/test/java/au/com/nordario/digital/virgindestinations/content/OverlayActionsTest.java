/*
 * Opens the city walk article by navto and drives each of its overlays with events or clicks, the
 * way a reader would. The private touch helpers dispatch MotionEvents to the activity at view
 * centres, moving the paused main looper's clock between events so gestures have real timing. Each
 * test then polls with waitFor or asserts on the overlay's state: a page opened, a state or frame
 * changed, a scroll offset moved, or an activity or service started.
 */
package au.com.nordario.digital.virgindestinations.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.content.overlays.AudioOverlayView;
import au.com.nordario.digital.virgindestinations.content.overlays.BackgroundAudioService;
import au.com.nordario.digital.virgindestinations.content.overlays.ButtonOverlayView;
import au.com.nordario.digital.virgindestinations.content.overlays.CustomVideoControls;
import au.com.nordario.digital.virgindestinations.content.overlays.FullscreenVideoActivity;
import au.com.nordario.digital.virgindestinations.content.overlays.ImageSequenceOverlayView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The city walk's overlays, each driven the way a reader's finger drives it (J19-J26). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDecodeIntoBitmap.class)
public class OverlayActionsTest extends ContentTestSupport {

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static float[] centre(View view) {
        int[] at = new int[2];
        // Screen coordinates are used as touch positions, which match window positions when the
        // window sits at the screen's origin.
        view.getLocationOnScreen(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private static void touch(CollectionActivity activity, long down, int action, float x, float y) {
        // The event time is read on each call, after idle has moved the clock; the shared down
        // time ties the events into one gesture.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** One tap on the view's centre; the next tap comes after the given pause. */
    private static void tap(CollectionActivity activity, View view, long pause) {
        float[] c = centre(view);
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, c[0], c[1]);
        // 50 ms keeps the press short of a long press.
        idle(50);
        touch(activity, down, MotionEvent.ACTION_UP, c[0], c[1]);
        // The pause lets later taps fall outside the double-tap window; the tests pass 1000 ms.
        idle(pause);
    }

    /** A slow drag from the view's centre by (dx, dy), slow enough not to fling. */
    private static void drag(CollectionActivity activity, View view, float dx, float dy) {
        float[] c = centre(view);
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, c[0], c[1]);
        // Ten moves 100 ms apart take a second. A 60-pixel drag moves 6 pixels per step, about 60
        // pixels a second, too slow to fling.
        for (int i = 1; i <= 10; i++) {
            idle(100);
            touch(activity, down, MotionEvent.ACTION_MOVE, c[0] + dx * i / 10, c[1] + dy * i / 10);
        }
        // Holding still for 500 ms before the lift leaves no speed to fling with.
        idle(500);
        touch(activity, down, MotionEvent.ACTION_UP, c[0] + dx, c[1] + dy);
        // A second after the lift lets the view settle before the test reads it.
        idle(1000);
    }

    private static <T> T first(CollectionActivity activity, Class<T> type) throws Exception {
        // The list is found again after the wait; the first match is used.
        waitFor(type.getSimpleName(), () -> !find(activity, type).isEmpty());
        return find(activity, type).get(0);
    }

    /** The scroll view that holds the asset view of the given file. */
    private static ScrollView2D scrollerOf(CollectionActivity activity, String file) throws Exception {
        waitFor(file + " drawn", () -> shown(activity, file) != null);
        View view = shown(activity, file);
        // Climbs the parents until it reaches the nearest ScrollView2D around the asset view.
        while (!(view instanceof ScrollView2D)) {
            view = (View) view.getParent();
        }
        return (ScrollView2D) view;
    }

    private static int shownColour(ImageView view) {
        // Assumes the view holds a BitmapDrawable; the centre pixel stands for the shown image.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** J19: a tap on the button runs its navto://welcome: the welcome article's page shows. */
    @Test
    public void buttonTapOpensWelcome() throws Exception {
        CollectionActivity activity = open("navto://article/city-walk");
        // the reader taps the button shown on the page once the toolbar, which lies over it, has hidden
        View toolbar = activity.findViewById(R.id.toolbarLayout);
        // A translation of minus the toolbar's height means it has slid fully off the top, so the
        // tap will not land on it.
        waitFor("the button drawn, the toolbar hidden", () -> shownButton(activity) != null && toolbar.getTranslationY() == -toolbar.getHeight());
        // Before the tap no shown web view may hold the welcome page, so the later wait proves the
        // tap opened it.
        assertFalse(showsPage(activity, "<title>Welcome</title>"));
        tap(activity, shownButton(activity), 1000);
        waitFor("the welcome article", () -> showsPage(activity, "<title>Welcome</title>"));
    }

    /** The button overlay shown on screen with its picture, or null. */
    private static ButtonOverlayView shownButton(CollectionActivity activity) {
        for (ButtonOverlayView button : find(activity, ButtonOverlayView.class)) {
            // Skips overlays that are hidden or have no picture yet.
            if (button.isShown() && button.getDrawable() != null) {
                return button;
            }
        }
        return null;
    }

    /** Whether a web view shows a page whose file holds the given text. */
    private static boolean showsPage(CollectionActivity activity, String text) throws Exception {
        for (WebView web : find(activity, WebView.class)) {
            String url = shadowOf(web).getLastLoadedUrl();
            // Only file: URLs are read back, by turning the URL's path into a file; the page
            // counts only if its web view is shown.
            if (url != null && url.startsWith("file:")) {
                File file = new File(android.net.Uri.parse(url).getPath());
                if (file.isFile() && new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(text) && web.isShown()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** J20: a tap on the slideshow runs its nextState: the second state, state2.png, shows. */
    @Test
    public void slideshowTapShowsNextState() throws Exception {
        CollectionActivity activity = open("navto://article/city-walk");
        waitFor("first state drawn", () -> shown(activity, "state1.png") != null);
        View gallery = shown(activity, "state1.png");
        // state2 may not be decoded yet or may be hidden; either way it must not show.
        assertTrue(shown(activity, "state2.png") == null || !shown(activity, "state2.png").isShown());
        tap(activity, gallery, 1000);
        waitFor("second state drawn", () -> shown(activity, "state2.png") != null && shown(activity, "state2.png").isShown());
    }

    /** J21: dragging the scrollable frame up scrolls its long image. */
    @Test
    public void scrollableFrameScrolls() throws Exception {
        CollectionActivity activity = open("navto://article/city-walk");
        ScrollView2D frame = scrollerOf(activity, "scroll.png");
        // Dragging up by 60 pixels moves the content up, so scrollY grows.
        drag(activity, frame, 0, -60);
        // Over 20 allows for the part of the drag spent before scrolling begins.
        assertTrue("scrolled by " + frame.getScrollY(), frame.getScrollY() > 20);
        // the 150-high frame now shows rows 20.. 220 or so of its 400-high image: chunks 0 and 1 of 150
        assertEquals(0, frame.getChunkIndex(ScrollView2D.ViewportRegion.TOP));
        assertEquals(1, frame.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM));
    }

    /** J22: after a tap shows the image pan, dragging it left pans its picture. */
    @Test
    public void imagePanPans() throws Exception {
        CollectionActivity activity = open("navto://article/city-walk");
        ScrollView2D pan = scrollerOf(activity, "pan.png");
        // Recorded before the tap that brings the pan into use.
        int before = pan.getScrollX();
        tap(activity, pan, 1000);
        drag(activity, pan, -40, 0);
        // A leftward drag must raise scrollX.
        assertTrue("panned from " + before + " to " + pan.getScrollX(), pan.getScrollX() > before);
    }

    /** J23: a swipe across the image sequence steps from frame1.png (0x3c3c3c) to another frame. */
    @Test
    public void imageSequenceSwipeStepsFrame() throws Exception {
        CollectionActivity activity = open("navto://article/city-walk");
        ImageSequenceOverlayView spin = first(activity, ImageSequenceOverlayView.class);
        waitFor("first frame", () -> spin.getDrawable() != null);
        // The first frame's colour is checked with full alpha before the swipe.
        assertEquals(0xff3c3c3c, shownColour(spin));
        // A slow 60-pixel drag to the right across the sequence.
        drag(activity, spin, 60, 0);
        // the frame the swipe steps to shows once it is rendered
        waitFor("another frame", () -> shownColour(spin) != 0xff3c3c3c);
    }

    /** J24: the video's fullscreen control starts FullscreenVideoActivity. */
    @Test
    public void videoGoesFullscreen() throws Exception {
        CollectionActivity activity = open("navto://article/city-walk#last");
        CustomVideoControls controls = first(activity, CustomVideoControls.class);
        // The click goes straight to the fullscreen control, without touch events.
        controls.findViewById(R.id.fullscreen).performClick();
        // Half a second lets any posted work that starts the activity run.
        idle(500);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), started.getComponent().getClassName());
    }

    /** J25: a tap plays the audio in the background service, with its notification; its stop button stops the service. */
    @Test
    public void audioPlaysInBackgroundServiceUntilStopped() throws Exception {
        CollectionActivity activity = open("navto://article/city-walk");
        AudioOverlayView audio = first(activity, AudioOverlayView.class);
        waitFor("audio shown", () -> audio.isShown());
        tap(activity, audio, 1000);
        // Robolectric only records the start, so the test builds and runs the service itself from
        // that intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(BackgroundAudioService.class.getName(), started.getComponent().getClassName());
        // Created, then started with the recorded intent as start id 1.
        ServiceController<BackgroundAudioService> service = Robolectric.buildService(BackgroundAudioService.class, started).create().startCommand(0, 1);
        // The service must have gone foreground with a notification.
        assertNotNull("no notification", shadowOf(service.get()).getLastForegroundNotification());
        // withIntent swaps in the stop action for the second start, id 2.
        service.withIntent(new Intent("STOP_BACKGROUND_AUDIO")).startCommand(0, 2);
        // The service must have stopped itself in answer to the stop action.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** J26: the web overlay loads its page, web/overlay.html, on its own. */
    @Test
    public void webOverlayLoadsItsPage() throws Exception {
        CollectionActivity activity = open("navto://article/city-walk#last");
        // Any web view whose last loaded URL ends with the overlay's path counts; no tap is
        // needed.
        waitFor("page loaded", () -> {
            for (WebView web : find(activity, WebView.class)) {
                String url = shadowOf(web).getLastLoadedUrl();
                if (url != null && url.endsWith("/web/overlay.html")) {
                    return true;
                }
            }
            return false;
        });
    }
}
