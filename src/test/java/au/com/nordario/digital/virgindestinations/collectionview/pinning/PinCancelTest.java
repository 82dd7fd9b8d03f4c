package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationState;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J41: a running pin of europe is cancelled through the pin button's dialog, and pinning again completes. */
@RunWith(RobolectricTestRunner.class)
public class PinCancelTest extends PinTestSupport {

    @Test
    public void cancellingAPinAndPinningAgainStoresEuropesArticles() throws Exception {
        CollectionElement element = openEurope();
        FilteredCollection europe = (FilteredCollection) element.getContentElement();
        PinManager pins = MainApplication.getApplication().getApplicationGraph().get(PinManager.class);

        // the HUD never shows PinView's button (see PinTestSupport): these are the calls its taps make;
        // the server holds europe's files, so the pin is still running when the reader taps again
        server.holdContents(true);
        Operation first = pins.pinCollection(element, europe);
        while (europe.isPinStateSet(FilteredCollection.PinState.NONE)) {
            Thread.sleep(2);
        }
        // a tap while the pin runs asks whether to cancel it; the reader answers yes
        PinCollectionDialogFragment.showDialog(_controller.get(), element, europe);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the pin cancelled", () -> pins.getPinOperation(europe) == null);
        server.holdContents(false);
        waitFor("the pin done", () -> first.isDone() && europe.isPinStateSet(FilteredCollection.PinState.NONE));
        assertEquals(OperationState.CANCELLED, first.getState());

        pins.pinCollection(element, europe);
        waitFor("europe pinned", () -> europe.isPinStateSet(FilteredCollection.PinState.PINNED));
        File storage = RuntimeEnvironment.application.getExternalFilesDir(null);
        assertTrue(onDisk(storage, "<h1>Lisbon days</h1>") && onDisk(storage, "<h1>Travel notes</h1>"));
    }
}
