/*
 * Asks the user what to do with a collection's offline download, choosing the wording from its pin
 * state. showDialog stores the collection element id and the collection id in the arguments, and
 * onAttach injects the dependencies. onCreateDialog then reloads both objects, picks a message and
 * decides whether the buttons resume or cancel, and builds an AlertDialog. In resume mode the
 * positive button re-pins through PinManager and the negative button unpins. Otherwise the
 * positive button unpins, logging a user cancellation if a download is in progress, and the
 * negative button only closes. Every unpin runs on the BackgroundExecutor.
 */
package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.ViewerExceptionCode;
import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.operation.exceptions.DistributionException;
import au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionOperationList;
import au.com.nordario.digital.virgindestinations.utils.DatabaseUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;

import javax.inject.Inject;

public class PinCollectionDialogFragment extends DialogFragment
{
    @Inject PinManager _pinManager;

    @Inject BackgroundExecutor _executor;

    @Inject CollectionEvents _collectionEvents;

    @Inject DatabaseUtils _databaseUtils;

    /**
     * Looked up by id in onCreateDialog; it stays null when the query throws SQLException, and is
     * handed to pinCollection as it is.
     */
    private CollectionElement _collectionElement = null;

    private FilteredCollection _collection = null;

    /**
     * Skips when the activity or manager is null or a dialog tagged PinCollectionDialog already
     * exists; executePendingTransactions makes that tag visible to the next call at once. Only ids
     * go into the bundle, so both objects are read again from the database when the dialog is
     * created.
     */
    public static void showDialog(Activity activity, CollectionElement collectionElement, FilteredCollection collection)
    {
        // null check happens here!
        FragmentManager manager = activity == null ? null : activity.getFragmentManager();
        if (manager != null && manager.findFragmentByTag("PinCollectionDialog") == null) {
            PinCollectionDialogFragment fragment = new PinCollectionDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("collectionElementId", collectionElement.getId());
            bundle.putString("collectionId", collection.getId());
            fragment.setArguments(bundle);
            fragment.show(manager, "PinCollectionDialog");
            manager.executePendingTransactions();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Injected here because onCreateDialog needs _databaseUtils and _pinManager before the
        // dialog exists.
        MainApplication app = (MainApplication)activity.getApplicationContext();
        app.getApplicationGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle bundle = getArguments();
        Resources r = getResources();

        if (bundle != null) {
            // -1 is the default for a missing key, so an absent element id leads to the exception
            // below.
            Integer collectionElementId = bundle.getInt("collectionElementId", -1);
            if (collectionElementId != -1) {
                // Guard database access with the shared lock
                synchronized (CollectionElement.DATABASE_LOCK) {
                    try {
                        _collectionElement = CollectionElement.getDao().queryForId(collectionElementId);
                    }
                    catch (SQLException e) {
                        // ignored
                    }
                }
            }
            else {
                throw new IllegalStateException("Bundle should contain a CollectionElement Id");
            }


            String collectionId = bundle.getString("collectionId");
            if (collectionId != null) {
                // Fetch the collection being pinned
                _collection = _databaseUtils.getFilteredCollection(collectionId);
            } else {
                throw new IllegalStateException("Bundle should contain a Collection Id");
            }
        } else {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }

        AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());

        // Set the appropriate message, interaction and button captions for this dialog
        String message = "";
        // These defaults hold unless a branch below changes them; with resumeDownload false, the
        // positive button unpins.
        Boolean resumeDownload = false;
        int positiveBtnCaptionResourceId = 2131230888;
        int negativeBtnCaptionResourceId = 2131230795;

        // The checks run in order: PINNED, then PINNED_WITH_ERROR, then the pin operation, and the
        // first match wins. If isPinStateSet reports both PINNED and PINNED_WITH_ERROR, the user
        // gets the fully downloaded message with no resume.
        if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
            // Collection has been fully downloaded
            message = String.format(r.getString(2131230879), _collection.getTitle());
        }
        else if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
            // Collection has some errors
            message = r.getString(2131230861);
            resumeDownload = true;
        }
        else {
            // A null operation, or any state other than FAILED, falls through to the default
            // message; only a FAILED operation switches to resume mode.
            PinCollectionOperationList pinOperation = _pinManager.getPinOperation(_collection);
            if (pinOperation != null  &&  OperationState.FAILED == pinOperation.getState()) {
                Throwable throwable = pinOperation.getThrowable();
                // A DistributionException with NETWORK_UNAVAILABLE gets its own message; any other
                // throwable, including null, gets the general error message.
                if (throwable instanceof DistributionException && ((DistributionException) throwable).getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                    message = r.getString(2131230862);
                } else {
                    message = r.getString(2131230861);
                }
                // The error code is logged only for a DistributionException; for any other
                // throwable the last argument is null.
                DpsLog.d(DpsLogCategory.PINNING, "Pin dialog showing message %s due to throwable %s and error code %s",
                        message, throwable, throwable instanceof DistributionException ? ((DistributionException) throwable).getErrorCode() : null);
                resumeDownload = true;
            }
            else {
                message = r.getString(2131230878);
            }
        }

        // The message is parsed as HTML, so markup in the resource strings or in the formatted
        // collection title is rendered.
        adBuilder.setMessage(Html.fromHtml(message));

        // Copied into a final local so the anonymous listeners can read it.
        final Boolean resume = resumeDownload;
        adBuilder.setPositiveButton(positiveBtnCaptionResourceId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Resuming calls pinCollection directly in the click handler; only unpinning goes
                // through the executor.
                if (resume) {
                    _pinManager.pinCollection(_collectionElement, _collection);
                }
                else {
                    // Unpin on a background thread
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Log download terminated on user cancellation
                            if (_collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)) {
                                _collectionEvents.trackDownloadTerminatedByUserCancellation(_collection);
                            }
                            _pinManager.unpinCollection(_collection);
                        }
                    });
                }
                dialog.dismiss();
            }
        });

        adBuilder.setNegativeButton(negativeBtnCaptionResourceId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // In resume mode the negative button unpins the collection; otherwise it only
                // closes the dialog.
                if (resume) {
                    // Unpin on a background thread
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            _pinManager.unpinCollection(_collection);
                        }
                    });
                }
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = adBuilder.create();
        // show comes before findViewById because an AlertDialog sets up its content views,
        // including android.R.id.message, only once it is created, and centering the text needs
        // that view.
        alertDialog.show();

        TextView msgText = (TextView)alertDialog.findViewById(android.R.id.message);
        msgText.setGravity(Gravity.CENTER);

        return alertDialog;
    }
}
