/*
 * Creates AlertDialog builders tied to the activity that MainApplication reports as current, and
 * logs an error instead when there is none.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.app.Activity;
import android.app.AlertDialog;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils {

    @Inject
    PreferencesService _preferencesService;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    public AlertUtils() { }

    /**
     * Returns null when there is no current activity, so every caller must check for null before
     * building a dialog. An activity context is used because an alert dialog needs an activity
     * window.
     */
    public AlertDialog.Builder createAlertBuilder() {
        AlertDialog.Builder builder = null;
        Activity currentActivity = MainApplication.getCurrentActivity();

        // If no current activity can't show alert.
        if (currentActivity != null) {
            builder = new AlertDialog.Builder(MainApplication.getCurrentActivity());
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        }

        return builder;
    }
}
