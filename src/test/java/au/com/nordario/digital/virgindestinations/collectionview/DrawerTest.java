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

/** The drawer's collection item opens that collection (a class of its own: one launch a JVM, as the app runs one process at a time). */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTestSupport {

    @Test
    public void drawerCollectionItemOpensTheCollection() throws Exception {
        CollectionActivity activity = NavigationTest.startAtHome();
        NavigationTest.drawerItem(activity, "Europe").performClick();
        waitFor("europe's cards", () -> Screen.card(activity, "Lisbon days") != null);
    }
}
