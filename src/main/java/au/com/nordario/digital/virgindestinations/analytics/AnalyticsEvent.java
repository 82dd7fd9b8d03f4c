/*
 * Mutable carrier for one analytics message. It holds a type, an event or page name and a data
 * map, plus an optional context, activity and opt-in flag that callers set on the public fields.
 * AnalyticsEventHandler reads these through the getters and picks its action by type.
 */
package au.com.nordario.digital.virgindestinations.analytics;

import android.app.Activity;
import android.content.Context;

import au.com.nordario.digital.virgindestinations.model.enums.Orientation;

import java.util.Map;

/**
 * Utility class to pass analytics data through the handler
 */
public class AnalyticsEvent
{
    enum EventType
    {
        SETUP,
        ACTION,
        STATE,
        APP_LAUNCH,
        APP_RESUME,
        APP_PAUSE,
        MEDIA,
        SET_PRIVACY
    }

    public EventType type;
    /**
     * Read when handling APP_LAUNCH to initialise the analytics configuration.
     */
    public Context context;
    /**
     * Read when handling APP_RESUME to resume lifecycle collection for this activity.
     */
    public Activity activity;
    public String eventName;
    public String pageName;
    public Map<String, Object> eventData;
    /**
     * Used by SET_PRIVACY handling: true opts in and enables tracking, false opts out and disables
     * it.
     */
    public boolean configValue;

    /**
     * Creates the event with an action
     *
     * @param eventName  - name
     * @param eventData  - details
     */
    public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData)
    {
        this.type = type;
        this.eventName = eventName;
        this.eventData = eventData;
    }

    /**
     * Creates the event with a page name
     *
     * @param eventName  - name
     * @param pageName   - details
     * @param eventData  - details
     */
    public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData, String pageName)
    {
        this.type = type;
        this.eventName = eventName;
        this.eventData = eventData;
        this.pageName = pageName;
    }

    public void addNetwork(boolean isNetworkAvailable)
    {
        if(eventData != null)
        {
            // Writes into the caller's map in place, so the caller sees the added key; with a null
            // map nothing is added.
            eventData.put("dps.app.network", isNetworkAvailable ? "Online" : "Offline");
        }
    }

    public void addOrientation(Orientation orientation)
    {
        if(eventData != null)
        {
            // A null orientation throws here whenever the map is non-null.
            eventData.put("dps.app.orientation", orientation.toString());
        }
    }

    public AnalyticsEvent(EventType type)
    {
        this.type = type;
    }

    public EventType getEventType()
    {
        return type;
    }

    public String getEventName()
    {
        return eventName;
    }

    public String getPageName()
    {
        // Falls back to the event name, so an event "Home" with no page name is tracked as state
        // "Home".
        return pageName != null ? pageName : eventName;
    }

    public Map<String, Object> getEventData()
    {
        return eventData;
    }

    public boolean getEventConfigValue()
    {
        return configValue;
    }

    public Context getContextForAnalytics()
    {
        return context;
    }

    public Activity getActivityForAnalytics()
    {
        return activity;
    }

}
