package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import android.app.Activity;
import android.net.NetworkInfo;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionOperationList;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.ActivityLifecycleService;
import au.com.nordario.digital.virgindestinations.utils.DatabaseUtils;
import au.com.nordario.digital.virgindestinations.utils.ExceptionUtils;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages the pinning (downloading to the device for viewing offline) of Collections and their Issues.
 * This class will pin one Collection at a time.
 * The most recent pin request is moved to the top of the stack and takes priority; the previously active one is paused.
 */
@Singleton
public class PinManager {

    /**
     * Keyed by the FilteredCollection instance; every lookup in this class pairs with the stack,
     * so an entry here should exist exactly while its collection sits on _pendingCollectionsStack.
     */
    private final Map<Collection, PinCollectionOperationList> _pendingPinOperationsMap = new HashMap<>();
    /**
     * The top of the stack is the collection actively pinning; every entry below it has been
     * paused. Stack matches use reference equality (==), not equals.
     */
    private final Stack<CollectionToPin> _pendingCollectionsStack = new Stack<>();
    private final OperationFactory _operationFactory;
    private final BackgroundExecutor _executor;
    private final DatabaseUtils _databaseUtils;
    private final CollectionEvents _collectionEvents;
    private final ExceptionUtils _exceptionUtils;
    private final PinUtils _pinUtils;
    private final NetworkUtils _networkUtils;
    private final SignalFactory.SignalImpl<FilteredCollection> _operationAddedSignal;
    private final PreferencesService _preferenceService;

    @Inject
    public PinManager(OperationFactory operationFactory,
                      BackgroundExecutor executor,
                      SignalFactory signalFactory,
                      NetworkUtils networkUtils,
                      ActivityLifecycleService activityLifecycleService,
                      DatabaseUtils databaseUtils,
                      PreferencesService preferenceService,
                      CollectionEvents collectionEvents,
                      ExceptionUtils exceptionUtils,
                      PinUtils pinUtils) {
        _operationFactory = operationFactory;
        _executor = executor;
        _databaseUtils = databaseUtils;
        _collectionEvents = collectionEvents;
        _exceptionUtils = exceptionUtils;
        _pinUtils = pinUtils;

        _networkUtils = networkUtils;
        // Registered in the constructor, so connectivity changes reach this singleton for its
        // whole lifetime and can retry a FAILED top-of-stack operation.
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        // Fired with the collection each time a fresh PinCollectionOperationList is placed in the
        // map, including retries after failure.
        _operationAddedSignal = signalFactory.createSignal();
        _preferenceService = preferenceService;

        // If a user is using a pre-flight apk and this is a fresh start (indicated by no account info being persisted in preferences)
        // then wipe the data from any collections that were downloaded previously
        if(MainApplication.isPreflight() && _preferenceService.getString("PreflightAccountInfo") == null){
            // Unpinning here instead of resuming means no interrupted pins are restarted on a
            // pre-flight fresh start.
            unpinAllCollections();
        }
        else {
            // Continue any collections that were interrupted
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on the background executor because it queries the database;
                    // pinCollection takes the monitor itself, so no lock is needed here.
                    List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", true);
                    DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) that have a pin state", collections.size());
                    for (FilteredCollection collection : collections) {
                        // The true argument is passed to the entitlement check; collections that
                        // fail it are unpinned rather than resumed.
                        if (!collection.isEntitled(true)) {
                            unpinCollection(collection);
                            continue;
                        }

                        if (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)) {
                            List<CollectionElement> collectionElements = _databaseUtils.getCollectionElementsWithContentElement(collection);
                            // Pinning needs a CollectionElement to start from; without one the
                            // collection is left in PIN_IN_PROGRESS and only logged.
                            if (collectionElements.isEmpty()) {
                                DpsLog.e(DpsLogCategory.PINNING, "Failed to find a CollectionElement containing a PIN_IN_PROGRESS Collection. Unable to resume pinning. %s", collection.getId());
                            } else {
                                DpsLog.d(DpsLogCategory.PINNING, "Resuming pinning of FilteredCollection %s", collection.getId());
                                // Only the first element is used; each resumed collection is
                                // pushed on top, so the last one processed ends up active and the
                                // earlier ones paused.
                                pinCollection(collectionElements.get(0), collection);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Instructs the currently pinning Operation to pause.
     * The currently pending Operation is the top item on the pending collection stack which
     * corresponds to the collection being requested.
     */
    public synchronized void pauseDownloads() {
        // Only the top of the stack is paused; the lower entries were already paused when
        // something was pushed above them.
        if (!_pendingCollectionsStack.isEmpty()) {
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection);

            if (operation == null) {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to pause pin Operation. Could not locate operation for FilteredCollection %s", collectionToPin.collection.getId());
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin manager download for FilteredCollection %s", collectionToPin.collection.getId());
                operation.pause();
            }
        } else {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received pause request. Nothing to pause in pin manager.");
        }
    }

    /**
     * Resumes the currently pending PinCollectionOperation.
     */
    public synchronized void resumeDownloads() {
        if (!_pendingCollectionsStack.isEmpty()) {
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection);

            if (operation == null) {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to resume pin Operation. Could not locate operation for FilteredCollection %s", collectionToPin.collection.getId());
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "Resuming pin manager download for FilteredCollection %s", collectionToPin.collection.getId());
                operation.resume();
            }
        } else {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received resume request. Nothing to resume in pin manager.");
        }
    }

