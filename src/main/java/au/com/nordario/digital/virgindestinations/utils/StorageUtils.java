/*
 * Keeps the list of storage locations and the selected volume id and capacity, persisted in the
 * "StoragePrefs" preferences. Each activity resume registers a receiver for media mount and
 * removal broadcasts and rebuilds the list; each pause unregisters it. A rebuild gathers the app's
 * external files directory plus writable directories on volumes named by the SECONDARY_STORAGE and
 * EXTERNAL_STORAGE2 variables. It adds a placeholder for the selected id when no gathered location
 * has it, then fires the storage-changed signal, which also fires when the selected id preference
 * changes.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Inject DeviceUtils              _deviceUtils;
	@Inject FileUtils                _fileUtils;
	@Inject StorageLocationFactory   _storageLocationFactory;

	/**
	 * Null until the first refresh, and afterwards the same list is cleared and refilled, so a
	 * list returned earlier changes under its holder.
	 */
	private List<StorageLocation> _locations = null;
	/**
	 * Cached preference values; null means the preference has not been read or set yet.
	 */
	private String _selectedId = null;
	private Long _selectedCapacity = null;
	private SharedPreferences _sharedPreferences = null;

	/**
	 * Any matching media broadcast rebuilds the whole list.
	 */
	private BroadcastReceiver _storageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction(), intent.getData());
			refreshLocations();
		}
	};

	private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(final Activity data) {
			monitorStorage(data);
		}
	};

	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(final Activity data) {
			stopMonitoringStorage(data);
		}
	};

	private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

	@Inject
	public StorageUtils(final SharedPreferencesFactory sharedPreferencesFactory, final BackgroundExecutor backgroundExecutor, final SignalFactory signalFactory, final ActivityLifecycleService activityLifecycleService) {
		// Registered for the life of this singleton; nothing here removes them.
		activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
		activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);

		_sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs", Context.MODE_PRIVATE);
		_sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		_storageChangedSignal = signalFactory.createSignal();
	}

	@Override public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// Only the selected id key fires the signal; a capacity change alone does not.
		if(key.equals("selectedStorageId")) {
			_storageChangedSignal.dispatch(null);
		}
	}

	public Signal<Void> getStorageChangedSignal() {
		return _storageChangedSignal;
	}

	public void setSelectedLocationVolumeId(String value) {
		// Skips the write only when the cached id equals the new one; while the cache is null
		// every call writes, even if the stored value is already the same.
		if(_selectedId == null || !_selectedId.equals(value)) {
			_selectedId = value;

			SharedPreferences.Editor editor = _sharedPreferences.edit();

			if(value != null) {
				editor.putString("selectedStorageId", value);
			} else {
				// Removing the key makes the next read after a cache reset fall back to
				// "internal".
				editor.remove("selectedStorageId");
			}

			// apply saves asynchronously; the change listener then fires the storage-changed
			// signal if the id key changed.
			editor.apply();
		}
	}

	public String getSelectedLocationVolumeId() {
		if(_selectedId == null) {
			// The default "internal" is the id StorageLocation gives the app's external files
			// directory.
			_selectedId = _sharedPreferences.getString("selectedStorageId", "internal");
		}

		return _selectedId;
	}

	public void setSelectedLocationCapacity(Long newValue) {
		if(_selectedCapacity == null || !_selectedCapacity.equals(newValue)) {
			_selectedCapacity = newValue;

			SharedPreferences.Editor editor = _sharedPreferences.edit();

			if(newValue != null) {
				editor.putLong("selectedStorageCapacity", newValue);
			} else {
				editor.remove("selectedStorageCapacity");
			}

			editor.apply();
		}
	}

	public long getSelectedLocationCapacity() {
		if(_selectedCapacity == null) {
			// Defaults to 0 when no capacity was ever saved.
			_selectedCapacity = _sharedPreferences.getLong("selectedStorageCapacity", 0);
		}

		return _selectedCapacity;
	}

	public synchronized List<StorageLocation> getLocations() {
		if(_locations == null)
			refreshLocations();

		return _locations;
	}

	/**
	 * Returns the first location with an equal id, or null. The lock can be re-entered because
	 * refreshLocations calls this while already holding it.
	 */
	public synchronized StorageLocation getLocation(String volumeId) {
		for(StorageLocation location : getLocations()) {
			if(Objects.equal(location.getVolumeId(), volumeId))
				return location;
		}

		return null;
	}

	public List<File> getExternalStorageDirs(String folderName) {
		// Null selects "files", so refreshLocations gets each volume's files directory.
		String filesFolderName = folderName != null ? folderName : "files";
		List<String> storageStrs = new ArrayList<String>();
		List<File> dirs = new ArrayList<File>();

		String secondaryStoragesStr = _deviceUtils.getEnv("SECONDARY_STORAGE");

		if(!Strings.isNullOrEmpty(secondaryStoragesStr)) {
			// Splits on the path separator; for example "/a:/b" becomes two volumes, "/a" and
			// "/b".
			storageStrs.addAll(Arrays.asList(secondaryStoragesStr.split(File.pathSeparator)));
		}

		String externalStorage2Str = _deviceUtils.getEnv("EXTERNAL_STORAGE2");

		if(!Strings.isNullOrEmpty(externalStorage2Str)) {
			storageStrs.add(externalStorage2Str);
		}

		for(String storageStr : storageStrs) {
			// Builds <volume>/Android/data/<application id>/<folder> and creates it if needed.
			File dir = _fileUtils.buildPath(_fileUtils.createFile(storageStr), "Android", "data", _deviceUtils.getApplicationId(), filesFolderName);

			dir = _fileUtils.ensureDirExists(dir);

			/* Check if volume is ok and we can write - as we can't create files on read-only Secondary External Storage  */
			if(_deviceUtils.isPrimaryUser() && _fileUtils.canWriteCompat(dir)) {
				dirs.add(dir);
			} else {
				// Null entries keep one slot per volume in input order; callers skip them.
				dirs.add(null);
			}
		}

		return dirs;
	}

	public List<File> getAndroidUniversalImageLoaderCacheDirectories() {
		List<File> dirs = new ArrayList<File>();

		// Internal application cache
		File appCacheDir = MainApplication.getAppContext().getCacheDir();
		if (appCacheDir != null) {
			DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal cache directory: %s", appCacheDir.toString());
			dirs.add(new File(appCacheDir, "uil-images"));
		}

		// Application cache on primary external storage
		appCacheDir = MainApplication.getAppContext().getExternalCacheDir();
		if (appCacheDir != null) {
			DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal storage cache directory: %s", appCacheDir.toString());
			dirs.add(new File(appCacheDir, "uil-images"));
		}

		// Creates the cache directories as a side effect, then keeps only those that exist.
		List<File> externalCacheDirectories = getExternalStorageDirs("cache");
		for(File extCacheDir : externalCacheDirectories) {
			if (extCacheDir != null && extCacheDir.exists() && extCacheDir.isDirectory()) {
				DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] external cache directory: %s", extCacheDir.toString());
				// Each candidate gets a "uil-images" subdirectory, whose existence is not checked.
				dirs.add(new File(extCacheDir, "uil-images"));
			}
		}

		File fallbackCacheDir    = new File("/data/data/" + _deviceUtils.getApplicationId() + "/cache/");

		if (fallbackCacheDir != null && fallbackCacheDir.exists() && fallbackCacheDir.isDirectory()) {
			DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] worse-case-scenario directory: %s", fallbackCacheDir.toString());
			dirs.add(new File(fallbackCacheDir, "uil-images"));
		}

		return dirs;
	}

	private void monitorStorage(final Context context) {
		IntentFilter filter = new IntentFilter();

		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		filter.addDataScheme("file");

		// Registers the same receiver object on each resume; the paired pause unregisters it.
		context.registerReceiver(_storageReceiver, filter);

		// Rebuilds at once to catch changes made while no receiver was registered.
		refreshLocations();
	}

	private void stopMonitoringStorage(final Context context) {
		try {
			context.unregisterReceiver(_storageReceiver);
		} catch(IllegalArgumentException e) { }
	}

	private synchronized void refreshLocations() {
		if(_locations == null) {
			_locations = new ArrayList<StorageLocation>();
		}

		// Cleared in place instead of replaced, so getLocations keeps returning the same list
		// object.
		_locations.clear();

		File internalStorageDir = MainApplication.getAppContext().getExternalFilesDir(null);

		if(internalStorageDir != null) {
			// Skipped if the internal location cannot be created.
			StorageLocation internalLocation = _storageLocationFactory.createStorageLocation(internalStorageDir);
			// A null location means its marker files could not be written, so it is left out.
			if(internalLocation != null) _locations.add(internalLocation);
		}

		List<File> externalStorageDirs = getExternalStorageDirs(null);

		for(File dir : externalStorageDirs) {
			if(dir != null) {
				StorageLocation location = _storageLocationFactory.createStorageLocation(dir);
				if(location != null) _locations.add(location);
			}
		}

		/* Support having previously-used storage in case it's currently unmounted */
		String id = getSelectedLocationVolumeId();

		// For example, a selected id that matches no mounted volume gets a placeholder with the
		// saved capacity and 0 free bytes, so it stays listed.
		if(getLocation(id) == null) {
			_locations.add(_storageLocationFactory.createStorageLocation(id, getSelectedLocationCapacity()));
		}

		// Fires on every rebuild, even when the list is unchanged.
		_storageChangedSignal.dispatch(null);
	}
}
