package au.com.nordario.digital.virgindestinations.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AuthTest extends AppTestSupport {

    /** The drawer's sign-in item once the drawer has its items (the drawer may be closed). */
    static TextView drawerItem(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = drawerItem(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static TextView drawerItem(CollectionActivity activity, int text) {
        return drawerItem(activity.findViewById(R.id.collection_drawer_root_view), activity.getString(text));
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.application.getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE);
    }

    /** Signed in as AuthenticationModel.isSignedIn() reads it: the device's stored sign-in association. */
    static boolean signedIn() {
        return prefs().getString("associatedIntegrator", null) != null && !prefs().getBoolean("logoutQueued", false);
    }

    static CollectionActivity launch() throws Exception {
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class).setup();
        // The integrators are fetched once per process; leaving the app and coming back fetches them again,
        // as a test after others in the same JVM needs.
        controller.pause().resume();
        CollectionActivity activity = controller.get();
        waitFor("drawer sign-in item", () -> drawerItem(activity, R.string.action_menu_sign_in) != null);
        return activity;
    }

    static void click(View view) {
        view.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the native sign-in from the drawer and submits the credentials; returns the dialog's view. */
    static View signIn(CollectionActivity activity, String email, String password) throws Exception {
        click(drawerItem(activity, R.string.action_menu_sign_in));
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("AuthDialog");
        assertTrue(dialog instanceof NativeAuthenticationFragment);
        View view = dialog.getDialog().findViewById(R.id.view_sign_in).getRootView();
        ((EditText) view.findViewById(R.id.view_authentication_id)).setText(email);
        ((EditText) view.findViewById(R.id.view_password)).setText(password);
        click(view.findViewById(R.id.view_sign_in));
        return view;
    }

    @Test
    public void nativeSignIn() throws Exception {
        CollectionActivity activity = launch();
        signIn(activity, "reader@example.com", "secret");
        waitFor("signed in", () -> signedIn() && drawerItem(activity, R.string.action_menu_sign_out) != null);
    }

    @Test
    public void wrongPasswordRefused() throws Exception {
        CollectionActivity activity = launch();
        View dialog = signIn(activity, "reader@example.com", "wrong");
        TextView error = (TextView) dialog.findViewById(R.id.view_auth_error);
        waitFor("error shown", () -> error.getText().length() > 0);
        assertFalse(signedIn());
    }

    @Test
    public void signOutFromDrawer() throws Exception {
        CollectionActivity activity = launch();
        signIn(activity, "reader@example.com", "secret");
        waitFor("signed in", () -> drawerItem(activity, R.string.action_menu_sign_out) != null);
        click(drawerItem(activity, R.string.action_menu_sign_out));
        waitFor("signed out", () -> !signedIn() && drawerItem(activity, R.string.action_menu_sign_in) != null);
        // the stand-in no longer associates the device with the sign-in
        SharedPreferences prefs = prefs();
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/entitlement/devices/" + prefs.getString("deviceId", null)
                + "/applications/sample-publication/previews").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + prefs.getString("deviceTicket", null));
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            assertTrue(s.useDelimiter("\\A").next().contains("\"associatedDevices\":[]"));
        }
    }
}
