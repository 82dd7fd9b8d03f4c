/*
 * Pins Europe, then delivers every service intent the app has started to PinNotificationService
 * and looks for the posted notification titled Europe. After the activity is torn down, the
 * notification's saved content intent goes to the service as if the reader had tapped it. The
 * service must then start CollectionActivity with Europe's browse-page navto URI.
 */
package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reader taps the notification of a finished pin to get back to Europe.
 */
@RunWith(RobolectricTestRunner.class)
public class PinNotificationTest extends PinTestSupport {

    @Test
    public void tappingTheFinishedPinNotificationOpensEurope() throws Exception {
        pinEurope();
        // null makes the helper take intents from the application's queue of started services.
        deliverToPinService(null);
        Notification done = null;
        // If several notifications share the title, the last one listed is kept.
        for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.application
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("Europe".equals(String.valueOf(n.extras.get(Notification.EXTRA_TITLE)))) {
                done = n;
            }
        }
        assertNotNull("a notification for europe", done);
        assertEquals("Download complete", String.valueOf(done.extras.get(Notification.EXTRA_TEXT)));
        // the reader has left the app, then taps the notification
        _controller.pause().stop().destroy();
        // The PendingIntent's saved intent is handed straight to the service instead of being
        // fired through the platform.
        deliverToPinService(shadowOf(done.contentIntent).getSavedIntent());
        // getNextStartedActivity removes and returns the most recent activity start recorded by
        // the application.
        Intent opened = shadowOf(RuntimeEnvironment.application).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("navto://collection/europe?openTo=browsePage", String.valueOf(opened.getData()));
    }
}
