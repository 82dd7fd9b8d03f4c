/*
 * Builds the projects screen once per activity: a toolbar with a drawer toggle, a profile entry in
 * the drawer, and a PreflightProjectsFragment in the container. Each time the screen comes to the
 * front, onResume asks the auth SDK for the current profile. It shows the display name in the
 * drawer, or clears the stored accounts and goes to login when there is no profile. The model is
 * injected in the constructor, so it is set before any lifecycle callback.
 */
package au.com.nordario.digital.virgindestinations.preflightview;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.utils.DpsActivity;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import javax.inject.Inject;

/**
 * Main preflight screen: the projects grid, with a drawer leading to the profile. Without a
 * signed-in user (for example after signing out in the profile) it goes back to login.
 */
public class PreflightDrawerActivity extends DpsActivity {

    @Inject PreflightModel _preflightModel;

    private DrawerLayout _drawerLayout;
    private TextView _profileNameTextView;

    public PreflightDrawerActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preflight_drawer_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.preflight_toolbar);
        toolbar.setTitle(R.string.preflightProjectsTitle);

        _drawerLayout = (DrawerLayout) findViewById(R.id.preflight_drawer_layout);
        // The toggle puts the drawer icon on the toolbar and, as a drawer listener, keeps the icon
        // in step with the drawer. syncState sets the icon to match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, _drawerLayout, toolbar,
                R.string.preflightDrawerOpen, R.string.preflightDrawerClose);
        _drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        _profileNameTextView = (TextView) findViewById(R.id.preflight_drawer_name);
        findViewById(R.id.preflight_drawer_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer is closed before leaving, so it is not still open when the user comes
                // back.
                _drawerLayout.closeDrawers();
                PreflightNavigator.goToProfileActivity(PreflightDrawerActivity.this);
            }
        });

        // On re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.preflight_fragment_container, new PreflightProjectsFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();
        if (profile == null) {
            // The next user must not see the previous user's accounts.
            _preflightModel.clearAccounts();
            PreflightNavigator.goToLoginActivity(this);
        } else {
            // _profileNameTextView is set in onCreate, which always runs before onResume.
            _profileNameTextView.setText(profile.getDisplayName());
        }
    }
}
