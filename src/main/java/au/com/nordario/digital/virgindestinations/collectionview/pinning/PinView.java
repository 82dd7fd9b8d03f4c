/*
 * Shows a pin button for one collection, with an icon and a progress wheel that reflect either the
 * manager's running pin operation or the collection's stored pin state. postConstruct must run
 * after the layout is inflated and before setCollection, because it sets up the manager, thread
 * helper and child views that every later method uses. setCollection moves the change subscription
 * to the new collection and calls updateOperation. updateOperation either follows a running
 * operation through its state-change signal or maps the stored state to one of four visual states.
 * The signal handlers post their view work to the UI thread, compare against _collection under the
 * view's monitor, and drop updates for a collection that is no longer shown.
 */
package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.collectionview.view.OperationProgressWheel;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionOperationList;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.concurrent.CalledFromWrongThreadException;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * PinView is a pin button that can be selected.
 * It also overlays a progress wheel on top to show the pin progression.
 */
public class PinView extends FrameLayout
{
    /**
     * Kept from the constructor; the click listener casts it to Activity to show the dialog, so
     * the view must be inflated with an Activity context.
     */
    private Context _context = null;
    /**
     * Null until postConstruct; while null, the attach and detach hooks skip all signal work.
     */
    private PinManager _pinManager = null;
    private ThreadUtils _threadUtils = null;
    private CollectionEvents _collectionEvents = null;
    /**
     * Passed with the collection to pinCollection and to the dialog; setCollection replaces it
     * together with _collection.
     */
    private CollectionElement _collectionElement = null;
    /**
     * The collection currently shown. setCollection, updateOperation and the handlers read or
     * write it under this view's monitor, and signal payloads are matched to it by reference
     * identity.
     */
    private FilteredCollection _collection = null;

    /**
     * Child views looked up in postConstruct; they stay null before that call.
     */
    private CircleButton _circleButton = null;
    private OperationProgressWheel _progressWheel = null;
    private ImageView _imageView = null;

