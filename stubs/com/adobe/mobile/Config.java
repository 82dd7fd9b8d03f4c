// Stand-in for the analytics SDK's configuration, which can't be had here: keeps what it is told and logs it; sends nothing.
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public final class Config {
    private static Context _context;
    private static boolean _debugLogging;
    private static int _smallIconResourceId;
    private static Activity _lifecycleActivity;
    private static MobilePrivacyStatus _privacyStatus = MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN;
    private static String _userIdentifier;

    private Config() {
    }

    public static void setContext(Context context) {
        _context = context;
        Log.d(Analytics.TAG, "setContext: " + context);
    }

    public static void setDebugLogging(boolean debugLogging) {
        _debugLogging = debugLogging;
        Log.d(Analytics.TAG, "setDebugLogging: " + debugLogging);
    }

    public static void setSmallIconResourceId(int resourceId) {
        _smallIconResourceId = resourceId;
        Log.d(Analytics.TAG, "setSmallIconResourceId: " + resourceId);
    }

    public static void collectLifecycleData(Activity activity) {
        _lifecycleActivity = activity;
        Log.d(Analytics.TAG, "collectLifecycleData: " + activity);
    }

    public static void pauseCollectingLifecycleData() {
        Log.d(Analytics.TAG, "pauseCollectingLifecycleData: " + _lifecycleActivity);
        _lifecycleActivity = null;
    }

    /** The privacy status is kept in the app's preferences once a context is set, so it outlives the process. */
    public static synchronized MobilePrivacyStatus getPrivacyStatus() {
        if (_context != null) {
            String kept = _context.getSharedPreferences(Analytics.TAG, Context.MODE_PRIVATE).getString("privacyStatus", null);
            if (kept != null) {
                _privacyStatus = MobilePrivacyStatus.valueOf(kept);
            }
        }
        return _privacyStatus;
    }

    public static synchronized void setPrivacyStatus(MobilePrivacyStatus status) {
        _privacyStatus = status;
        if (_context != null) {
            _context.getSharedPreferences(Analytics.TAG, Context.MODE_PRIVATE).edit().putString("privacyStatus", status.name()).apply();
        }
        Log.d(Analytics.TAG, "setPrivacyStatus: " + status);
    }

    /** An identifier made once per process. */
    public static synchronized String getUserIdentifier() {
        if (_userIdentifier == null) {
            _userIdentifier = UUID.randomUUID().toString();
        }
        return _userIdentifier;
    }
}
