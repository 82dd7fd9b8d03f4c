package au.com.nordario.digital.virgindestinations.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.UserManager;
import android.support.design.R;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.SupportedOrientations;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.enums.Orientation;

import java.lang.ref.WeakReference;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds utilities that manage/query parts of the device
 * 
 */
@Singleton
public class DeviceUtils {

	/**
	 * Memory buckets with an upper bound in MB each; HIGH uses Integer.MAX_VALUE so any measured
	 * value falls into some bucket.
	 */
	public enum MemoryProfile {
		LOW(180),
		MEDIUM(240),
		HIGH(Integer.MAX_VALUE);

		private final int _maxMemoryMB;
		MemoryProfile(final int maxMemoryMB) {
			_maxMemoryMB = maxMemoryMB;
		}

	}

	@Inject
	Resources _resources;

	@Inject
	SettingsService _settingsService;

	@Inject
	PreferencesService _preferencesService;

	private MemoryProfile _memoryProfile = null;

	private Dimension _portraitDisplaySpace = null;
	private Dimension _landscapeDisplaySpace = null;

	@Inject
	public DeviceUtils() {
	}

	/**
	 * Get a descriptive device name
	 * 
	 * @return the device name as a String
	 */
	public String getDeviceName() {
		// Lower-cased in Locale.US so the prefix check below doesn't depend on the device locale.
		String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
		String model = Build.MODEL.toLowerCase(Locale.US);
		// Avoids repeating the maker when the model string already begins with it, e.g. model
		// "samsung sm-g900" stays as is.
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}
	
	/**
	 * Returns a human-readable name for the device from the manufacturer name and model
	 * 
	 * @return Human readable device name
	 */
	public String getDeviceReadableName() {
        // Trimmed after capitalising, so a value with leading spaces keeps its first character
        // unchanged by the capitalising step.
        String manufacturer = getCapitalizedString(Build.MANUFACTURER).trim();
        String model = getCapitalizedString(Build.MODEL).trim();
       
        if (model.isEmpty()) {
        	// We won't expect this to happen
        	return manufacturer;
        } else if (manufacturer.isEmpty() || model.startsWith(manufacturer)) {
        	return model;
        } else {
        	return manufacturer + " " + model;
        }

    }
	 
