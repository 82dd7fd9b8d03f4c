package au.com.nordario.digital.virgindestinations.entitlement;

import static org.junit.Assert.assertEquals;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.collectionview.paywall.OfferItemView;
import au.com.nordario.digital.virgindestinations.collectionview.paywall.PaywallView;
import com.android.billingstandin.BillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Buying from the paywall. In its own class (own JVM): a second paywall in one JVM did not list its offer again. */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest extends AppTestSupport {

    @Test
    public void unpaidPurchaseKeepsArticleLocked() throws Exception {
        CollectionActivity activity = EntitlementTest.openOffers();
        EntitlementTest.find(activity, OfferItemView.class).get(0).performClick();
        waitFor("the store asked", () -> BillingStandIn.buyRequestsForTest().contains("com.example.sample.premium"));
        // the store answers "not bought" (cancelled): the paywall and its offer stay
        Thread.sleep(1000);
        waitFor("idle", () -> true);
        // A count of one for each shows the paywall was neither dismissed nor rebuilt a second
        // time.
        assertEquals(1, EntitlementTest.find(activity, PaywallView.class).size());
        assertEquals(1, EntitlementTest.find(activity, OfferItemView.class).size());
    }
}
