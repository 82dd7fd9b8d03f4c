/*
 * Tests ProofingService through intents built by action. An enable action should post the proofing
 * notification, a disable action should make the service stop itself, and destroying it should
 * remove the notification. A second test presses the proofing screen's turn-off button and checks
 * that it sends the disable action to the service and finishes the screen.
 */
package au.com.nordario.digital.virgindestinations.proofing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Proofing, which no screen of this build turns on: the service driven by its intents, and the proofing screen's turn-off button. */
@RunWith(RobolectricTestRunner.class)
public class ProofingTest extends AppTestSupport {

    private static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), ProofingService.class).setAction(action);
    }

    @Test
    public void enableShowsTheProofingNotificationAndDisableStopsTheService() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The startCommand arguments are flags 0 and start id 1; the later command uses start id
        // 2.
        ServiceController<ProofingService> controller = Robolectric.buildService(ProofingService.class, action("dps.action.ENABLE_PROOFING"))
                .create().startCommand(0, 1);
        // The notification is looked up by the id it is posted under; a null here means enabling
        // posted nothing.
        assertNotNull(shadowOf(notifications).getNotification(40083));

        controller.withIntent(action("dps.action.DISABLE_PROOFING")).startCommand(0, 2);
        // isStoppedBySelf is true only if the service stopped itself, rather than the test
        // stopping it.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // The notification is checked only after destroy, once the service's own teardown has run.
        assertNull(shadowOf(notifications).getNotification(40083));
    }

    @Test
    public void turnOffButtonSendsDisableProofing() {
        ProofingActivity activity = Robolectric.buildActivity(ProofingActivity.class).setup().get();
        activity.findViewById(R.id.proofing_disable_button).performClick();

        // The shadow records the service intent the click sent, so its target and action can be
        // checked without starting the service.
        Intent sent = shadowOf(activity).getNextStartedService();
        assertEquals(ProofingService.class.getName(), sent.getComponent().getClassName());
        assertEquals("dps.action.DISABLE_PROOFING", sent.getAction());
        assertTrue(activity.isFinishing());
    }
}