	/**
	 * Gets a string capitalised
	 * 
	 * Ensures a null doesn't cause a crash!
	 * @param s     String that must be capitalized
	 * @return the string with its first character in upper case, or an empty string for null
	 */
	private String getCapitalizedString(String s) {
        // A null input becomes an empty string rather than throwing.
        if(s == null) {
        	s = "";
        } else if (!s.isEmpty()) {
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
            	return s;
            } else {
            	return Character.toUpperCase(first) + s.substring(1);
            }
        }
        return s;
    }

	public float getDeviceDensity() {
		DisplayMetrics metrics = MainApplication.getAppContext().getResources().getDisplayMetrics();
		return metrics.density;
	}

	/**
	 * @return Orientation enum which describes whether the device is currently in portrait
	 *         or landscape
	 */
	public Orientation getCurrentOrientation() {
		Dimension dimen = getUsableScreenDimensions();
		// A square screen (width equal to height) is reported as portrait.
		Orientation deviceOrientation = dimen.width > dimen.height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
		return deviceOrientation;
	}

	/**
	 * Attempts to set the the Activity's orientation.
	 * 
	 * An Activity's rotation mode can be set via its manifest.  If the rotation
	 * mode isn't specified in manifest (undefined) then this method will attempt to 
	 * use the parameter value instead.
	 * 
	 * @param activity          Activity to rotate
	 * @param orientation       Supported orientation
	 * @param checkManifest     Checks the manifest for the activity's rotation settings.
	 *                          If the manifest doesn't specify, then this sets the
	 *                          orientation specified by <code>orientation</code> parameter
	 * @return True if activity is recreated, False if no action taken
	 */
	public boolean setRequestedOrientation(Activity activity, SupportedOrientations orientation, boolean checkManifest) {
		// When checkManifest is false the manifest is ignored and the requested orientation is
		// always applied.
		if (checkManifest) {
			PackageManager packageManager = activity.getPackageManager();

			// The manifest may define the handling of our orientation via the activity's view configuration
			try {
				ActivityInfo info = packageManager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
				// Any manifest orientation wins over the requested one; nothing is changed and
				// false is returned.
				if (info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
					// There is an orientation specified in the manifest so we'll do nothing
					return false;
				}
			} catch (PackageManager.NameNotFoundException e) {
				DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Unable to determine whether to lock the screen orientation.");
			}
		}

		// Read before the new orientation is requested, so the comparison below uses the
		// orientation at call time.
		Orientation currentOrientation = getCurrentOrientation();

		int orientationToSet;

		switch (orientation) {
			case LANDSCAPE_ONLY:
				DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to landscape.");
				orientationToSet = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
				break;
			case PORTRAIT_ONLY:
				DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to portrait.");
				orientationToSet = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
				break;
			case BOTH:
				DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Permitting any device orientation.");
				orientationToSet = ActivityInfo.SCREEN_ORIENTATION_USER;
				break;
			default:
				// Any SupportedOrientations value not handled here is rejected.
				throw new IllegalArgumentException("Unable to set device orientation to " + orientation);
		}

		// The change is posted to the UI thread and holds the activity weakly, so a destroyed
		// activity isn't kept alive by the pending task and is skipped.
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
		final int orientationFinal = orientationToSet;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity a = activityRef.get();
				if (a != null) {
					a.setRequestedOrientation(orientationFinal);
				}
			}
		});

		boolean isRecreated = false;

		// Only a forced switch to the opposite orientation counts as a recreation; BOTH never
		// does.
		if ((orientationToSet == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE && currentOrientation == Orientation.PORTRAIT)
				|| (orientationToSet == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT && currentOrientation == Orientation.LANDSCAPE)) {
			isRecreated = true;
		}

		DpsLog.d(DpsLogCategory.ACTIVITY,
				"Activity needs to rotate and recreate. currentOrientation:%s, requestedOrientation:%d", currentOrientation, orientationToSet);

		return isRecreated;
	}

	public boolean setOrientationFromAppSettings(Activity activity) {
		String orientation;
		// The settings key depends on whether the app runs as a tablet or a phone.
		if(MainApplication.isTablet()){
			orientation = _settingsService.getString("ScreenOrientation/Tablet");
		}
		else{
			orientation = _settingsService.getString("ScreenOrientation/Phone");
		}
		boolean result;
		// Any value other than "landscape" (case-insensitive), including null, falls back to
		// portrait.
		if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientation)){
			result = setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
		}
		else{
			result = setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
		}
		return result;
	}

	public boolean setOrientationFromPreflightOrientationThenAppSettings(Activity activity){
		String orientation = _preferencesService.getString("PreflightOrientation");
		boolean result;

		// The stored pre-flight preference only applies in pre-flight builds; an unknown or
		// missing value also falls back to app settings.
		if (!MainApplication.isPreflight()){
			// only check the pre-flight orientation if this is a pre-flight build
			result = setOrientationFromAppSettings(activity);
		}
		else if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientation)){
			result = setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
		}
		else if ((Orientation.PORTRAIT.toString().equalsIgnoreCase(orientation))){
			result = setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
		}
		else{
			result = setOrientationFromAppSettings(activity);
		}
		return result;
	}

	/**
	 * @return String representing the Marketing Version (version name) of the app
	 */
	public String getMarketingVersion() {
		// Returns an empty string if the package lookup fails.
		String ret = "";
		try {
			ret = MainApplication.getAppContext().getPackageManager().getPackageInfo(
							MainApplication.getAppContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
		}
		return ret;
	}

	/**
	 * @return String representing the application's package id.
	 */
	public String getApplicationId() {
		String ret = MainApplication.getAppContext().getPackageName();
		return ret;
	}

	/**
	 * @return String representing the application's name.
	 */
	public String getApplicationLabel() {
		String ret = "";
		try {
			PackageManager pm = MainApplication.getAppContext().getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(getApplicationId(), PackageManager.GET_META_DATA);
			ret = String.valueOf(pm.getApplicationLabel(ai));
		} catch (PackageManager.NameNotFoundException e) {
			DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app should always have a name");
		}
		return ret;
	}

	/**
	 * @return String representing the version name and commit hash of the build.
	 */
	public String getClientVersion() {
		String ret = "";
			// Fixed build version and commit hash string.
			ret += "2016.4.0 (1e810e7)";
		return ret;
	}

	/**
	 * @return Dimension representing the useable screen dimensions, taking into account any pixels that the OS uses i.e. the status bar
	 */
	public Dimension getUsableScreenDimensions() {
		WindowManager windowManager = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Display metrics exclude system decorations such as the status bar, so these sizes are
		// smaller than the physical screen.
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		return new Dimension(width, height);
	}

	/**
	 * @return an int representing the maximum memory available to the app in MB e.g. 256
	 */
	public int getMaxMemory() {
		Runtime runtime = Runtime.getRuntime();
		// Converts bytes to MB, e.g. 268435456 bytes gives 256.
		int m = (int) (runtime.maxMemory() / 1024L / 1024L);
		ActivityManager activityManager = (ActivityManager) MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// Capped by the large memory class and floored at 0.
		m = Math.max(0, Math.min(activityManager.getLargeMemoryClass(), m));
		return m;
	}

	/**
	 * @return an int representing the current memory usage by the app in bytes
	 */
	public int getCurrentMemoryUsage() {
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		long allocatedMemory = totalMemory - freeMemory;
		// Cast to int, so usage above Integer.MAX_VALUE bytes would wrap around.
		return (int) allocatedMemory;
	}


	/**
	 * @return true if the current user is the primary user.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public boolean isPrimaryUser() {
		// Before API 17 there are no multiple users, so the caller is treated as primary.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return true;
		}
		UserManager userManager = (UserManager) MainApplication.getAppContext()
				.getSystemService(Context.USER_SERVICE);
		// Serial number 0 is the primary user; a missing UserManager also counts as primary.
		return userManager == null
				|| userManager.getSerialNumberForUser(android.os.Process.myUserHandle()) == 0;
	}

	public String getEnv(String name) {
		return System.getenv(name);
	}

	/**
	 * Check to see if the device can perform a soft navigation bar
	 * 
	 * @return True when this device has a soft navigation bar
	 */
	public boolean hasSoftNavigationBar() {
		// Devices without a hardware home key use a soft navigation bar
		return !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
	}

	public int getSoftNavigationBarHeight() {
		return hasSoftNavigationBar() ? getResourceDimension("navigation_bar_height") : 0;
	}

	public int getSoftNavigationBarWidth() {
		return hasSoftNavigationBar() ? getResourceDimension("navigation_bar_width") : 0;
	}

	public int getStatusBarHeight() {
		return getResourceDimension("status_bar_height");
	}

	private int getResourceDimension(String resourceName) {
		Resources resources = MainApplication.getAppContext().getResources();
		// Looks up a platform dimension by name; getIdentifier returns 0 when the name is absent,
		// so this returns 0.
		int resourceId = resources.getIdentifier(resourceName, "dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	public int getActionBarHeight(Activity activity) {
		// Resolves actionBarSize from the activity theme; falls back to 0 if the attribute is
		// unset.
		TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(new int[] { R.attr.actionBarSize });
		int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
		// The TypedArray must be recycled after reading.
		styledAttributes.recycle();
		return actionBarHeight;
	}
	
	public boolean isImmersiveModeEnabled() {
		return hasSoftNavigationBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	
	public AccessibilityManager getAccessibilityManager() {
		return (AccessibilityManager)MainApplication.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
	}
	
	public boolean isTalkbackEnabled() {
		// TalkBack is assumed on only when touch exploration is enabled as well as accessibility.
		return getAccessibilityManager().isEnabled() && getAccessibilityManager().isTouchExplorationEnabled();
	}
}
