/*
 * Taps the drawer's Settings item from home and checks that the next activity started is
 * SettingsActivity; NavigationTest supplies the start and the drawer lookup.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.library.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's settings item opens the settings screen (a class of its own: one launch a JVM, as the app runs one process at a time). */
@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsTest extends AppTestSupport {

    @Test
    public void drawerSettingsItemOpensSettings() throws Exception {
        CollectionActivity activity = NavigationTest.startAtHome();
        NavigationTest.drawerItem(activity, "Settings").performClick();
        // Idling runs the click's posted work, so the start request is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the intent instead of starting the activity, so its component names
        // what the drawer asked for.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }
}
