/*
 * goOnIfSignedIn is the one check used by both the button and onResume. It reads the shared auth
 * manager's profile and, only when one exists, goes to the drawer and returns true. The button
 * adds a short toast while nobody is signed in yet.
 */
package au.com.nordario.digital.virgindestinations.preflightview;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.utils.DpsActivity;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

/**
 * Sign-in screen of the preflight mode. It goes on to the projects drawer as soon as the sign-in
 * SDK holds a user profile; the SDK does the signing in, this screen only waits on it.
 */
public class PreflightLoginActivity extends DpsActivity {

    /**
     * Injection runs at construction, before any lifecycle callback.
     */
    public PreflightLoginActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preflight_login_activity);

        findViewById(R.id.preflight_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When a profile exists, navigation has already started and no toast is shown.
                if (!goOnIfSignedIn()) {
                    Toast.makeText(PreflightLoginActivity.this, R.string.preflightSignInWaiting, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A sign-in completed while this screen was in the background is picked up here.
        goOnIfSignedIn();
    }

    private boolean goOnIfSignedIn() {
        if (AdobeUXAuthManager.getSharedAuthManager().getUserProfile() == null) {
            return false;
        }
        PreflightNavigator.goToDrawerActivity(this);
        return true;
    }
}
