/*
 * Shows the app's settings screen, built from an XML preference resource and then pruned to what
 * the current configuration allows. onCreate finds each preference by its resource key. It removes
 * rows that do not apply, wires the privacy policy link and the analytics opt-in checkbox, and
 * fills in version and build summaries. Tapping the storage location row opens a
 * StorageSelectorFragment dialog. refreshUi updates that row's summary and enabled state from
 * StorageUtils once the fragment is attached.
 */
package au.com.nordario.digital.virgindestinations.library.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.BackdoorUtils;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.StorageLocation;
import au.com.nordario.digital.virgindestinations.utils.StorageUtils;

import com.google.common.base.Strings;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Dependencies are injected from the application graph in the constructor, so they are already set
 * when onCreate and the click listeners use them.
 */
public class SettingsFragment extends PreferenceFragment
{
	// Members

	@Inject SettingsService		_settingsService;
	/**
	 * Package-private so the injection adapter in this package can assign them directly.
	 */
	@Inject StorageUtils		_storageUtils;
	@Inject FileUtils			_fileUtils;
	@Inject BackdoorUtils		_backdoorUtils;
	@Inject AnalyticsTracker	_analyticsTracker;
	@Inject DeviceUtils			_deviceUtils;
	/**
	 * These references are null until onCreate looks them up; several are then removed from their
	 * group, but the fields keep pointing at the detached preferences.
	 */
	private PreferenceScreen	_mainPreferenceScreen		= null;
	private PreferenceGroup	 	_generalPreferenceGroup 	= null;
	private Preference			_analyticsEnabledPreference = null;
	private Preference			_meteredDownloadPreference	= null;
	private Preference			_storageLocationPreference	= null;
	private Preference			_privacyPolicyPreference	= null;
	private PreferenceGroup		_aboutPreferenceGroup		= null;
	private Preference			_versionPreference			= null;
	private Preference			_buildPreference			= null;
	/**
	 * Found late in onCreate only so they can be removed from the general group.
	 */
	private ListPreference		_endPointsListPreference	= null;
	private ListPreference		_publicationIdListPreference= null;

