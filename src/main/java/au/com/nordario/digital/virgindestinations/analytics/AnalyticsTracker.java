/*
 * Turns app activity into analytics events and hands them to one background queue. Each public
 * track or lifecycle method builds an AnalyticsEvent, and some stamp it with network and
 * orientation read at call time. Every event is posted through _handler, whose looper belongs to
 * _eventHandler, so events reach dispatchMessage one at a time, in posting order, whatever thread
 * made the call. The installation id is separate state, kept in shared preferences and handed out
 * through a static method.
 */
package au.com.nordario.digital.virgindestinations.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point for analytics: builds events and queues them, in order, to the AnalyticsEventHandler thread, which
 * passes them to the analytics SDK. Also owns the id of this installation.
 */
@Singleton
public class AnalyticsTracker {

	/** Where a followed link is shown. */
	public enum UrlDestination {
		IN_APP_VIEWER		("inAppViewer"),
		IN_DEVICE_BROWSER	("inDeviceBrowser"),
		IN_WEB_VIEWER		("inWebViewer");

		private final String _value;

		UrlDestination(String value) {
			_value = value;
		}

		public String toString() {
			return _value;
		}
	}

	private final NetworkUtils _networkUtils;
	private final DeviceUtils _deviceUtils;
	/**
	 * _handler below is built on this object's looper, so this field must be initialised first;
	 * the textual order of the field initialisers makes sure of that.
	 */
	private final AnalyticsEventHandler _eventHandler = new AnalyticsEventHandler();
	private final Handler _handler = new Handler(_eventHandler.getLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Runs on the handler thread, in the order the events were queued.
			_eventHandler.dispatchMessage(msg);
			// Returning true marks the message as handled, so Handler does not go on to its own
			// handleMessage.
			return true;
		}
	});

	@Inject
	public AnalyticsTracker(NetworkUtils networkUtils, DeviceUtils deviceUtils) {
		_networkUtils = networkUtils;
		_deviceUtils = deviceUtils;
	}

	/**
	 * The id of this installation: made once, then kept in SharedPreferences.
	 */
	public static synchronized String getTrackingIdentifier() {
		// Synchronized on the class so that two first calls cannot each make a different UUID.
		// apply() updates the in-memory preferences at once and writes to disk later.
		SharedPreferences prefs = MainApplication.getAppContext().getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
		String id = prefs.getString("deviceId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("deviceId", id).apply();
		}
		return id;
	}

	public String getDeviceId() {
		return getTrackingIdentifier();
	}

	public boolean isOptedIn() {
		// Any status other than opt-out, including an unknown one, counts as opted in. This reads
		// the SDK directly, while setPrivacyStatus only queues its change, so a read just after a
		// set can still see the old status.
		return Config.getPrivacyStatus() != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT;
	}

	public void setPrivacyStatus(Boolean optedIn) {
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PRIVACY);
		event.configValue = optedIn;
		send(event);
	}

	public void trackApplicationLaunched(Context context) {
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_LAUNCH);
		event.context = context;
		send(event);
	}

	public void onActivityResume(Activity activity) {
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_RESUME);
		event.activity = activity;
		send(event);
	}

	public void onActivityPause() {
		send(new AnalyticsEvent(AnalyticsEvent.EventType.APP_PAUSE));
	}

	/**
	 * Tracks an action with the given metrics maps merged into one; null maps are skipped.
	 */
	public void trackAction(String eventName, Map<String, Object>... metrics) {
		sendWithDeviceState(new AnalyticsEvent(AnalyticsEvent.EventType.ACTION, eventName, merge(metrics)));
	}

	public void trackState(String eventName, String pageName, Map<String, Object>... metrics) {
		sendWithDeviceState(new AnalyticsEvent(AnalyticsEvent.EventType.STATE, eventName, merge(metrics), pageName));
	}

	/**
	 * The data is copied, so the caller may go on changing its map.
	 */
	public void trackMedia(String eventName, Map<String, Object> mediaData) {
		send(new AnalyticsEvent(AnalyticsEvent.EventType.MEDIA, eventName, merge(mediaData)));
	}

	public void trackURLClick(String url, UrlDestination destination, Map<String, Object>... metrics) {
		Map<String, Object> data = merge(metrics);
		// url and destination are added after the merge, so they replace same-named keys from
		// metrics. destination must not be null, because toString is called on it.
		data.put("dps.url.name", url);
		data.put("dps.url.destination", destination.toString());
		sendWithDeviceState(new AnalyticsEvent(AnalyticsEvent.EventType.ACTION, "URLClick", data));
	}

	/**
	 * Copies each non-null map into a new HashMap in argument order, so a later map wins on a
	 * shared key: {a=1} then {a=2} gives {a=2}. An explicit null array gives an empty map.
	 */
	private static Map<String, Object> merge(Map<String, Object>... metrics) {
		Map<String, Object> data = new HashMap<String, Object>();
		if (metrics != null) {
			for (Map<String, Object> map : metrics) {
				if (map != null) {
					data.putAll(map);
				}
			}
		}
		return data;
	}

	private void sendWithDeviceState(AnalyticsEvent event) {
		// Network and orientation are sampled now, on the caller's thread, not when the queue
		// reaches the event.
		event.addNetwork(_networkUtils.isOnline());
		event.addOrientation(_deviceUtils.getCurrentOrientation());
		send(event);
	}

	private void send(AnalyticsEvent event) {
		// sendToTarget appends the message to the looper's queue with no delay, which keeps events
		// in call order.
		_handler.obtainMessage(1, event).sendToTarget();
	}
}