    /**
     * Pin (download the contents of) a collection.
     *
     * @param collection The collection.
     * @return the pin operation
     */
    public synchronized Operation pinCollection(CollectionElement collectionElement, final FilteredCollection collection) {
        final String collectionId = collection.getId();
        DpsLog.i(DpsLogCategory.PINNING, "Requesting FilteredCollection become pinned: %s", collectionId);

        PinCollectionOperationList operation = null;
        CollectionToPin collectionToPin = null;
        Operation operationToReturn = null;
        FilteredCollection collectionToPause = null;
        boolean startNewOperation = false;

        // Searched from the top down, so a collection near the top is found after few steps; index
        // is kept after the loop for the remove below.
        int index = _pendingCollectionsStack.size() - 1;

        // TODO - This is very inefficient and will search the entire stack linearly with each request to pin a collection
        // since we store the references to Collection and CollectionElement objects as mappings in the Operation.
        // This could be solved by breaking apart the logic handling the Collections and the mapping of which
        // CollectionElement spawned the Collection pinning request.
        // If this entanglement were resolved, then the stack and map structure could be simplified to a queue,
        // and performance in this area would be drastically improved.
        for(; index >= 0; index--){
            CollectionToPin collectionToPinTmp = _pendingCollectionsStack.get(index);
            // Reference comparison: a different FilteredCollection object for the same id will not
            // match and gets a second stack entry.
            if(collectionToPinTmp.collection == collection){
                collectionToPin = collectionToPinTmp;
                operation = _pendingPinOperationsMap.get(collectionToPin.collection);
                DpsLog.d(DpsLogCategory.PINNING, "Found matching FilteredCollection at index %d for FilteredCollection %s", index, collectionId);
                if(operation == null) {
                    DpsLog.w(DpsLogCategory.PINNING, "Found a matching FilteredCollection but not a matching Operation when trying to pin FilteredCollection %s", collectionId);
                }
                break;
            }
        }


        // If there's a matching Operation to resume then use its current state to determine what the outcome should be
        if(collectionToPin != null && operation != null) {

            // The stack cannot be empty here because a match was found in it.
            final boolean isMatchAtTheTopOfTheStack = _pendingCollectionsStack.peek().collection == collectionToPin.collection;

            if (!isMatchAtTheTopOfTheStack) {
                // If there's an active operation on the stack that's different from the operation we're switching to
                // then make sure it's paused
                collectionToPause = _pendingCollectionsStack.peek().collection;

                // Replace the operation state in the stack
                _pendingCollectionsStack.remove(index);
                _pendingCollectionsStack.push(collectionToPin);
            }

            // Handle the case when the operation requested failed
            OperationState state = operation.getState();
            // A FAILED operation cannot be resumed, so it is dropped from the map and replaced
            // below; otherwise the existing one is resumed, even if it was already on top.
            if (state == OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.PINNING, "Matching Operation previously failed to pin. Creating a new Operation for collection %s", collectionId);

                // Swap out operation in the map with a new operation
                _pendingPinOperationsMap.remove(collectionToPin.collection);
                // collectionToPin is reused, so setOperation below attaches handlers to the new
                // operation while the stack entry stays in place.
                startNewOperation = true;
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "Resuming Operation with state %s and was not at the top of the stack for collection %s", operation.getState(), collectionId);
                operation.resume();
                operationToReturn = operation;
            }
        }
        else{
            DpsLog.d(DpsLogCategory.PINNING, "Matching Operation was not found in the stack. Starting a new pin Operation for collection %s", collectionId);
            if (!_pendingCollectionsStack.isEmpty()) {
                // Captured before the push, since after it the top would be the new entry itself.
                collectionToPause = _pendingCollectionsStack.peek().collection;
            }

            collectionToPin = new CollectionToPin(collectionElement, collection);
            _pendingCollectionsStack.push(collectionToPin);
            startNewOperation = true;
            // Network monitoring starts only when a new entry is pushed; it stops once
            // removeCollectionAndBeginNextPinInStack empties the stack.
            _networkUtils.monitorNetworkState(this);
        }

        // Pausing happens after the stack is reordered but before the new operation starts, so two
        // operations are not left running together.
        if (collectionToPause != null) {
            PinCollectionOperationList operationToPause = _pendingPinOperationsMap.get(collectionToPause);

            if (operationToPause != null) {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin Operation from collection %s", operationToPause.getCollection().getId());
                operationToPause.pause();
            } else {
                DpsLog.w(DpsLogCategory.PINNING, "We have a collection to pause but an Operation was not found for collection %s", collectionToPause.getId());
            }
        }

        if (startNewOperation) {
            DpsLog.d(DpsLogCategory.PINNING, "Starting a new pin Operation for collection %s", collectionId);
            // The operation is built with the collectionElement given to this call, which on a
            // retry can differ from the one stored in collectionToPin.
            final PinCollectionOperationList newPinOperation = _operationFactory.createPinCollectionOperationList(collectionElement, collection);
            operationToReturn = operation = newPinOperation;

            collectionToPin.setOperation(newPinOperation, new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(Operation<OperationProgress> operation) {
                    // Runs on whichever thread dispatches the removed signal, so it locks the
                    // manager before touching the map and stack.
                    synchronized (PinManager.this) {
                        // The Operation stored in the _pendingPinOperationsMap and the one we started
                        // in this closure must be the same or we have leaked an Operation
                        // TODO - Consider keeping the operation as a parameter to the listener
                        if (_pendingPinOperationsMap.get(collection) == operation) {
                            OperationState state = operation.getState();
                            // A failure stays on the stack for a retry on reconnect or resume,
                            // unless the collection is already marked PINNED_WITH_ERROR, in which
                            // case it is removed like a completion.
                            if (state == OperationState.FAILED && !collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
                                DpsLog.d(DpsLogCategory.PINNING, "Pin Operation failed. Keeping Operation to retry later for collection %s", collectionId);
                            } else {
                                // Remove the collection from the stack. Start the next pin operation.
                                DpsLog.d(DpsLogCategory.PINNING, "Pin Operation completed with state %s for collection %s", state, collectionId);
                                // This can call pinCollection again for the next entry while still
                                // holding the lock; the monitor is reentrant, so it does not
                                // deadlock.
                                removeCollectionAndBeginNextPinInStack(collection);
                            }

                            if (state == OperationState.COMPLETED) {
                                _collectionEvents.trackDownloadCompleteByPinning(collection);
                                _pinUtils.showDownloadCompletedNotification(collection);
                            } else if(state == OperationState.FAILED){
                                // TODO - these notifications can be easily displayed from the component that uses them instead of here where they are created
                                ExceptionUtils.DownloadFailureType failureType = _exceptionUtils.getDownloadFailureType(operation.getThrowable());
                                // Both FULL_DISK and OTHER show the content-not-found
                                // notification; only the analytics event differs.
                                switch (failureType) {
                                    case NETWORK:
                                        _pinUtils.showDownloadFailedNoInternetNotification(collection);
                                        break;
                                    case FULL_DISK:
                                        _pinUtils.showDownloadFailedContentNotFoundNotification(collection);
                                        _collectionEvents.trackDownloadTerminatedByNoStorage(collection);
                                        break;
                                    case OTHER:
                                        _pinUtils.showDownloadFailedContentNotFoundNotification(collection);
                                        _collectionEvents.trackDownloadTerminatedByError(collection);
                                        break;
                                    default:
                                        DpsLog.e(DpsLogCategory.PINNING, "Unhandled failure type " + failureType);
                                        break;
                                }
                            }
                        } else {
                            DpsLog.w(DpsLogCategory.PINNING, "Operation completed but was not found in the pending Operations map. %s", collectionId);
                        }

                        // Runs whether or not the operation matched, so the notification always
                        // reflects the latest map and stack.
                        PinNotificationService.updateNotificationDisplay();
                    }
                }
            },

            new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(Operation<OperationProgress> operation) {
                    final OperationState state = operation.getState();
                    // Only a move to ACTIVE refreshes the notification; other state changes are
                    // handled by the removed handler.
                    switch (state) {
                        case ACTIVE:
                            PinNotificationService.updateNotificationDisplay();
                            break;
                    }
                }
            },

            new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(Operation<OperationProgress> operation) {
                    PinNotificationService.updateNotificationProgress();
                }
            });

            // Put in the map before dispatching and starting, so listeners and early callbacks can
            // find the operation through getPinOperation.
            _pendingPinOperationsMap.put(collection, newPinOperation);
            _operationAddedSignal.dispatch(collection);

            try {
                // DoubleStartException is not expected on a newly created operation, so it is only
                // logged.
                newPinOperation.start();
            } catch (Operation.DoubleStartException e) {
                DpsLog.wtf(DpsLogCategory.PINNING, "Double starting a newly created Operation.");
            }
        }

        return operationToReturn;
    }

    /**
     * Stops any pending pin or cleanup operations and unpins a Collection.
     * This method does not care if the Collection is in the process of being pinned or not.
     *
     * @param collection The Collection
     * @return The cleanup Operation
     */
    public Operation unpinCollection(final FilteredCollection collection) {
        DpsLog.i(DpsLogCategory.PINNING, "Requesting collection become unpinned: %s", collection.getId());

        // Only the map and stack changes are locked; the unpin operation is fetched and resumed
        // outside the lock.
        synchronized (this) {
            // Stop any pending Operations
            if (_pendingPinOperationsMap.containsKey(collection)) {
                // Cancel comes before removal so that the next pin started by
                // removeCollectionAndBeginNextPinInStack does not run beside this one.
                _pendingPinOperationsMap.get(collection).cancel();
                removeCollectionAndBeginNextPinInStack(collection);
            }
        }

        // Runs even when nothing was pending, because the collection may already be pinned on
        // disk.
        Operation op = collection.getOrCreateUnpinOperation();
        op.resume();
        return op;
    }

    /**
     * Unpins the pinned collections that are no longer entitled.
     */
    public void unpinNonEntitledCollections() {

        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing collections that are not entitled");

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", true);

                for (FilteredCollection collection : collections) {
                    // Uses the no-argument entitlement check, unlike the constructor's resume
                    // pass, which passes true.
                    if (!collection.isEntitled()) {
                        unpinCollection(collection);
                    }
                }

            }
        });
    }

    /**
     * Stop and remove all pending Collection pins and unpin the Collections that have the pin State set that are stored in the database.
     **/
    public void unpinAllCollections() {

        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing all collections");

        // reset the account info persisted field (used to detect if the activity is currently in progress unpinning all collections)
        _preferenceService.setString("PreflightAccountInfo", null);

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", true);

                for (FilteredCollection collection : collections) {
                    // Mostly redundant with the query, which already leaves out PinState.NONE, but
                    // it guards against state changes after the query.
                    if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                        unpinCollection(collection);
                    }
                }

                if (MainApplication.isPreflight()) {
                    // The Adobe ID is stored only when a user profile exists; otherwise the key
                    // stays null and the next start wipes again.
                    AdobeAuthUserProfile currentUserProfile = AdobeUXAuthManager.getSharedAuthManager().getUserProfile();
                    if (currentUserProfile != null) {
                        _preferenceService.setString("PreflightAccountInfo", currentUserProfile.getAdobeID());
                    }
                }
            }
        });
    }

    /**
     * Call this when an operation is complete so we can remove it internally.
     * This method will also start the next pin operation on the stack and resume it.
     *
     * @param collection The collection to remove
     */
    private synchronized void removeCollectionAndBeginNextPinInStack(final FilteredCollection collection) {

        // Removed from the map first, so the top-of-stack lookup below cannot return this
        // collection's own operation.
        _pendingPinOperationsMap.remove(collection);
        boolean removedCollection = false;

        for (int index = 0; index <= _pendingCollectionsStack.size() - 1; index++) {
            CollectionToPin cachedCollection = _pendingCollectionsStack.get(index);
            if (cachedCollection.collection == collection) {
                // Removes the entry by object, not by index; the break keeps the loop from running
                // on a list that has changed.
                _pendingCollectionsStack.remove(cachedCollection);
                removedCollection = true;
                break;
            }
        }

        if (!_pendingCollectionsStack.isEmpty()) {
            // The next operation is now at the top of the stack
            CollectionToPin nextCollectionToPin = _pendingCollectionsStack.peek();
            Operation operation = _pendingPinOperationsMap.get(nextCollectionToPin.collection);

            if (operation != null) {
                if (removedCollection) {
                    DpsLog.d(DpsLogCategory.PINNING, "Resuming or retrying next pin operation in the stack for collection %s", nextCollectionToPin.collection.getId());
                    // Calls pinCollection instead of resume(), so a FAILED operation at the top is
                    // replaced and a paused one resumed.
                    pinCollection(nextCollectionToPin.collectionElement, nextCollectionToPin.collection);
                } else {
                    DpsLog.d(DpsLogCategory.PINNING, "Not resuming next pin operation in the stack because the collection to remove was not found - collection %s", nextCollectionToPin.collection.getId());
                }
            } else {
                DpsLog.w(DpsLogCategory.PINNING, "Next operation in the stack did not match an existing Operation - collection %s", nextCollectionToPin.collection.getId());
            }
        } else {
            // Since there are no more collections being pinned, stop monitoring the network state
            _networkUtils.stopMonitoringNetworkState(this);
            DpsLog.d(DpsLogCategory.PINNING, "Pin stack is empty. Done downloading pinned collections.");
        }
    }

    public Signal<FilteredCollection> getOperationAddedSignal() {
        return _operationAddedSignal;
    }

    public synchronized PinCollectionOperationList getPinOperation(FilteredCollection collection) {
        return _pendingPinOperationsMap.get(collection);
    }

    public synchronized CollectionToPin getTopPinCollection() {
        return _pendingCollectionsStack.isEmpty() ? null : _pendingCollectionsStack.peek();
    }

    public synchronized Stack<CollectionToPin> getPendingCollectionsClone() {
        // A shallow copy: callers can iterate without the lock, but the CollectionToPin entries
        // are shared.
        return (Stack<CollectionToPin>) _pendingCollectionsStack.clone();
    }

    /**
     * The main purpose of this class is to be a wrapper for an Operation and a Collection while an Operation is pending.
     * It also stores a utility property which is the specific CollectionElement that started the pinning request,
     * which may or may not be the same as the CollectionElement that owns the Collection.
     * To detect out of order Collections or Operations, use the Collection property.
     */
    public static class CollectionToPin {

        private PinCollectionOperationList _operation = null;
        private Signal.Handler<Operation<OperationProgress>> _removedHandler = null;
        private Signal.Handler<Operation<OperationProgress>> _stateChangedHandler = null;
        private Signal.Handler<Operation<OperationProgress>> _progressChangedHandler = null;

        public final CollectionElement collectionElement;
        public final FilteredCollection collection;

        public CollectionToPin(CollectionElement collectionElement, FilteredCollection collection) {
            this.collectionElement = collectionElement;
            this.collection = collection;
        }

        public synchronized void setOperation(PinCollectionOperationList operation,
                                 Signal.Handler<Operation<OperationProgress>> removedHandler,
                                 Signal.Handler<Operation<OperationProgress>> stateChangedHandler,
                                 Signal.Handler<Operation<OperationProgress>> progressChangedHandler) {
            _operation = operation;
            _removedHandler = removedHandler;
            // Each setOperation call adds handlers to the given operation and removes none from an
            // earlier one.
            _operation.getRemovedSignal().add(_removedHandler);
            _stateChangedHandler = stateChangedHandler;
            _operation.getStateChangeSignal().add(_stateChangedHandler);
            _progressChangedHandler = progressChangedHandler;
            _operation.getProgressSignal().add(_progressChangedHandler);
        }

        public synchronized PinCollectionOperationList getOperation() {
            return _operation;
        }
    }

    /**
     * We listen for connectivity change, and requeue the pin operation if necessary.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> change) {
            NetworkInfo oldValue = (NetworkInfo) change.getOldValue();
            NetworkInfo newValue = (NetworkInfo) change.getNewValue();
            // Fires only on a change from not connected (or unknown) to connected, not on every
            // change of network.
            if ((oldValue == null || !oldValue.isConnected()) && newValue != null && newValue.isConnected()) {
                DpsLog.d(DpsLogCategory.PINNING, "We're back online. Retrying pinning Operation if necessary.");
                retryPinningIfNecessary();
            }
        }
    };

    /**
     * We listen for CollectionActivity.onResume to requeue the pin operation if necessary.
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            // Other activities are ignored; only resuming CollectionActivity triggers a retry.
            if (activity instanceof CollectionActivity) {
                DpsLog.d(DpsLogCategory.PINNING, "Activity resumed. Retrying pinning Operation if necessary.");
                retryPinningIfNecessary();
            }
        }
    };

    /**
     * Restarts a pinning operation from the top of the stack, if we've encountered a problem that warrants retrying it.
     */
    private synchronized void retryPinningIfNecessary() {
        if (!_pendingCollectionsStack.isEmpty()) {
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            Operation op = _pendingPinOperationsMap.get(collectionToPin.collection);
            // Only FAILED is retried; a paused or active operation at the top is left alone.
            if (op != null && op.getState() == OperationState.FAILED) {
                pinCollection(collectionToPin.collectionElement, collectionToPin.collection);
            }
        }
    }
}
