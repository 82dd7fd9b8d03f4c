/*
 * Turns activity lifecycle signals into app-level analytics. Every start or resume, and every
 * pause or stop, is forwarded to the tracker. A list of started activity names decides when the
 * whole app reaches the foreground ("AppStartup") or the background ("AppSentToBackground"). The
 * constructor injects itself from the application graph and subscribes both handlers.
 * activityCreated reports the launch context once.
 */
package au.com.nordario.digital.virgindestinations.analytics;

import android.app.Activity;
import android.content.Context;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.analytics.metrics.AppMetrics;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.ActivityLifecycleService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracks app-level lifecycle and analytics.
 */
@Singleton
public class AnalyticsAppEvents
{
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject AnalyticsTracker _tracker;
    @Inject SettingsService _settingsService;

    /**
     * The same name can appear twice, because start and resume each add it. Pause and stop each
     * remove one entry: A starts gives [A], resumes gives [A, A], pauses gives [A], stops gives []
     * and the app counts as backgrounded.
     */
    private final List<String> _startedActivities;
    private final AtomicBoolean _shouldDispatchStartupEvent = new AtomicBoolean(true);
    private final AtomicBoolean _needsContext = new AtomicBoolean(true);

    private final AppMetrics _appMetrics;

    @Inject
    public AnalyticsAppEvents()
    {
        // Manually inject the dependencies from the application graph
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Must come after the inject call, because the project id is read from the injected
        // SettingsService.
        _appMetrics = new AppMetrics(_settingsService.getProjectId());

        _startedActivities = new LinkedList<String>();
        // The handler fields are initialised before the constructor body runs, so they are
        // non-null when they are subscribed here.
        _activityLifecycleService.getActivityStartedSignal().add(_activityStartResumeHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityStartResumeHandler);

        _activityLifecycleService.getActivityPausedSignal().add(_activityPauseStopHandler);
        _activityLifecycleService.getActivityStoppedSignal().add(_activityPauseStopHandler);
    }

    private final Signal.Handler<Activity> _activityStartResumeHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            // Always need to track resume
            _tracker.onActivityResume(activity);

            synchronized (_startedActivities)
            {
                _startedActivities.add(activity.getLocalClassName());

                // getAndSet(false) fires AppStartup only for the first start or resume after
                // launch or after a return from the background.
                if (_shouldDispatchStartupEvent.getAndSet(false))
                {
                    // Track launch and update metrics
                    Map<String, Object> stateObject = _appMetrics.getMapForObject();
                    _tracker.trackAction("AppStartup", stateObject);
                }
            }
        }
    };


    private final Signal.Handler<Activity> _activityPauseStopHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            // Always need to track pause
            _tracker.onActivityPause();

            synchronized (_startedActivities)
            {
                _startedActivities.remove(activity.getLocalClassName());

                // Only an empty list means every started activity has stopped; re-arming the flag
                // makes the next start report AppStartup again.
                if (_startedActivities.size() == 0)
                {
                    _shouldDispatchStartupEvent.set(true);
                    // Track background and update metrics
                    Map<String, Object> stateObject = _appMetrics.getMapForObject();
                    _tracker.trackAction("AppSentToBackground", stateObject);
                }
            }
        }
    };

    /**
     * The atomic flag passes the context to the tracker on the first call only; later calls do
     * nothing.
     */
    public void activityCreated(Context applicationContext)
    {
        // Triggers to set the context
        // Need to do this only once
        if(_needsContext.getAndSet(false))
        {
            _tracker.trackApplicationLaunched(applicationContext);
        }
    }
}
