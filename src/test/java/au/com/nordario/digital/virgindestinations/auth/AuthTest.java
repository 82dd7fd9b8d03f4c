/*
 * Drives the drawer's native sign-in and sign-out end to end against the server, reading the
 * result from the entitlement preferences the app stores. Helpers launch the collection activity,
 * optionally with a navto link, swipe the drawer and tap an item once it has settled, and fill in
 * the sign-in dialog. The tests build on them to check that a subscription lifts the premium
 * guide's paywall and that empty or wrong credentials leave the reader signed out.
 */
package au.com.nordario.digital.virgindestinations.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.collectionview.DrawerTest;
import au.com.nordario.digital.virgindestinations.collectionview.Touch;
import au.com.nordario.digital.virgindestinations.collectionview.paywall.PaywallView;
import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinTestSupport;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementTest;
import au.com.nordario.digital.virgindestinations.webview.DpsSystemWebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J35, J37: the drawer's sign-in and sign-out, and what the signed-in user's subscription unlocks. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest extends AppTestSupport {

    static SharedPreferences prefs() {
        // The preferences file name must match the one the app writes, or signedIn() never sees a
        // sign-in.
        return RuntimeEnvironment.application.getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE);
    }

    /** Signed in as AuthenticationModel.isSignedIn() reads it: the device's stored sign-in association. */
    static boolean signedIn() {
        // Both keys must agree: an association is present and no logout is queued.
        return prefs().getString("associatedIntegrator", null) != null && !prefs().getBoolean("logoutQueued", false);
    }

    static CollectionActivity launch(String navTo) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.application, CollectionActivity.class);
        if (navTo != null) {
            intent.setAction("dps.action.NAVTO").setData(Uri.parse(navTo));
        }
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class, intent).setup();
        // The integrators are fetched once per process; leaving the app and coming back fetches them again,
        // as a test after others in the same JVM needs.
        controller.pause().resume();
        return controller.get();
    }

    /** The reader swipes the drawer open and taps the item with the given text once it shows. */
    public static void tapDrawerItem(CollectionActivity activity, int text) throws Exception {
        View list = DrawerTest.swipeDrawerOpen(activity).findViewById(R.id.drawerList);
        // A one-element array, because the lambda below can capture only effectively final locals
        // but must hand the found view back.
        TextView[] item = new TextView[1];
        // the items move down once the drawer lists the top level's elements (Home first) above them
        waitFor("the drawer item " + activity.getString(text) + " below Home", () -> {
            boolean home = false;
            for (TextView shown : views(list, TextView.class)) {
                // Each pass rescans every TextView, and a later shown match replaces an earlier
                // one, so item[0] holds the last match found.
                item[0] = activity.getString(text).contentEquals(shown.getText()) && shown.isShown() ? shown : item[0];
                home |= "Home".contentEquals(shown.getText()) && shown.isShown();
            }
            return item[0] != null && home;
        });
        Touch.tapOn(activity, item[0]);
    }

    /** Taps the drawer's sign-in item, fills in the native sign-in dialog and taps its button; returns the dialog's view. */
    public static View signIn(CollectionActivity activity, String email, String password) throws Exception {
        tapDrawerItem(activity, R.string.action_menu_sign_in);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("AuthDialog");
        assertTrue(dialog instanceof NativeAuthenticationFragment);
        // The dialog's root view is reached through the sign-in button so that both fields can be
        // looked up from it.
        View view = dialog.getDialog().findViewById(R.id.view_sign_in).getRootView();
        ((EditText) view.findViewById(R.id.view_authentication_id)).setText(email);
        ((EditText) view.findViewById(R.id.view_password)).setText(password);
        view.findViewById(R.id.view_sign_in).performClick();
        // Idling lets the dialog react before the caller reads its error text or waits for the
        // sign-in.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void signingInUnlocksTheSubscriptionAndSigningOutLocksIt() throws Exception {
        CollectionActivity home = launch(null);
        signIn(home, "reader@example.com", "secret");
        // Sign-in completes asynchronously, so the test waits for the stored association instead
        // of checking right away.
        waitFor("signed in", () -> signedIn());

        // reader@example.com subscribes to the premium guide: it opens with its page, no paywall
        CollectionActivity guide = launch("navto://article/premium-guide");
        File storage = RuntimeEnvironment.application.getExternalFilesDir(null);
        // Two conditions: a DpsSystemWebView is present in the guide, and the guide's heading is
        // in the downloaded files under the app's external storage.
        waitFor("the premium guide's page", () -> !EntitlementTest.find(guide, DpsSystemWebView.class).isEmpty() && PinTestSupport.onDisk(storage, "<h1>Premium guide</h1>"));
        assertTrue(EntitlementTest.find(guide, PaywallView.class).isEmpty());

        tapDrawerItem(guide, R.string.action_menu_sign_out);
        // Sign-out also completes asynchronously, hence the wait before relaunching.
        waitFor("signed out", () -> !signedIn());
        CollectionActivity again = launch("navto://article/premium-guide");
        waitFor("the premium guide's paywall", () -> !EntitlementTest.find(again, PaywallView.class).isEmpty());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
        CollectionActivity activity = launch(null);
        View dialog = signIn(activity, "reader@example.com", "");
        TextView error = (TextView) dialog.findViewById(R.id.view_auth_error);
        String empty = activity.getString(R.string.authentication_password_empty);
        // Asserted without waiting: the empty-password message is already set once signIn's idle
        // returns, with no server round trip awaited.
        assertEquals(empty, error.getText().toString());

        ((EditText) dialog.findViewById(R.id.view_password)).setText("wrong");
        dialog.findViewById(R.id.view_sign_in).performClick();
        // A wrong password needs the server's answer, so the test waits for any non-empty message
        // other than the empty-field one.
        waitFor("the server's error shown", () -> error.getText().length() > 0 && !empty.contentEquals(error.getText()));
        assertFalse(signedIn());
    }
}
