/*
 * Measures the time between start() and end() with SystemClock uptime and logs it under the
 * PERFORMANCE category when that category is enabled, the duration reaches the threshold and, if
 * requested, end() runs on the main looper thread.
 */
package au.com.nordario.digital.virgindestinations.utils.performance;

import android.os.Looper;
import android.os.SystemClock;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

public class DpsTimeTracker {

    private long _startTime;

    private final String _description;
    private final boolean _uiThreadOnly;
    private final int _durThreshold;

    public DpsTimeTracker(String description, boolean uiThreadOnly, int durThreshold) {
        _startTime = 0l;
        _description = description;
        _uiThreadOnly = uiThreadOnly;
        _durThreshold = durThreshold;
    }

    public void start() {
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            _startTime = SystemClock.uptimeMillis();
        }
    }

    public void end() {
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            boolean logIt = true;

            if (_uiThreadOnly) {
                // Comparing loopers tells whether end() runs on the main thread; on any other
                // thread the measurement is dropped.
                logIt = Looper.getMainLooper().equals(Looper.myLooper());
            }

            if (logIt) {
                long dur = SystemClock.uptimeMillis() - _startTime;
                // With threshold 17, a 20 ms run logs "= 20 ms" while a 16 ms run stays silent.
                if (dur >= _durThreshold) {
                    DpsLog.v(DpsLogCategory.PERFORMANCE, "DpsTimeTracker: %s = %d ms", _description, dur);
                }
            }
        }
    }
}