	private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void message) 
		{
			refreshUi();
		}
	};

	// Lifecycle

	public SettingsFragment()
	{
		// Injection
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The resource must be inflated before any findPreference call below, or every lookup
		// would return null.
		addPreferencesFromResource(R.xml.preferences);

		// Backdoor file
		_backdoorUtils.loadBackdoorFile();

		// Locate preferences
		_mainPreferenceScreen = (PreferenceScreen) 	findPreference(getResources().getString(R.string.pref_screen_key));
		// The casts assume the XML declares these keys as groups and the screen; a different
		// element type would throw ClassCastException here.
		_generalPreferenceGroup = (PreferenceGroup) findPreference(getResources().getString(R.string.pref_preference_group_general_key));
		_meteredDownloadPreference = 				findPreference(getResources().getString(R.string.pref_key_metered_download));
		_analyticsEnabledPreference = 				findPreference(getResources().getString(R.string.pref_key_analytics_enabled));
		_storageLocationPreference = 				findPreference(getResources().getString(R.string.pref_key_storage_location));
		_privacyPolicyPreference = 					findPreference(getResources().getString(R.string.pref_key_privacy_policy));
		_aboutPreferenceGroup = (PreferenceGroup) 	findPreference(getResources().getString(R.string.pref_preference_group_key_about));
		_versionPreference = 						findPreference(getResources().getString(R.string.pref_key_build_version));
		_buildPreference = 							findPreference(getResources().getString(R.string.pref_key_build_number));

		// Remove privacy policy if not set
		if (Strings.isNullOrEmpty(_settingsService.getString("PrivacyPolicyUrl")))
		{
			// A null or empty URL hides the row entirely instead of leaving a link that would open
			// nothing.
			_generalPreferenceGroup.removePreference(_privacyPolicyPreference);
		}
		else 
		{
			Preference.OnPreferenceClickListener privacyPolicyClicked = new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) 
				{
					// The URL is read again at click time rather than captured, so the click uses
					// whatever the settings service returns then.
					Uri uri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// The click is recorded before the browser starts, so it is counted even if
					// the activity launch goes on to fail.
					_analyticsTracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
					startActivity(intent);
					// Returning true marks the click as handled, so no default preference
					// behaviour runs afterwards.
					return true;
				}
			};
		
			_privacyPolicyPreference.setOnPreferenceClickListener(privacyPolicyClicked);
		}

		// Analytics
		if (_settingsService.isPreview())
		{
			// No analytics in preview mode
			_generalPreferenceGroup.removePreference(_analyticsEnabledPreference);
		}
		else
		{
			// Set initial value
			((CheckBoxPreference)_analyticsEnabledPreference).setChecked(_analyticsTracker.isOptedIn());

			// Handle changes in value
			Preference.OnPreferenceChangeListener analyticsPreferenceChanged = new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					// Only Boolean values reach the tracker; returning true lets the checkbox
					// store the new state either way.
					if (newValue instanceof Boolean) _analyticsTracker.setPrivacyStatus((Boolean)newValue);
					return true;
				}
			};

			_analyticsEnabledPreference.setOnPreferenceChangeListener(analyticsPreferenceChanged);
		}

		// Remove storage location and metered download options
		_generalPreferenceGroup.removePreference(_storageLocationPreference);
		// Both rows are removed in every case, whatever the configuration.
		_generalPreferenceGroup.removePreference(_meteredDownloadPreference);
		
		// Build information
		String marketingVersionString = _deviceUtils.getMarketingVersion();
		String clientVersionString = _deviceUtils.getClientVersion();

		// Version and build strings are shown as the summaries under the about rows.
		_versionPreference.setSummary(marketingVersionString);
		_buildPreference.setSummary(clientVersionString);


		// Remove built-in server endpoint options
		_endPointsListPreference = (ListPreference) 	findPreference(getResources().getString(R.string.pref_key_backdoor_endpoints));
		_publicationIdListPreference = (ListPreference) findPreference(getResources().getString(R.string.pref_key_backdoor_publication_id));
		// The list preferences are taken out of the general group unconditionally, so they never
		// appear on this screen.
		_generalPreferenceGroup.removePreference(_endPointsListPreference);
		_generalPreferenceGroup.removePreference(_publicationIdListPreference);
		
		
		// Remove any preference groups that have no preferences to show
		if (_generalPreferenceGroup.getPreferenceCount() == 0)
		{
			// If every row in the general group was removed above, its header is dropped as well,
			// so no empty section is shown. For example, this happens in preview mode with no
			// privacy URL if the group held only the rows removed here.
			_mainPreferenceScreen.removePreference(_generalPreferenceGroup);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Deferred to this point because refreshUi needs the fragment attached before it reads
		// resources.
		refreshUi();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		// Compared by reference against the preference found in onCreate.
		if (preference == _storageLocationPreference)
		{
			// Configure storage location
			String tag = "storageSelectorFragmentTag";
			// The tag lookup stops a second dialog from opening on a repeated tap.
			// executePendingTransactions commits the show at once, so the next tap finds the
			// dialog by its tag.
			if (getFragmentManager().findFragmentByTag(tag) == null)
			{
				StorageSelectorFragment fragment = new StorageSelectorFragment();
				fragment.show(getFragmentManager(), tag);
				getFragmentManager().executePendingTransactions();
			}
		}

		// Returning false lets the default tree-click handling still run for every preference.
		return false;
	}

	private void refreshUi()
	{
		// Storage changes can arrive while detached; without this guard getResources would fail.
		if (!isAdded()) return;
		
		// The selected volume id is resolved to a location; when that yields null, the summary and
		// enabled state are left untouched.
		StorageLocation selectedLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
		
		if (selectedLocation != null)
		{
			// Update current selection description
			if (selectedLocation.isInternal())
			{
				_storageLocationPreference.setSummary(R.string.preferences_storage_internal);
			}
			else if (selectedLocation.canWrite())
			{
				// getReadableFileSize returns a pair whose first and second parts fill the format
				// string's two placeholders, computed from the total bytes.
				_storageLocationPreference.setSummary(
						String.format(getResources().getString(R.string.preferences_storage_external_format_size),
								_fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).first,
								_fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).second));
			}
			else
			{
				// A selected location that is neither internal nor writable is shown with the busy
				// message.
				_storageLocationPreference.setSummary(R.string.storage_busy_message_title);
			}
	
			// Disable option to change location when external storage not available and internal selected
			List<File> viableDirs = _storageUtils.getExternalStorageDirs(null);
			// Null entries are stripped so that only real directories count towards the size check
			// below, which requires a mutable list.
			viableDirs.removeAll(Collections.singleton((String) null));
			// With any external directory the row stays enabled; with none, it is disabled only
			// when internal storage is already selected. For example, zero directories and an
			// internal selection gives false.
			_storageLocationPreference.setEnabled(viableDirs.size() > 0 ? true : !selectedLocation.isInternal());
		}
	}
}
