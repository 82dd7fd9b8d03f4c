/*
 * Shows the signed-in user's profile screen and offers sign-out. onCreate inflates the layout,
 * wires the back navigation and the sign-out button, fills in the display name and prepares a
 * logout observer. onResume and onPause register and unregister that observer. logOut shows a
 * confirmation dialog whose positive button logs out and unpins all collections, and a successful
 * logout reaches the observer, which finishes the activity.
 */
package au.com.nordario.digital.virgindestinations.preflightview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.DpsActivity;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.IAdobeAuthLogoutObserver;

import javax.inject.Inject;

public class PreflightProfileActivity extends DpsActivity {

	/**
	 * Set by the graph injection in the constructor; _pinManager is used when the user confirms
	 * sign-out.
	 */
	@Inject DeviceUtils _deviceUtils;
	@Inject PinManager _pinManager;
	
	private Toolbar _toolbar;
	private TextView _titleTextView;
	private ImageView _profileAccountImageView;
	private TextView _profileNameTextView;
	private TextView _roleNameTextView;
	private TextView _companyNameTextView;
	private TextView _addressTextView;
	private View _signOutTextView;

	/**
	 * Built on the first sign-out tap and reused afterwards.
	 */
	private AlertDialog _logoutDialog;
	
	/**
	 * Finishes this activity when logout succeeds and only logs errors; it is created in onCreate
	 * and registered only while the activity is resumed.
	 */
	IAdobeAuthLogoutObserver _logoutClient = null;
	
	public PreflightProfileActivity() {
	    // Injection runs in the constructor, so the injected fields are set before onCreate.
	    MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preflight_profile_activity);
		
		_toolbar = (Toolbar)findViewById(R.id.profile_toolbar);
		_titleTextView = (TextView)findViewById(R.id.title);
		_titleTextView.setText(R.string.preflightMyProfileActivityTitle);
		
		_toolbar.setNavigationIcon(R.drawable.preflight_icon_back_button);
		_toolbar.setNavigationContentDescription(R.string.preflightAccessibilityHamburgerButton);
		_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The back arrow behaves like the system back button.
				PreflightProfileActivity.this.onBackPressed();
			}
		});
		
		_profileAccountImageView = (ImageView)findViewById(R.id.profileAccountImage);
		_profileNameTextView = (TextView)findViewById(R.id.profileName);
		_roleNameTextView = (TextView)findViewById(R.id.roleName);
		_companyNameTextView = (TextView)findViewById(R.id.companyName);
		_addressTextView = (TextView)findViewById(R.id.companyAddress);
		
		_signOutTextView = findViewById(R.id.signOutTextView);
		
		_signOutTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				logOut();
			}
		});
		
		// Only the display name is shown; the role, company and address views are hidden.
		AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();
		_profileNameTextView.setText(profile.getDisplayName());
		_roleNameTextView.setVisibility(View.GONE);
		_companyNameTextView.setVisibility(View.GONE);
		_addressTextView.setVisibility(View.GONE);
		
		updateProfilePicture();
		
		_logoutClient = new IAdobeAuthLogoutObserver() {
            @Override
            public void onSuccess() {
                PreflightProfileActivity.this.finish();
            }

            @Override
            public void onError(AdobeAuthException authError) {
            	DpsLog.e(DpsLogCategory.PREFLIGHT, "Error in Logout: %s", authError);
            }
        };
	}

	private void updateProfilePicture() {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means logout callbacks reach this screen
		// only while it is in the foreground.
		AdobeAuthManager.sharedAuthManager().registerLogoutClient(_logoutClient);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AdobeAuthManager.sharedAuthManager().unregisterLogoutClient(_logoutClient);

	}
	
	private void logOut() {
		DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign out pressed");
		// The dialog is built once per activity instance and kept, so repeated taps reuse the same
		// dialog.
		if (_logoutDialog == null) {
	        _logoutDialog = new AlertDialog.Builder(this).setTitle(R.string.preflightSignoutLabel)
	  				   .setMessage(R.string.preflightSignOutPopupText)
	  				   .setNegativeButton(R.string.preflightSignoutCancel, null)
	  				   .setPositiveButton(R.string.preflightSignoutDeleteAll, new DialogInterface.OnClickListener() {
	  					   @Override
	  					   public void onClick(DialogInterface dialog, int which) {
	  						 // Logs out first and then removes every pinned collection;
	  						 // _logoutClient finishes the activity itself when logout succeeds.
	  						 AdobeUXAuthManager.getSharedAuthManager().logout();
	  						 _pinManager.unpinAllCollections();
	  					   }
	  					}).create();

			// Gives the two dialog buttons fixed view ids once they exist, which is only after the
			// dialog is shown.
			_logoutDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
			        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setId(R.id.positiveAlertBtn);
			        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setId(R.id.negativeAlertBtn);
				}
			});
	    }
		
		// Prevents showing the same dialog twice when sign-out is tapped while it is already open.
		if (!_logoutDialog.isShowing()) {
			_logoutDialog.show();
		}
	}
}
