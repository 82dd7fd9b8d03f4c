package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.R;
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
        TextView europe = NavigationTest.drawerItem(activity, "Europe");
        // the publication's logo leads the drawer, drawn as a display draws it
        ViewGroup list = activity.findViewById(R.id.drawerList);
        waitFor("the logo first in the drawer", () -> {
            Touch.frames(activity, 100);
            return list.getChildAt(0) instanceof ImageView && ((ImageView) list.getChildAt(0)).getDrawable() != null;
        });
        europe.performClick();
        waitFor("europe's cards", () -> Screen.card(activity, "Lisbon days") != null);
    }
}
