/*
 * A singleton that looks up the system NotificationManager once, from the application context,
 * when it is constructed; no method of the class reads the stored manager.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.app.NotificationManager;
import android.content.Context;

import au.com.nordario.digital.virgindestinations.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper {
    private NotificationManager _notificationManager;

    @Inject
    public NotificationHelper() {
        _notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

}
