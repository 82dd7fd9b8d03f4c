/*
 * Tests the app's entitlement flow against the entitlement service at server.url(): device
 * registration at start, the paywall over a protected article, and the offers listed by the
 * paywall and by the toolbar. Its static helpers, which open the activity, search the shown views,
 * read the entitlement preferences and call the service as the registered device, are also
 * imported by MeteringTest, so changing them changes both test classes.
 */
package au.com.nordario.digital.virgindestinations.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.DialogFragment;
import android.net.Uri;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.collectionview.Touch;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.collectionview.paywall.OfferItemView;
import au.com.nordario.digital.virgindestinations.collectionview.paywall.PaywallView;
import com.android.billingstandin.BillingStandIn;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EntitlementTest extends AppTestSupport {

    /**
     * Walks the view tree depth-first and adds each view of the type that is shown, in tree order;
     * isShown also needs every ancestor visible, so a hidden group contributes nothing although
     * its children are still visited.
     */
    static <T extends View> List<T> find(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view) && view.isShown()) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
        return out;
    }

    /**
     * Starts from the decor view so toolbar and content are both searched; a dialog has its own
     * window and needs the three-argument form with its own root.
     */
    public static <T extends View> List<T> find(CollectionActivity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type, new ArrayList<T>());
    }

    /**
     * A null link opens the activity with a plain intent; otherwise the intent carries the NAVTO
     * action with the link as data. setup moves the activity through create, start, post-create,
     * resume and visible before the controller is returned.
     */
    static ActivityController<CollectionActivity> open(String navTo) {
        Intent intent = new Intent(RuntimeEnvironment.application, CollectionActivity.class);
        if (navTo != null) {
            intent.setAction("dps.action.NAVTO").setData(Uri.parse(navTo));
        }
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup();
    }

    /**
     * Only whole texts match, e.g. Premium guide does not match a view showing Premium guide (1),
     * and only shown views are compared.
     */
    static boolean showsText(View root, String text) {
        for (TextView view : find(root, TextView.class, new ArrayList<TextView>())) {
            if (text.equals(String.valueOf(view.getText()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The file name must equal the one the app writes its device id, ticket and preview count to;
     * a different name would read an empty file and every lookup would return its default.
     */
    static SharedPreferences entitlementPrefs() {
        return RuntimeEnvironment.application.getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE);
    }

    /** A call to the stand-in's entitlement service as the app's registered device. */
    static HttpURLConnection asDevice(String method, String rest) throws Exception {
        // Before registration both values are null and would end up as the text null in the path
        // and the header, so callers wait for registration first.
        SharedPreferences prefs = entitlementPrefs();
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/entitlement/devices/" + prefs.getString("deviceId", null)
                + "/applications/sample-publication/" + rest).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + prefs.getString("deviceTicket", null));
        return c;
    }

    @Test
    public void startRegistersDevice() throws Exception {
        open(null);
        SharedPreferences prefs = entitlementPrefs();
        // Both values are polled until present, since the check below needs the id and the ticket
        // together.
        waitFor("device id", () -> prefs.getString("deviceId", null) != null && prefs.getString("deviceTicket", null) != null);
        // the stand-in knows the stored device and accepts its ticket
        assertEquals(200, asDevice("GET", "previews").getResponseCode());
    }

    @Test
    public void protectedArticleShowsPaywall() throws Exception {
        CollectionActivity activity = open("navto://article/premium-guide").get();
        waitFor("paywall", () -> !find(activity, PaywallView.class).isEmpty());
        assertTrue(showsText(find(activity, PaywallView.class).get(0), "Premium guide"));
        // behind it the article's picture, drawn as a display draws it
        waitFor("the paywall's background picture", () -> {
            // Each poll first calls Touch.frames with 100 and only then looks for the drawable, so
            // the check is repeated after every such call.
            Touch.frames(activity, 100);
            return find(activity, PaywallView.class).get(0).getBackgroundImageView().getDrawable() != null;
        });
    }

    /** The premium guide opened inside the subscription collection that sells it: its paywall lists the stand-in's offer. */
    static CollectionActivity openOffers() throws Exception {
        // The link names the premium collection before the article, so the article is opened
        // inside that collection.
        CollectionActivity activity = open("navto://collection/premium/article/premium-guide").get();
        waitFor("paywall", () -> !find(activity, PaywallView.class).isEmpty());
        PaywallView paywall = find(activity, PaywallView.class).get(0);
        // performClick runs the view's click handling directly, without any touch event.
        paywall.findViewById(R.id.view_contentElement_paywall_accessDenied_tapForOptions).performClick();
        waitFor("the offer", () -> {
            List<OfferItemView> offers = find(activity, OfferItemView.class);
            // Exactly one offer must be shown, carrying the title, the description and the price
            // constant from BillingStandIn.
            return offers.size() == 1 && showsText(offers.get(0), "Premium guide") && showsText(offers.get(0), "Unlocks the premium guide.")
                    && showsText(offers.get(0), BillingStandIn.PRICE);
        });
        return activity;
    }

    @Test
    public void paywallListsOffer() throws Exception {
        // All the checks of this test are in openOffers.
        openOffers();
    }

    /** J33: the premium collection is not entitled and has an offer: the toolbar's offers item shows its offers. */
    @Test
    public void toolbarOffersItemShowsTheOffers() throws Exception {
        CollectionActivity activity = open("navto://collection/premium?openTo=browsePage").get();
        List<ActionMenuItemView> item = new ArrayList<>();
        waitFor("the toolbar's offers item", () -> {
            // The list is cleared on each poll so views found in an earlier pass do not count.
            item.clear();
            for (ActionMenuItemView shown : find(activity, ActionMenuItemView.class)) {
                if (shown.getItemData().getItemId() == R.id.action_offers) {
                    item.add(shown);
                }
            }
            return !item.isEmpty();
        });
        Touch.tapOn(activity, item.get(0));
        // The dialog fragment is looked up right after the tap with no wait, so the tap must add
        // it under the tag PaywallDialog at once.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("PaywallDialog");
        View shown = dialog.getDialog().getWindow().getDecorView();
        // The dialog has its own window, so the search starts from its decor view rather than the
        // activity's.
        PaywallView paywall = find(shown, PaywallView.class, new ArrayList<PaywallView>()).get(0);
        paywall.findViewById(R.id.view_contentElement_paywall_accessDenied_tapForOptions).performClick();
        waitFor("the offer", () -> {
            List<OfferItemView> offers = find(shown, OfferItemView.class, new ArrayList<OfferItemView>());
            return offers.size() == 1 && showsText(offers.get(0), "Premium guide") && showsText(offers.get(0), BillingStandIn.PRICE);
        });
        // nothing is bought: the collection stays locked, and its toolbar keeps offering
        assertTrue(item.get(0).isShown());
    }
}
