/*
 * Opens a URI in another app through an ACTION_VIEW intent and reports whether any activity
 * accepted it. handleUri builds the intent, adds a MIME type for file URIs, and starts it from the
 * current activity or, when there is none, from the injected context. handleUriWithAnalytics wraps
 * it and records a device-browser URL click only after a successful start.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker;
import au.com.nordario.digital.virgindestinations.analytics.metrics.OverlayMetrics;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.articlemodel.parser.OverlayType;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands links the app does not show itself to the device, as an ACTION_VIEW intent.
 */
@Singleton
public class ExternalIntentHandler {

	private final Context _context;
	private final AnalyticsTracker _analyticsTracker;

	@Inject
	public ExternalIntentHandler(Context context, AnalyticsTracker analyticsTracker) {
		_context = context;
		_analyticsTracker = analyticsTracker;
	}

	/**
	 * @return true if an activity took the link, false if none could open it
	 */
	public boolean handleUri(Uri uri) {
		// A null URI is reported as not handled without building an intent.
		if (uri == null) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (UriUtils.isFileUri(uri)) {
			// Setting the type lets receivers that filter on MIME type match a local file;
			// setDataAndType replaces the data from the constructor with the same URI.
			intent.setDataAndType(uri, UriUtils.getMimeType(uri));
		}
		// Started from the current activity when there is one, so the other app opens on top of this task.
		Activity activity = MainApplication.getCurrentActivity();
		try {
			if (activity != null) {
				activity.startActivity(intent);
			} else {
				// Starting an activity from a non-activity context needs a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				_context.startActivity(intent);
			}
			return true;
		} catch (RuntimeException e) {
			// No activity for the link, or the system refuses to pass it on (e.g. a file URI).
			DpsLog.w(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e, "Could not open %s", uri);
			return false;
		}
	}

	/**
	 * Opens the link as handleUri does and tracks it as a click to the device browser from the given overlay.
	 */
	public boolean handleUriWithAnalytics(Uri uri, String overlayId, OverlayType overlayType) {
		boolean handled = handleUri(uri);
		if (handled) {
			// The metrics object gets no overlay, so its id and type come only from the
			// parameters.
			OverlayMetrics overlayMetrics = new OverlayMetrics((Overlay) null);
			overlayMetrics.setData("id", overlayId);
			overlayMetrics.setData("type", overlayType);
			_analyticsTracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER,
					overlayMetrics.getMapForObject());
		}
		return handled;
	}
}
