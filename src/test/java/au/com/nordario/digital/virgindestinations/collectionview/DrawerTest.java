/*
 * Opens home, drags the navigation drawer open with simulated touches, and checks three things:
 * the drawer's first child is an image with a drawable; a tap on empty drawer space neither closes
 * the drawer nor moves the toolbar; and a tap on the "Europe" text item loads Europe's cards
 * without opening an article. swipeDrawerOpen is public and static, so it can be called from
 * outside this class. It finds views through Screen, injects gestures through Touch, and polls
 * conditions with waitFor.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.collectionview.view.ArticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: the drawer's collection item opens that collection (a class of its own: one launch a JVM, as the app runs one process at a time). */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTestSupport {

    /** The reader swipes the drawer in from the screen's left edge, again if a swipe didn't take (the app was busy). */
    public static DrawerLayout swipeDrawerOpen(CollectionActivity activity) throws Exception {
        // Takes the first shown DrawerLayout under the decor view; get(0) throws if none is
        // visible.
        DrawerLayout drawer = Screen.onScreen(activity.getWindow().getDecorView(), DrawerLayout.class).get(0);
        waitFor("the drawer open", () -> {
            if (!drawer.isDrawerVisible(GravityCompat.START)) {
                // The drag is given x 2, mid-height y and the drawer panel's width plus 10. It is
                // sent only while no part of the drawer is visible, so a retry doesn't drag a
                // half-open drawer again.
                Touch.drag(activity, 2, drawer.getHeight() / 2f, drawer.findViewById(R.id.drawer).getWidth() + 10);
            }
            // Runs frames between the swipe and the check so the drawer's slide can progress.
            Touch.frames(activity, 100);
            // Being open is not enough: the panel's left edge must also be at 0, so it has fully
            // slid in.
            return drawer.isDrawerOpen(GravityCompat.START) && drawer.findViewById(R.id.drawer).getLeft() == 0;
        });
        return drawer;
    }

    @Test
    public void drawerCollectionItemOpensTheCollection() throws Exception {
        CollectionActivity activity = NavigationTest.startAtHome();
        DrawerLayout drawer = swipeDrawerOpen(activity);
        // the publication's logo leads the drawer, drawn as a display draws it
        ViewGroup list = activity.findViewById(R.id.drawerList);
        // Polled, with frames run on each try, because the logo's drawable may be set after the
        // list first shows.
        waitFor("the logo first in the drawer", () -> {
            Touch.frames(activity, 100);
            return list.getChildAt(0) instanceof ImageView && ((ImageView) list.getChildAt(0)).getDrawable() != null;
        });
        View toolbar = activity.findViewById(R.id.toolbarLayout);
        // The toolbar's current translation is kept so later asserts can show that no tap moved
        // it.
        float hud = toolbar.getTranslationY();
        // a tap on the drawer below its items does nothing: the cards under the drawer and the toolbar don't get it
        int[] listAt = new int[2];
        list.getLocationInWindow(listAt);
        // getLocationInWindow gives the list's top in window coordinates, so this taps at x 150,
        // 10 pixels above the list's bottom edge.
        Touch.tap(activity, 150, listAt[1] + list.getHeight() - 10);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(hud, toolbar.getTranslationY(), 0f);

        // Keeps the last visible TextView whose text equals "Europe". If none matches, europe
        // stays null and tapOn receives null.
        TextView europe = null;
        for (TextView item : Screen.onScreen(list, TextView.class)) {
            europe = "Europe".contentEquals(item.getText()) ? item : europe;
        }
        Touch.tapOn(activity, europe);
        waitFor("europe's cards", () -> Screen.card(activity, "Lisbon days") != null);
        // the card under the item stayed closed
        assertTrue(Screen.onScreen(activity.getWindow().getDecorView(), ArticleView.class).isEmpty());
        assertEquals(hud, toolbar.getTranslationY(), 0f);
    }
}
