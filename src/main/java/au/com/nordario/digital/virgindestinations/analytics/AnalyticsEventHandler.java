package au.com.nordario.digital.virgindestinations.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.analytics.metrics.AppMetrics;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.mobile.MobilePrivacyStatus;

import java.util.Map;

/**
 * Analytics Event Handler to post events to Adobe SDK.
 */
public class AnalyticsEventHandler extends HandlerThread
{
    private final Handler _handler;

    private boolean _isAnalyticsEnabled = false;
    private boolean _isPrivacyStatusUpdated = false;
    private boolean _isDebugLogging = false;

    public AnalyticsEventHandler()
    {
        super("AnalyticsEventHandler");

        //Starting the Thread which will have the Handler of this
        //HandlerThread
        //
        this.start();
        _handler = new AnalyticsHandler(getLooper());
    }

    public void dispatchMessage(Message msg)
    {

        // dispatchMessage runs the handler on the caller's thread, not on this looper; only
        // messages sent through _handler run on the background thread.
        _handler.dispatchMessage(msg);

    }

    /**
     * This handler processes analytics messages and forwards them to the Adobe SDK.
     */
    private class AnalyticsHandler extends Handler
    {

        public AnalyticsHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Only messages with what == 1 are valid; any other value throws.
            if (msg.what != 1)
            {
                throw new IllegalArgumentException("Message is not sent for Analytics ");
            }

            // If the build type is preflight, do not do anything -- simply return
            if (MainApplication.isPreflight())
            {
                return;
            }

            // all messages have obj as the AnalyticsEvent associated with it
            // so initialization is done here, to use it locally.
            //
            AnalyticsEvent analyticsEvent = (AnalyticsEvent) msg.obj;

            AnalyticsEvent.EventType eventType = analyticsEvent.getEventType();

            switch (eventType)
            {
                case ACTION:
                    trackAction(analyticsEvent);
                    break;
                case STATE:
                    trackState(analyticsEvent);
                    break;
                case APP_LAUNCH:
                    initAnalytics(analyticsEvent);
                    break;
                case APP_RESUME:
                    trackResumeLifecycle(analyticsEvent);
                    break;
                case APP_PAUSE:
                    trackPauseLifecycle();
                    break;
                case MEDIA:
                    trackMedia(analyticsEvent);
                    break;
                case SET_PRIVACY:
                    updatePrivacySettings(analyticsEvent);
                    break;

                default:
                    throw new IllegalArgumentException("Unrecognized eventType: " + eventType);
            }
        }

        /**
         * Returns true if the event it is an application startup or installation event.
         *
         * @param event The event name.
         * @return True if this is a startup or install event.
         */

        private boolean isStartupEvent(String event)
        {
            // compareTo throws on a null name.
            return event.compareTo("AppStartup") == 0 || event.compareTo("AppInstall") == 0;
        }

        /**
         * Initialize analytics logging
         */

        private void initAnalytics(AnalyticsEvent analyticsEvent)
        {
            Context context = analyticsEvent.getContextForAnalytics();

            // An APP_LAUNCH event must come first; until it does, _isAnalyticsEnabled stays false
            // and actions, states and media are dropped.
            Config.setContext(context);
            Config.setSmallIconResourceId(R.drawable.ic_notification);

            //Analytics is turned on by default and tracks Actions
            //
            _isAnalyticsEnabled = true;

            // User may have set privacy setting before in the session
            if (!_isPrivacyStatusUpdated)
            {
                // Check if user opted out in previous launch
                if (Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT)
                {
                    _isAnalyticsEnabled = false;
                }
                else if (Config.getPrivacyStatus() != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN)
                {
                    // A status that is neither opt-out nor opt-in is reset to unknown; a stored
                    // opt-in is kept.
                    Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
                }
            }

            Config.setDebugLogging(_isDebugLogging);
        }

        /**
         * Tracks states in application if analytics is enabled
         */
        private void trackState(AnalyticsEvent analyticsEvent)
        {
            if (_isAnalyticsEnabled)
            {
                Analytics.trackState(analyticsEvent.getPageName(), analyticsEvent.getEventData());
            }
        }

        /**
         * Tracks actions in application if analytics is enabled
         */
        private void trackAction(AnalyticsEvent analyticsEvent)
        {
            if (_isAnalyticsEnabled)
            {
                String eventName = analyticsEvent.getEventName();
                Map<String, Object> eventData = analyticsEvent.getEventData();

                // Check if this is an event related to app startup.
                if (isStartupEvent(eventName))
                {
                    // Specify that this action belongs to this visitor by setting a cookie value manually.
                    // This value uniquely identifies this visitor so that when they install an app or launch an app
                    // that this event can be associated to them.
                    eventData.put(AppMetrics.APP_PREFIX + "visitorId", AnalyticsTracker.getTrackingIdentifier());

                    // If we have a user identifier set, add it to the event data
                    String userID = Config.getUserIdentifier();
                    if (userID != null)
                    {
                        eventData.put(AppMetrics.APP_PREFIX + "userId", Config.getUserIdentifier());
                    }

                    DpsLog.d(DpsLogCategory.ANALYTICS, "Adding visitorID and UserId to App Startup: eventName %s eventData: %s", eventName, eventData.toString());
                }

                Analytics.trackAction(eventName, eventData);
            }
        }

        /**
         * Resumes collecting lifecycle data for the event's activity.
         */
        private void trackResumeLifecycle(AnalyticsEvent analyticsEvent)
        {
            // This should allow app to get Application and Activity Context details
            //
            Activity activity = analyticsEvent.getActivityForAnalytics();

            // Lifecycle data is collected even when analytics is disabled, because this path does
            // not check _isAnalyticsEnabled.
            Config.collectLifecycleData(activity);

        }

        private void trackPauseLifecycle()
        {
            Config.pauseCollectingLifecycleData();
        }

        private void trackMedia(AnalyticsEvent analyticsEvent)
        {
            if (_isAnalyticsEnabled)
            {
                String eventName = analyticsEvent.getEventName();
                Map<String, Object> eventData = analyticsEvent.getEventData();

                // eventData must hold "videoName", "mediaSettings" and a Double under "progress";
                // a missing progress throws a NullPointerException when unboxed.
                String videoName = (String) eventData.get("videoName");
                MediaSettings mediaSetting = (MediaSettings) eventData.get("mediaSettings");
                double progress = (Double) eventData.get("progress");

                // Calling appropriate video analytics events
                if ("VideoStart".equals(eventName))
                {
                    Media.open(mediaSetting, null);
                    Media.play(videoName, progress);
                }
                else if ("VideoPause".equals(eventName))
                {
                    Media.stop(videoName, progress);
                }
                else if ("VideoResume".equals(eventName))
                {
                    Media.play(videoName, progress);
                }
                else if ("VideoStop".equals(eventName))
                {
                    Media.stop(videoName, progress);
                    Media.close(videoName);
                }
            }
        }

        private void updatePrivacySettings(AnalyticsEvent analyticsEvent)
        {
            Boolean optInStatus = analyticsEvent.getEventConfigValue();
            // This choice holds for the rest of the session and blocks the launch-time status
            // check in initAnalytics.
            if (optInStatus)
            {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
                _isAnalyticsEnabled = true;
            }
            else
            {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
                _isAnalyticsEnabled = false;
            }

            _isPrivacyStatusUpdated = true;
        }
    }
}
