/*
 * Opens Europe, makes the server hold its contents so a pin stays in progress, and taps the pin
 * button. A second tap brings up a dialog, and the test confirms the cancel. After the operation
 * manager has dropped the pin, the server is released, and the test checks that the first
 * operation ended CANCELLED with Europe back to no pin state. A third tap must then pin Europe and
 * store both articles.
 */
package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationState;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J41: a running pin of europe is cancelled through the pin button's dialog, and a tap on the button pins it again. */
@RunWith(RobolectricTestRunner.class)
public class PinCancelTest extends PinTestSupport {

    @Test
    public void cancellingAPinAndPinningAgainStoresEuropesArticles() throws Exception {
        FilteredCollection europe = (FilteredCollection) openEurope().getContentElement();
        PinManager pins = MainApplication.getApplication().getApplicationGraph().get(PinManager.class);

        // the server holds europe's files, so the pin is still running when the reader taps again
        server.holdContents(true);
        // First tap starts the pin; its downloads stall while contents are held.
        tapPinButton();
        waitFor("the pin running", () -> europe.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS));
        // The operation is kept, so its final state can be checked after the manager no longer
        // returns it.
        Operation first = pins.getPinOperation(europe);
        // a tap while the pin runs asks whether to cancel it; the reader answers yes
        tapPinButton();
        // The latest shown dialog is taken to be the cancel question; the cast fails if it is not
        // an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The manager dropping the operation shows the cancel reached it; the operation itself may
        // still be winding down.
        waitFor("the pin cancelled", () -> pins.getPinOperation(europe) == null);
        // Releasing the held contents lets the cancelled operation run to its end.
        server.holdContents(false);
        waitFor("the pin done", () -> first.isDone() && europe.isPinStateSet(FilteredCollection.PinState.NONE));
        assertEquals(OperationState.CANCELLED, first.getState());

        // Pinning again after a cancel must still store both articles.
        tapPinButton();
        waitForEuropeStored(europe);
    }
}
