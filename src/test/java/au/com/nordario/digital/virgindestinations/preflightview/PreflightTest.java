/*
 * Drives the preflight screens with a profile set in AdobeAuthManager. The login screen should
 * move straight on to the drawer. The drawer should list the producer's publication, store its id
 * when it is picked, and open the collection with the loaded publication record. rowWithText and
 * textIn search the window's view tree for the recycler-view row holding a given title. signOut
 * clears the profile after each test so sign-in does not carry over to the next.
 */
package au.com.nordario.digital.virgindestinations.preflightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Preflight screens, started directly (the build's isPreflight() is false), with a producer signed in to the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PreflightTest extends AppTestSupport {

    @After
    public void signOut() {
        AdobeAuthManager.setUserProfile(null, null);
    }

    /** The row of the recycler view whose text shows the given title, or null. */
    static View rowWithText(View view, String text) {
        // A RecyclerView's direct children are the candidate rows, and only rows currently laid
        // out are seen. A recycler view with no match returns null, so the search goes on through
        // its siblings.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (textIn(list.getChildAt(i), text)) {
                    return list.getChildAt(i);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = rowWithText(((ViewGroup) view).getChildAt(i), text);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    static boolean textIn(View view, String text) {
        if (view instanceof TextView) {
            // contentEquals compares against any CharSequence, so styled text matches by its
            // characters alone.
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (textIn(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void drawerListsTheProducersPublicationAndPickingItStoresIt() throws Exception {
        AdobeAuthManager.setUserProfile(new AdobeAuthUserProfile("producer-1", "Pat Producer"), "producer-token");
        final PreflightDrawerActivity activity = Robolectric.buildActivity(PreflightDrawerActivity.class).setup().get();

        // The row appears only once the publication list has loaded, so the test waits before
        // clicking. The row is looked up again because the wait does not keep it.
        waitFor("the publication row", () -> rowWithText(activity.getWindow().getDecorView(), "Sample Publication") != null);
        rowWithText(activity.getWindow().getDecorView(), "Sample Publication").performClick();

        // The picked publication's id is stored under PreflightPublication in the default shared
        // preferences.
        assertEquals("sample-publication", PreferenceManager.getDefaultSharedPreferences(MainApplication.getApplication()).getString("PreflightPublication", null));
        // The shadow records the intent the click started without running that activity, so its
        // target can be checked.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(CollectionActivity.class.getName(), next.getComponent().getClassName());
        // the picked publication's record, loaded from its producer href, is the one the collection opens
        waitFor("the publication record", () -> !MainApplication.getPublication().getCurrent().isShell()
                && MainApplication.getPublication().getCurrent().getLogoHref() != null);
    }

    @Test
    public void loginMovesOnToTheDrawerWhenSignedIn() {
        AdobeAuthManager.setUserProfile(new AdobeAuthUserProfile("producer-1", "Pat Producer"), "producer-token");
        PreflightLoginActivity activity = Robolectric.buildActivity(PreflightLoginActivity.class).setup().get();

        // With a profile already set, setup alone makes the login screen start the drawer and
        // finish itself; no click is needed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PreflightDrawerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
