/*
 * Launches home, opens the Europe collection, and checks that choosing the toolbar's up item
 * starts a CollectionActivity that shows the top level once launched. startAtHome launches and
 * waits for home's Welcome card. drawerItem opens the drawer without animation and returns the
 * visible text item whose text matches exactly.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Up from a nested collection to the top level, and the helpers the drawer's tests share. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestSupport {

    static CollectionActivity startAtHome() throws Exception {
        CollectionActivity activity = Screen.launch();
        waitFor("home's cards", () -> Screen.card(activity, "Welcome") != null);
        return activity;
    }

    @Test
    public void upGoesToTheTopLevel() throws Exception {
        CollectionActivity activity = startAtHome();
        Screen.card(activity, "Europe").performClick();
        waitFor("europe's cards", () -> Screen.card(activity, "Lisbon days") != null);
        // android.R.id.home is the menu id the platform gives the up button; clickMenuItem
        // simulates choosing it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric doesn't launch the started activity, so it is built from the intent here.
        CollectionActivity top = Screen.launch(started);
        waitFor("the top level's cards", () -> Screen.card(top, "Welcome") != null);
    }

    static TextView drawerItem(CollectionActivity activity, String text) throws Exception {
        DrawerLayout drawer = Screen.onScreen(activity.getWindow().getDecorView(), DrawerLayout.class).get(0);
        // The false argument skips the animation; the wait still polls in case the open state is
        // set later.
        drawer.openDrawer(GravityCompat.START, false);
        waitFor("the drawer", () -> drawer.isDrawerOpen(GravityCompat.START));
        // Only shown text views are searched, and the first whose text equals the argument is
        // returned.
        for (TextView item : Screen.onScreen(drawer.findViewById(R.id.drawerList), TextView.class)) {
            if (text.contentEquals(item.getText())) {
                return item;
            }
        }
        // Reached only when no visible item matched; the calling test fails with the text named.
        throw new AssertionError("no drawer item " + text);
    }
}
