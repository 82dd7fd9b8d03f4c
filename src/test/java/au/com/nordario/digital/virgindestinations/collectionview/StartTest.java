/*
 * Launches home with native rendering and polls, drawing frames each time, until the card titles
 * equal four expected titles in order and the Europe card draws Europe's picture colour. One
 * decode on the main thread before the test sets up native graphics there.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import android.graphics.BitmapFactory;

import au.com.nordario.digital.virgindestinations.AppTestSupport;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J01, J02: the launch shows home's cards, each with its title inside it, and their pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestSupport {

    /** Europe's thumbnail, as the stand-in serves it: one green. */
    static final int EUROPE_PICTURE = 0xff288c3c;

    @Before
    public void decodeOnMainThread() {
        // under native graphics a first decode on a background thread has aborted the JVM (JniConstants: java/nio/LongBuffer)
        BitmapFactory.decodeFile("stubs/server/data/images/thumb-europe.png");
    }

    @Test
    public void launchShowsHomesCardsWithTheirTitlesAndPictures() throws Exception {
        CollectionActivity activity = Screen.launch();
        // the pictures load once the window is drawn, as a display draws it
        waitFor("home's cards with their titles, and Europe's picture", () -> {
            // 100 ms of frames per poll lets the drawing start and finish picture loads.
            Touch.frames(activity, 100);
            // List.equals also compares order, so a missing, extra or reordered card keeps the
            // wait going until it gives up.
            return Screen.cardTitles(activity).equals(Arrays.asList("Welcome", "City walk", "Europe", "Visit the sample site"))
                    && Screen.draws(Screen.card(activity, "Europe"), EUROPE_PICTURE);
        });
    }
}
