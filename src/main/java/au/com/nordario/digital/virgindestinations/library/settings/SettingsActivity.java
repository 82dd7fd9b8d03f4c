/*
 * Shows the settings screen with an up arrow, putting a new SettingsFragment into the activity's
 * content view only on first creation; after a recreation the fragment manager restores the
 * fragment it already had, so none is added twice.
 */
package au.com.nordario.digital.virgindestinations.library.settings;

import android.os.Bundle;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.utils.DpsActivity;

/**
 * The settings screen: hosts SettingsFragment, opened from the drawer's settings item.
 */
public class SettingsActivity extends DpsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so this activity's injected fields are already set
        // when the base class's onCreate runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this activity and returns to whatever started it, instead of launching a
        // parent screen; returning true marks the navigation as handled.
        finish();
        return true;
    }
}
