// Stand-in for the analytics SDK, which can't be had here: keeps what it is told and logs it; sends nothing.
package com.adobe.mobile;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Analytics {
    static final String TAG = "AdobeMobile";

    /** Calls kept while not opted out, in order, as "call:name" (e.g. "trackState:Library", "trackAction:AppStartup", "play:video1"). */
    public static final List<String> TRACKED = Collections.synchronizedList(new ArrayList<String>());
    /** The context data of each entry of TRACKED, at the same index (a copy; null when none was given). */
    public static final List<Map<String, Object>> TRACKED_DATA = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    private Analytics() {
    }

    public static void trackState(String state, Map<String, Object> contextData) {
        record("trackState", state, contextData);
    }

    public static void trackAction(String action, Map<String, Object> contextData) {
        record("trackAction", action, contextData);
    }

    /** Logs the call; keeps it unless the user opted out. */
    static synchronized void record(String call, String name, Map<String, Object> data) {
        // Only opt-out drops a call; unknown keeps it like opt-in, whereas the Adobe Mobile SDK
        // holds or drops hits while the status is unknown.
        boolean optedOut = Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT;
        Log.d(TAG, call + ":" + name + " " + data + (optedOut ? " (opted out, dropped)" : ""));
        if (!optedOut) {
            TRACKED.add(call + ":" + name);
            TRACKED_DATA.add(data == null ? null : new HashMap<String, Object>(data));
        }
    }
}
