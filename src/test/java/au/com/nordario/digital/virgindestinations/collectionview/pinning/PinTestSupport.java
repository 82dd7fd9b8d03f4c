/*
 * Shared steps for the pin tests. openEurope records the reader's entitlement, starts
 * CollectionActivity on Europe's navto and waits until Europe is in focus, filling _controller and
 * _context. tapPinButton reads the activity from _controller, so openEurope must run first;
 * pinEurope chains the two with waitForEuropeStored. That wait polls the pin state and searches
 * the app's external files for both article headings. deliverToPinService hands every queued
 * service start to one PinNotificationService, as the platform would.
 */
package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionFragment;
import au.com.nordario.digital.virgindestinations.collectionview.Touch;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Pins the europe collection from the app's start with the toolbar's pin button and lets PinNotificationService receive what the app sends it. */
public abstract class PinTestSupport extends AppTestSupport {

    /** Whether an .html file under the app's storage holds the given text (an article's downloaded content). */
    public static boolean onDisk(File dir, String text) throws Exception {
        // A null directory, or one listFiles cannot read (it returns null then), gives false.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Subdirectories are searched depth first; a file counts only if its name ends in
                // .html and its UTF-8 text contains the wanted text.
                if (f.isDirectory() ? onDisk(f, text)
                        : f.getName().endsWith(".html") && new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The activity showing europe, started by pinEurope. */
    protected ActivityController<CollectionActivity> _controller;

    /** The context of the collection that holds europe, set by openEurope. */
    protected CollectionContext _context;

    /** Opens europe's browse page and taps the toolbar's pin button; returns europe's collection once pinned and stored. */
    FilteredCollection pinEurope() throws Exception {
        // The cast assumes Europe's content element is a FilteredCollection; anything else throws
        // ClassCastException.
        FilteredCollection collection = (FilteredCollection) openEurope().getContentElement();
        tapPinButton();
        waitForEuropeStored(collection);
        return collection;
    }

    /** Waits until europe is pinned and both its articles are on disk. */
    static void waitForEuropeStored(FilteredCollection europe) throws Exception {
        // The whole tree under the external files directory is searched again on every poll.
        File storage = RuntimeEnvironment.application.getExternalFilesDir(null);
        // Both the PINNED state and both headings must hold in the same poll.
        waitFor("europe pinned, its articles on disk", () -> europe.isPinStateSet(FilteredCollection.PinState.PINNED)
                && onDisk(storage, "<h1>Lisbon days</h1>") && onDisk(storage, "<h1>Travel notes</h1>"));
    }

    /** The reader taps the pin button in the toolbar, once it shows. */
    void tapPinButton() throws Exception {
        CollectionActivity activity = _controller.get();
        // Refilled on every poll; after the wait it holds the visible pin buttons in the order
        // views returns them, and the first is tapped.
        List<CircleButton> shown = new ArrayList<>();
        waitFor("the toolbar's pin button", () -> {
            shown.clear();
            for (CircleButton button : views(activity.getWindow().getDecorView(), CircleButton.class)) {
                // isShown is true only when the button and all its ancestors are visible and
                // attached.
                if (button.isShown()) {
                    shown.add(button);
                }
            }
            return !shown.isEmpty();
        });
        Touch.tapOn(activity, shown.get(0));
    }

    /** Opens europe's browse page from the app's start, the reader owning europe; returns europe's element once in focus. */
    CollectionElement openEurope() throws Exception {
        // Recorded before the activity starts, so the app finds the reader owns Europe from its
        // first request.
        server.recordEntitlement("com.example.sample.europe");
        Intent intent = new Intent(RuntimeEnvironment.application, CollectionActivity.class)
                .setAction("dps.action.NAVTO").setData(Uri.parse("navto://collection/europe?openTo=browsePage"));
        // setup() brings the activity to resumed, so its fragments exist when listed below.
        _controller = Robolectric.buildActivity(CollectionActivity.class, intent).setup();
        CollectionFragment fragment = null;
        // If the manager holds several CollectionFragments, the last one listed is used.
        for (android.support.v4.app.Fragment f : _controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof CollectionFragment) {
                fragment = (CollectionFragment) f;
            }
        }
        // A final copy is needed for the lambda to capture.
        final CollectionFragment shown = fragment;
        // The context and its element in focus are filled in later, so each level is checked for
        // null before the name is compared.
        waitFor("europe in focus", () -> shown.getCollectionContext() != null
                && shown.getCollectionContext().getCollectionElementInFocus() != null
                && "europe".equals(shown.getCollectionContext().getCollectionElementInFocus().getContentElement().getName()));
        _context = shown.getCollectionContext();
        return _context.getCollectionElementInFocus();
    }

    /** Delivers the intents the app started for PinNotificationService to it, as the platform does. */
    static void deliverToPinService(Intent first) {
        ServiceController<PinNotificationService> service = null;
        // Starts from the given intent, or else the next queued start, and keeps taking queued
        // starts until none is left; each getNextStartedService call removes one.
        for (Intent started = first != null ? first : shadowOf(RuntimeEnvironment.application).getNextStartedService(); started != null;
                started = shadowOf(RuntimeEnvironment.application).getNextStartedService()) {
            if (service == null) {
                // The service is created once, with the first intent; later intents reach the same
                // instance, as one running service would get them.
                service = Robolectric.buildService(PinNotificationService.class, started).create();
            }
            // Flags 0 and start id 1 for every delivery.
            service.withIntent(started).startCommand(0, 1);
        }
        // Runs work the service posted to the main looper, such as notification updates.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
