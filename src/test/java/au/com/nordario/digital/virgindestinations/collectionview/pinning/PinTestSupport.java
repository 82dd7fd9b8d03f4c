package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import au.com.nordario.digital.virgindestinations.AppTestSupport;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionFragment;
import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Pins the europe collection from the app's start and lets PinNotificationService receive what the app sends it. */
public abstract class PinTestSupport extends AppTestSupport {

    /** Whether an .html file under the app's storage holds the given text (an article's downloaded content). */
    static boolean onDisk(File dir, String text) throws Exception {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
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

    /** Opens europe's browse page and pins it with the call PinView's button makes; returns europe's collection once pinned. */
    FilteredCollection pinEurope() throws Exception {
        CollectionElement europe = openEurope();
        FilteredCollection collection = (FilteredCollection) europe.getContentElement();
        // the HUD never shows PinView's button (see the report): this is the call the button makes
        MainApplication.getApplication().getApplicationGraph().get(PinManager.class).pinCollection(europe, collection);
        waitFor("europe pinned", () -> collection.isPinStateSet(FilteredCollection.PinState.PINNED));
        return collection;
    }

    /** Opens europe's browse page from the app's start; returns europe's element once in focus. */
    CollectionElement openEurope() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.application, CollectionActivity.class)
                .setAction("dps.action.NAVTO").setData(Uri.parse("navto://collection/europe?openTo=browsePage"));
        _controller = Robolectric.buildActivity(CollectionActivity.class, intent).setup();
        CollectionFragment fragment = null;
        for (android.support.v4.app.Fragment f : _controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof CollectionFragment) {
                fragment = (CollectionFragment) f;
            }
        }
        final CollectionFragment shown = fragment;
        // the pin button shows with europe's page, once its elements are there
        waitFor("europe in focus with its elements", () -> shown.getCollectionContext() != null
                && shown.getCollectionContext().getCollectionElementInFocus() != null
                && "europe".equals(shown.getCollectionContext().getCollectionElementInFocus().getContentElement().getName())
                && ((FilteredCollection) shown.getCollectionContext().getCollectionElementInFocus().getContentElement()).getLeadingChunk() != null);
        _context = shown.getCollectionContext();
        return _context.getCollectionElementInFocus();
    }

    /** Delivers the intents the app started for PinNotificationService to it, as the platform does. */
    static void deliverToPinService(Intent first) {
        ServiceController<PinNotificationService> service = null;
        for (Intent started = first != null ? first : shadowOf(RuntimeEnvironment.application).getNextStartedService(); started != null;
                started = shadowOf(RuntimeEnvironment.application).getNextStartedService()) {
            if (service == null) {
                service = Robolectric.buildService(PinNotificationService.class, started).create();
            }
            service.withIntent(started).startCommand(0, 1);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
