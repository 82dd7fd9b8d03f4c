/*
 * Sets the device name once in onCreate and refreshes the account line on every onResume, so the
 * line follows sign-in changes made while the screen was hidden. The disable button sends
 * ProofingService an explicit intent with the action "dps.action.DISABLE_PROOFING" and closes this
 * screen without waiting for the service.
 */
package au.com.nordario.digital.virgindestinations.proofing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.DpsActivity;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

/**
 * Opened from the proofing notification: shows what the proofing service advertises (the device
 * name and the signed-in account) and lets the user turn proofing off.
 */
public class ProofingActivity extends DpsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proofing_activity);

        // The same name ProofingService answers to "getDeviceName".
        String deviceName = MainApplication.getApplication().getApplicationGraph().get(DeviceUtils.class).getDeviceReadableName();
        ((TextView) findViewById(R.id.proofing_device_name)).setText(getString(R.string.proofingDeviceName, deviceName));

        findViewById(R.id.proofing_disable_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProofingActivity.this, ProofingService.class);
                intent.setAction("dps.action.DISABLE_PROOFING");
                // An explicit component sends the intent to ProofingService and starts the service
                // if it is not already running.
                startService(intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The account the service answers to "getAccount"; hidden while nobody is signed in.
        AdobeAuthUserProfile profile = AdobeUXAuthManager.getSharedAuthManager().getUserProfile();
        TextView accountTextView = (TextView) findViewById(R.id.proofing_account);
        // GONE takes the row out of the layout instead of leaving a blank gap.
        accountTextView.setVisibility(profile == null ? View.GONE : View.VISIBLE);
        if (profile != null) {
            accountTextView.setText(getString(R.string.proofingAccount, profile.getAdobeID()));
        }
    }
}