    public PinView(Context context, AttributeSet set)
    {
        super(context, set);
        _context = context;
        // The container itself is hidden from accessibility; the circle button carries the spoken
        // state through its delegate.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Call once after the layout containing circle_button, progress_wheel and icon_view is
     * inflated into this view; setCollection depends on the fields set here.
     */
    public void postConstruct(PinManager pinManager, ThreadUtils threadUtils, CollectionEvents collectionEvents)
    {
        _pinManager = pinManager;
        _threadUtils = threadUtils;
        _collectionEvents = collectionEvents;

        // Subscribes while the view is attached; detaching removes this handler. It fires for
        // every collection the manager starts pinning and is filtered by identity below.
        _pinManager.getOperationAddedSignal().add(_collectionAddedHandler);

        // Set up views.
        _circleButton = (CircleButton)dpsFindViewById(R.id.circle_button);
        _circleButton.setOnClickListener(_pinButtonClickListener);

        _progressWheel = (OperationProgressWheel)dpsFindViewById(R.id.progress_wheel);
        // Starts the wheel empty so that no progress shows before a collection is set.
        _progressWheel.setImmediateProgress(0.0f);

        _imageView = (ImageView)dpsFindViewById(R.id.icon_view);

        // The delegate builds a localized status each time the button's node info is requested,
        // separate from the fixed content descriptions that the state setters put on this view.
        ViewCompat.setAccessibilityDelegate(_circleButton, new AccessibilityDelegateCompat()
        {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info)
            {
                super.onInitializeAccessibilityNodeInfo(host, info);

                // Lock collection view synchronously during this. Don't want _collection changing at same time.
                FilteredCollection collection = null;
                synchronized(PinView.this)
                {
                    collection = _collection;
                }

                // A hidden view or a missing collection leaves the node text at its default.
                if (getVisibility() != View.VISIBLE || collection == null)
                    return;

                // A running operation from the manager takes precedence over the stored pin state.
                PinCollectionOperationList op = _pinManager.getPinOperation(collection);

                CharSequence message = null;
                Context context = MainApplication.getAppContext();

                // With no operation, the stored state picks the message. PIN_IN_PROGRESS reports 0
                // percent because there is no progress object to read. An unmatched state logs an
                // error and leaves the message null.
                if (op == null)
                {
                    if (collection.isPinStateSet(FilteredCollection.PinState.PINNED))
                        message = context.getString(R.string.collection_view_pin_status_message_pinned);
                    else
                        if (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS))
                            message = context.getString(R.string.collection_view_pin_status_message_in_progress, 0);
                    else
                        if (collection.isPinStateSet(FilteredCollection.PinState.NONE))
                            message = context.getString(R.string.collection_view_pin_status_message_downloadable);
                    else
                        DpsLog.e(DpsLogCategory.PINNING, "Unable to determine pin state of collection for accessibility");
                }
                else
                {
                    // FAILED and COMPLETED get fixed messages; every other state is reported as in
                    // progress with a percentage.
                    switch(op.getState())
                    {
                        case FAILED:
                        {
                            message = context.getString(R.string.collection_view_pin_status_message_error);
                            break;
                        }
                        case COMPLETED:
                        {
                            message = context.getString(R.string.collection_view_pin_status_message_pinned);
                            break;
                        }
                        default:
                        {
                            OperationProgress progress = op.getProgress();
                            // The value is multiplied by 100 and truncated, so 0.456 gives 45; a
                            // null progress reports 0.
                            int percent = progress == null ? 0 : (int)(progress.getProgressPercent() * 100.0);
                            message = context.getString(R.string.collection_view_pin_status_message_in_progress, percent);
                            break;
                        }
                    }
                }

                // A null message, from an unmatched pin state, leaves the default node text in
                // place.
                if (!TextUtils.isEmpty(message))
                    info.setText(message);
            }
        });
    }

    // Package-private hook that just returns findViewById.
    View dpsFindViewById(int id)
    {
        return findViewById(id);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Skipped before postConstruct, when no manager is set.
        if (_pinManager != null)
        {
            // Removing first keeps the handler registered once, even when postConstruct already
            // added it before the view was attached.
            _pinManager.getOperationAddedSignal().remove(_collectionAddedHandler);
            _pinManager.getOperationAddedSignal().add(_collectionAddedHandler);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // A detached view then receives no operation-added callbacks until it is attached again.
        if (_pinManager != null)
            _pinManager.getOperationAddedSignal().remove(_collectionAddedHandler);
        super.onDetachedFromWindow();
    }

    /**
     * Synchronized so the handlers never see the element and the collection half swapped. It needs
     * postConstruct first and must run on the main thread, because updateOperation throws
     * otherwise. Passing null shows the unpinned state.
     */
    public synchronized void setCollection(CollectionElement collectionElement, FilteredCollection collection)
    {
        _collectionElement = collectionElement;

        // The old collection is unsubscribed before the switch, so its later pin-state changes
        // cannot repaint this view.
        if (_collection != null)
            _collection.getChangedSignal().remove(_collectionChangedHandler);

        _collection = collection;

        if (_collection != null)
        {
            DpsLog.d(DpsLogCategory.PINNING, "Setting collection to PinView %s", _collection.getName());

            _collection.getChangedSignal().add(_collectionChangedHandler);

            // Resume if needed.
            if (_collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS))
                _pinManager.pinCollection(collectionElement, collection);
        }

        // Repaints at once for the new collection, and subscribes to its operation if one exists.
        updateOperation();
    }

    /** Handles the new Operation for this collection if exists, and setPinned/setUnpinned if an operation doesn't exist */
    private synchronized void updateOperation()
    {
        // Ensure on main thread - queries _collection and updates views.
        if (!_threadUtils.isMainThread())
        {
            // Fails fast because this method touches views and _collection, which only the main
            // thread may change.
            throw new CalledFromWrongThreadException("Must be called from main thread.");
        }

        if (_collection == null)
        {
            setUnpinned();
        }
        else
        {
            // An operation from the manager wins over the collection's stored state.
            PinCollectionOperationList operation = _pinManager.getPinOperation(_collection);
            if (operation != null)
            {
                // Subscribes first, then dispatches once by hand so the current state shows
                // without waiting for the next change.
                operation.getStateChangeSignal().add(_operationStateChangeHandler);
                _operationStateChangeHandler.onDispatch(operation);
            }
            else
            {
                // With no operation, PINNED shows the completed icon, PINNED_WITH_ERROR shows the
                // error icon, and any other state, including a stored in-progress state, shows
                // unpinned.
                if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED))
                    setPinned();
                else
                    if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR))
                        setFailed();
                else
                    setUnpinned();
            }
        }
    }

    /**
     * Each of the four state setters sets the icon, the wheel and this view's content description
     * together. All of them except setPinInProgress detach the wheel from any operation before
     * setting a fixed progress.
     */
    private void setUnpinned()
    {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to unpinned.");
        _imageView.setImageResource(R.drawable.ic_pin_inactive_48dp);
        _progressWheel.setOperation(null);
        _progressWheel.setImmediateProgress(0.0f);

        setContentDescription(UNPINNED);
    }

    private void setPinInProgress(Operation operation)
    {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to pin in progress.");
        _imageView.setImageResource(R.drawable.ic_pin_downloading_48dp);
        // The wheel tracks the operation's progress itself, so no immediate value is set here.
        _progressWheel.setOperation(operation);

        setContentDescription(IN_PROGRESS);
    }

    private void setPinned()
    {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to pinned.");
        _imageView.setImageResource(R.drawable.ic_pin_downloaded_48dp);
        _progressWheel.setOperation(null);
        // A full wheel marks a completed pin.
        _progressWheel.setImmediateProgress(1.0f);

        setContentDescription(PINNED);
    }

    private void setFailed()
    {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to failed.");
        _imageView.setImageResource(R.drawable.ic_pin_error_48dp);
        _progressWheel.setOperation(null);
        _progressWheel.setImmediateProgress(0.0f);

        setContentDescription(ERROR);
    }

    /**
     * Fixed content descriptions for this view, kept apart from the localized strings that the
     * button's accessibility delegate speaks.
     */
    private final String UNPINNED = "unpinned";
    private final String IN_PROGRESS = "pin in progress";
    private final String ERROR = "error pinning";
    private final String PINNED = "pinned";

    /**
     * Fired by the manager for every pin operation it starts. Only a payload that is the same
     * reference as the shown collection triggers updateOperation, which then subscribes to the new
     * operation.
     */
    private final Signal.Handler<FilteredCollection> _collectionAddedHandler = new Signal.Handler<FilteredCollection>()
    {
        @Override
        public void onDispatch(FilteredCollection collection)
        {
            // Lock collection for this.
            synchronized(PinView.this)
            {
                if (collection == _collection)
                {
                    // Posted because updateOperation throws when it runs off the main thread.
                    _threadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateOperation();
                        }
                    });
                }
            }
        }
    };

    /**
     * Receives each state change of an operation subscribed in updateOperation, possibly off the
     * main thread.
     */
    private final Signal.Handler<Operation<OperationProgress>> _operationStateChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(Operation<OperationProgress> operation)
        {
            // Once the operation is done, the handler unsubscribes itself, but the final state is
            // still applied below.
            if (operation.isDone())
                operation.getStateChangeSignal().remove(this);

            // The cast holds because the only subscription, in updateOperation, uses an operation
            // returned by getPinOperation.
            final PinCollectionOperationList pinOperation = (PinCollectionOperationList)operation;

            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Lock collection with this to ensure it doesn't change.
                    synchronized(PinView.this)
                    {
                        // The state is checked on the UI thread at run time, so an update for a
                        // collection that has since been replaced is dropped.
                        if (pinOperation.getCollection() == _collection)
                        {
                            switch (pinOperation.getState())
                            {
                                // FAILED and COMPLETED also speak an announcement, CANCELLED
                                // reverts to unpinned, and any other state points the wheel at the
                                // operation.
                                case FAILED:
                                    setFailed();
                                    _circleButton.announceForAccessibility(MainApplication.getAppContext().getString(R.string.collection_view_pin_accesibility_announce_error));
                                    break;
                                case COMPLETED:
                                    setPinned();
                                    _circleButton.announceForAccessibility(MainApplication.getAppContext().getString(R.string.collection_view_pin_status_message_pinned));
                                    break;
                                case CANCELLED:
                                    setUnpinned();
                                    break;
                                default:
                                    setPinInProgress(pinOperation);
                                    break;
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Acts only on pinState entries in a batch of property changes, and each matching entry posts
     * its own refresh.
     */
    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangedHandler = new Signal.Handler<List<PropertyChange<Collection>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Collection>> propertyChanges)
        {
            for (PropertyChange<Collection> propChange : propertyChanges)
            {
                if ("pinState".equals(propChange.getPropertyName()))
                {
                    _threadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            synchronized (PinView.this)
                            {
                                // The stored state is re-read on the UI thread rather than taken
                                // from the change. PIN_IN_PROGRESS matches no branch, so the
                                // visuals stay as the operation handler last set them.
                                if (_collection != null)
                                {
                                    if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED))
                                    {
                                        setPinned();
                                    }
                                    else if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR))
                                    {
                                        setFailed();
                                    }
                                    else if (!_collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS))
                                    {
                                        setUnpinned();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    private final View.OnClickListener _pinButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // A null collection only logs. Any state other than NONE, including in-progress, error
            // and pinned, opens the dialog. NONE starts pinning and records a download-start
            // event.
            if (_collection == null)
            {
                DpsLog.e(DpsLogCategory.PINNING, "Collection was null when pin icon was clicked.");
            }
            else if (!_collection.isPinStateSet(FilteredCollection.PinState.NONE))
            {
                // Show a dialog asking users if they want to unpin the collection.
                PinCollectionDialogFragment.showDialog((Activity) _context, _collectionElement, _collection);
            }
            else
            {
                // The view is not changed here; it waits for the manager's signals to update it.
                _pinManager.pinCollection(_collectionElement, _collection);

                // Track download (pinning)
                _collectionEvents.trackDownloadStart(_collection);

            }
        }
    };
}
