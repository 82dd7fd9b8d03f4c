/*
 * Builds the settings activity and polls the texts drawn under its window until the privacy policy
 * entry appears, so the screen's preference list is known to have loaded. It then takes the
 * application-wide SettingsService from the app's object graph and checks values read by key as
 * strings, longs, integers and booleans. Lookups whose key or requested type do not match a stored
 * value are expected to give null rather than throw.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.library.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen and the app settings it and the rest of the app read from raw/application_settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    @Test
    public void settingsScreenShowsItsPreferencesAndTheAppSettingsAreTyped() throws Exception {
        // setup() runs the activity through create, start and resume, so its views exist before
        // the first poll.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        List<String> shown = new ArrayList<>();
        waitFor("the preferences", () -> {
            // The list is emptied on every poll so it holds only the latest snapshot of texts,
            // which the assertion below also prints as its message.
            shown.clear();
            for (TextView text : Screen.onScreen(activity.getWindow().getDecorView(), TextView.class)) {
                shown.add(text.getText().toString());
            }
            return shown.contains("Privacy policy");
        });
        // its toolbar's title is the drawer item's that opens it
        assertTrue(shown.toString(), shown.contains("Settings"));

        // The service comes from the same graph the app uses, so these are the values the rest of
        // the app reads.
        SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
        assertEquals("sample-publication", settings.getProjectId());
        assertEquals(Long.valueOf(786432000L), settings.getLong("CachePurgeThreshold"));
        assertEquals(Integer.valueOf(15), settings.getInteger("MeteringDwell/Phone"));
        assertEquals(Boolean.FALSE, settings.getBoolean("ShowUnpublishedContent"));
        // Both lookups must return null instead of throwing or converting.
        assertNull(settings.getInteger("ProjectId"));
        assertNull(settings.getBoolean("CachePurgeAmount"));
    }
}
