/*
 * Wraps a Runnable so each run is timed through DpsTimeTracker and logged when it takes at least
 * 17 ms on the main thread.
 */
package au.com.nordario.digital.virgindestinations.utils.performance;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class DpsRunnable implements Runnable {

    // Minimum run time in ms that gets logged
    private final int EXECUTION_THRESHOLD = 17;

    @Inject ThreadUtils _threadUtils;

    private final Runnable _runnable;
    private final DpsTimeTracker _timeTracker;

    public DpsRunnable(Runnable runnable) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _runnable = runnable;
        _timeTracker = new DpsTimeTracker("DpsRunnable: " + _runnable.getClass().getName(), true, EXECUTION_THRESHOLD);
    }

    @Override
    public void run() {
        _timeTracker.start();
        // If the wrapped runnable throws, end() is skipped and nothing is logged for that run.
        _runnable.run();
        _timeTracker.end();
    }
}
