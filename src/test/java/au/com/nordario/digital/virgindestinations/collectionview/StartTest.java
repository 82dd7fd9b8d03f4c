package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.browseview.view.CardView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    static void cards(View view, List<CardView> out) {
        if (view instanceof CardView) {
            out.add((CardView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cards(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility()
            + (v instanceof ViewGroup ? " children=" + ((ViewGroup) v).getChildCount() : "") + (v instanceof android.support.v7.widget.RecyclerView ? " adapter=" + ((android.support.v7.widget.RecyclerView) v).getAdapter() : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    @Test
    public void launchShowsTopLevelCards() throws Exception {
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class).setup();
        final CollectionActivity activity = controller.get();
        try { waitFor("cards", () -> {
            List<CardView> found = new ArrayList<>();
            cards(activity.getWindow().getDecorView(), found);
            return !found.isEmpty();
        }); } finally { dump(activity.getWindow().getDecorView(), ""); }
        List<CardView> found = new ArrayList<>();
        cards(activity.getWindow().getDecorView(), found);
        assertTrue(found.size() > 0);
    }
}
