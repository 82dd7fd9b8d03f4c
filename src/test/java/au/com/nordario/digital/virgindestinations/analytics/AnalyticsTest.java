/*
 * Checks what the settings screen and the collection report through the com.adobe.mobile classes.
 * The analytics switch must set the privacy status to opt-out, and the privacy link must open the
 * policy page on the server. Showing home and tapping a card must be recorded as tracked calls.
 * Helpers find views by text, click them and idle the main looper, and open settings from the
 * drawer.
 */
package au.com.nordario.digital.virgindestinations.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.browseview.view.CardView;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.library.settings.SettingsActivity;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends AppTestSupport {

    /**
     * Returns the first TextView in pre-order whose characters match exactly, or null;
     * contentEquals compares characters only, so styled text still matches.
     */
    static View withText(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    static void click(View view) {
        view.performClick();
        // Runs the main-thread work the click posted before the caller checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app, opens the settings from the drawer and returns the settings screen's fragment. */
    static SettingsActivity openSettings() throws Exception {
        CollectionActivity app = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        String label = app.getString(R.string.action_menu_settings);
        // The drawer's items appear only after the app's start-up work, hence the wait before the
        // click.
        waitFor("settings item", () -> withText(app.findViewById(R.id.collection_drawer_root_view), label) != null);
        click(withText(app.findViewById(R.id.collection_drawer_root_view), label));
        // Robolectric records the started activity instead of launching it, so the settings
        // activity is built here from that same intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    /** Clicks a preference of the settings screen as a tap on its row does. */
    static void clickPreference(SettingsActivity settings, int key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        Object preference = fragment.findPreference(settings.getString(key));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matched by identity: the adapter's item must be the very preference object the
            // fragment returns.
            if (list.getAdapter().getItem(i) == preference) {
                // Goes through the list's item click, the same path a tap on the row takes, so the
                // preference's own click handling runs.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + settings.getString(key));
    }

    @Test
    public void analyticsSwitchOptsOut() throws Exception {
        SettingsActivity settings = openSettings();
        // The privacy status is static library state, and restoring it in finally keeps the
        // opt-out from reaching later tests.
        MobilePrivacyStatus before = Config.getPrivacyStatus();
        try {
            clickPreference(settings, R.string.pref_key_analytics_enabled);
            waitFor("opt-out", () -> Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
        } finally {
            Config.setPrivacyStatus(before);
        }
    }

    @Test
    public void privacyLinkOpensPolicy() throws Exception {
        SettingsActivity settings = openSettings();
        clickPreference(settings, R.string.pref_key_privacy_policy);
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The policy link is expected under the server's base URL, on the port that startServer
        // read.
        assertEquals(Uri.parse(server.url() + "/privacy.html"), view.getData());
    }

    @Test
    public void collectionAndCardTapAreTracked() throws Exception {
        // Cleared first so entries left by earlier tests can't satisfy the waits below.
        Analytics.TRACKED.clear();
        CollectionActivity app = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        waitFor("cards", () -> !views(app.getWindow().getDecorView(), CardView.class).isEmpty());
        waitFor("collection shown tracked", () -> Analytics.TRACKED.contains("trackState:home"));
        // Checked before the tap, so an ArticleClick found afterwards can only come from the tap.
        assertFalse(Analytics.TRACKED.contains("trackAction:ArticleClick"));
        click(views(app.getWindow().getDecorView(), CardView.class).get(0));
        waitFor("card tap tracked", () -> Analytics.TRACKED.contains("trackAction:ArticleClick"));
    }
}
