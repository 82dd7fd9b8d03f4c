/*
 * Shows a collection of content as horizontally snapping pages and keeps that view in step with
 * the model, the network, sign-in state and available memory. The constructor works out the
 * publication, the landing collection element and the drawer element from a LoadAt request, and
 * sets atomic flags for the refresh, update and lookup work still owed. updateDisplayIfNecessary
 * is the gate that runs on the UI thread: it hands the flagged work to the background executor
 * and, once the model is ready, builds the collection context, the paywall or the scroll view.
 * Scroll movement becomes a new CollectionScrollPosition on the scroll position manager, whose
 * signal comes back through handleScrollPositionChange to re-key page controllers, update
 * visibility and recompute the memory lifecycle windows. Model references are swapped under this
 * object's lock, so background runnables and UI code see a consistent set, and the host must
 * forward onResume, onPause and onDestroy.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.ViewerExceptionCode;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationModel;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionFragment;
import au.com.nordario.digital.virgindestinations.collectionview.paywall.PaywallView;
import au.com.nordario.digital.virgindestinations.collectionview.view.CollectionView;
import au.com.nordario.digital.virgindestinations.collectionview.view.OperationProgressBar;
import au.com.nordario.digital.virgindestinations.collectionview.view.SplashScreenView;
import au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager;
import au.com.nordario.digital.virgindestinations.content.MemoryManager;
import au.com.nordario.digital.virgindestinations.content.ScrollView2D;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementException;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.CollectionScrollPosition;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.operation.RefreshOffersOperation;
import au.com.nordario.digital.virgindestinations.operation.article.ApplicationDownloadManager;
import au.com.nordario.digital.virgindestinations.operation.article.CollectionDownloadManager;
import au.com.nordario.digital.virgindestinations.operation.collection.CollectionLoadElementsOperation;
import au.com.nordario.digital.virgindestinations.operation.collection.CollectionLoadMoreElementsOperation;
import au.com.nordario.digital.virgindestinations.operation.exceptions.DistributionException;
import au.com.nordario.digital.virgindestinations.operation.exceptions.OperationException;
import au.com.nordario.digital.virgindestinations.operation.refresh.EntityRefreshOperation;
import au.com.nordario.digital.virgindestinations.operation.update.EntityUpdateCheckOperation;
import au.com.nordario.digital.virgindestinations.operation.update.PublicationUpdateCheckOperation;
import au.com.nordario.digital.virgindestinations.placeholder.peekaboo.PeekabooManager;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;
import au.com.nordario.digital.virgindestinations.utils.DpsIterator;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.CalledFromWrongThreadException;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;
import au.com.nordario.digital.virgindestinations.webview.DpsCordovaWebViewFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CollectionViewController implements ScrollView2D.ScrollListener {
    /**
     * One slot per WindowLocation constant; it sizes _controllerAtWindowLocation and bounds every
     * ordinal loop in the lifecycle pass.
     */
    private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;

    // Since some initial requests must be executed only once, regardless of the number of CollectionViewControllers instantiated, 
    // these will be static
    private static boolean _hasInitialApplicationRunnableBeenRequested = false;
    /**
     * Set by the application-level runnable once entitlements have been fetched; until then every
     * controller's display pass returns true and builds nothing.
     */
    private static boolean _hasInitialApplicationRunnableCompleted = false;
    /**
     * Starts true and is consumed with getAndSet(false), so only the first display pass in the
     * process queues the integrators refresh; an IOException re-arms it for the next pass of any
     * controller.
     */
    private static final AtomicBoolean _needsIntegratorsRefresh = new AtomicBoolean(true);
    /**
     * Shared across controllers like the integrators flag, but only an IOException re-arms it; an
     * EntitlementException is logged and the restore is not retried.
     */
    private static final AtomicBoolean _needsRestorePurchases = new AtomicBoolean(true);

    @Inject EntityFactory _entityFactory;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject ApplicationDownloadManager _applicationDownloadManager;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject NetworkUtils _networkUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject ViewFactory _viewFactory;
    @Inject MemoryManager _memoryManager;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject DpsCordovaWebViewFactory _webViewFactory;
    @Inject EntitlementService _entitlementService;
    @Inject AuthenticationModel _authenticationModel;
    @Inject PeekabooManager _peekabooManager;

    private final OperationProgressBar _progressBar;
    private final CollectionView _collectionView;
    private final CollectionFragment _fragment;
    private final HudViewController _hudViewController;
    private CollectionActivity _activity;
    private CollectionContext _collectionContext;
    private final SplashScreenView _splashScreenView;
    /**
     * Page controllers keyed by their element's index in the current viewable list;
     * handleScrollPositionChange re-keys them when that list changes and the lifecycle pass
     * removes every controller it did not reach.
     */
    private final SparseArray<AbstractEntityViewController> _collectionElementsControllers = new SparseArray<>();
    private CollectionElement _collectionElement;
    private UnversionedReference<Publication> _publication;
    private CollectionElement _drawerCollectionElement;
    /**
     * Indexes marked immediately visible by the last visibility update, kept so the next update
     * can turn off the ones that left the viewport.
     */
    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<>();
    /**
     * Operation whose progress the splash screen shows; setPendingOperation moves the
     * removed-signal handler onto it, and that handler sets it back to null once the operation is
     * done.
     */
    private Operation _pendingOperation = null;
    private ScrollView2D _scrollView = null;
    private PaywallView _paywallView = null;
    // -- must only be referenced from UI thread
    private Dimension _maxDimension = null;
    /**
     * Size the scroll view was last laid out for; layoutArticleCollectionScrollView compares
     * against it to skip relayout when nothing changed.
     */
    private Dimension _priorMaxDimension = null;
    /**
     * Set when a window update is requested during an active memory pass; the pass replays the
     * update once it ends.
     */
    private boolean _needsLifecycleWindowUpdate = false;
    private boolean _isActivityPaused = false;
    /**
     * _loadAt is the incoming request; _loadAtTarget is the last target handleLoadAtTarget tried,
     * and its being non-null is passed to createCollectionContext; _loadAtStatus holds the last
     * lookup result.
     */
    private LoadAt _loadAt = null;
    private LoadAtTarget _loadAtTarget = null;
    private LoadAtStatus _loadAtStatus = LoadAtStatus.READY;
    /**
     * Local copy of the manager's current scroll position, taken when the context is created and
     * replaced on each position-change dispatch.
     */
    private CollectionScrollPosition _scrollPosition = null;
    private boolean _isActivityDestroyed = false;
    /**
     * Taken from the focus element's collection when the scroll view is built; when false, the
     * lifecycle pass hands out only the in-view center slice.
     */
    private boolean _isHorizontalNavigationEnabled = true;
    /**
     * Scratch pool reset at the start of each lifecycle pass; it holds the window locations not
     * yet handed to a controller.
     */
    private final WindowSize _remainingWindowSize = new WindowSize();
    /**
     * Per-pass owner of each window location, indexed by ordinal, so memory estimates and
     * lifecycle states can be applied in ordinal order.
     */
    private final AbstractEntityViewController[] _controllerAtWindowLocation = new AbstractEntityViewController[WINDOW_LOCATION_LENGTH];

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(final PropertyChange<CollectionScrollPositionManager> change) {
            // Only the scrollPosition property matters here, and the dispatch may arrive on
            // another thread, so handling is posted to the UI thread.
            if ("scrollPosition".equals(change.getPropertyName())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleScrollPositionChange(change);
                    }
                });
            }
        }
    };

    private final Signal.Handler<Operation<Void>> _pendingOperationRemovedHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
            // Once the operation is done the splash no longer tracks it; a COMPLETED operation
            // also invalidates the lifecycle windows so the controllers pick up the new data.
            if (operation.isDone()) {
                setPendingOperation(null);
            }
            if (operation.getState() == OperationState.COMPLETED) {
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        }
    };

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> change) {
            NetworkInfo oldNetwork = (NetworkInfo) change.getOldValue();
            NetworkInfo newNetwork = (NetworkInfo) change.getNewValue();
            // Reacts only to an offline-to-online transition: the old network is missing or
            // disconnected and the new one is connected; a switch between two connected networks
            // does nothing.
            if ((oldNetwork == null || !oldNetwork.isConnected())
                    && newNetwork != null && newNetwork.isConnected()) {
                DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "We're back online. Invalidating the lifecycle windows.");
                // If network state goes from offline to online, invalidate windows
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> dataList) {
            for (PropertyChange<AuthenticationModel> data : dataList) {
                if ("isSignedIn".equals(data.getPropertyName())) {
                    // Only a sign-in triggers work: collection visibility is rechecked on the
                    // executor, and that recheck may hide the paywall; sign-out changes are
                    // ignored here.
                    boolean isSignedIn = (Boolean) data.getNewValue();
                    if (isSignedIn) {
                        _executor.execute(_updateCollectionVisibilityIfNecessaryRunnable);
                    }
                }
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _referenceChangedHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> dataList) {
            for (PropertyChange<UnversionedReference<ContentElement>> data : dataList) {
                // A new current version of the landing collection can change the element lists, so
                // the scroll position is recomputed on the UI thread.
                if (data.getPropertyName().equals("currentVersion")) {
                    _threadUtils.runOnUiThread(_updateWindowsAndScrollPositionRunnable);
                }
            }
        }
    };

    private final Runnable _updateWindowsAndScrollPositionRunnable = new Runnable() {
        @Override
        public void run() {
            // First tries the leading chunk's viewable elements; if the resulting focus name
            // differs from the current one, each chunk is tried in turn until the name matches,
            // and the last result is used even when none matched.
            CollectionScrollPosition desiredPosition = _collectionContext.getScrollPositionManager()
                    .getUpdatedScrollPositionWithFocusEntityName(_scrollPosition,
                            _collectionContext.getCollection().getLeadingChunk(),
                            _collectionContext.getCollection().getLeadingChunk().getViewableElements());
            Iterator<ISignalingPagedChunk> iterator = _collectionContext.getCollection().getChunks().getChunks().iterator();
            while (!Objects.equals(desiredPosition.getFocusEntityName(), _scrollPosition.getFocusEntityName())
                    && iterator.hasNext()) {
                desiredPosition = _collectionContext.getScrollPositionManager()
                        .getUpdatedScrollPositionWithFocusEntityName(_scrollPosition,
                                _collectionContext.getCollection().getLeadingChunk(),
                                iterator.next().getViewableElements());
            }
            // The descriptor's caller is this runnable, not the controller, so
            // handleScrollPositionChange treats the change as external and moves the scroll view
            // to the new position.
            _collectionContext.getScrollPositionManager().setScrollPosition(desiredPosition, new NavigationController.ScrollDescriptor(this, false),
                    true, true);
        }
    };

    private final Runnable _updateDisplayRunnable = new Runnable() {
        @Override
        public void run() {
            updateDisplayIfNecessary();
        }
    };

    /**
     * Set in the constructor only when the landing element is a top-level collection and no
     * publication refresh is queued; updateDisplayIfNecessary consumes it, and a failure re-arms
     * it.
     */
    private final AtomicBoolean _needsPublicationAndTLCUpdate = new AtomicBoolean(true);
    private final Runnable _updatePublicationAndTLC = new Runnable() {
        @Override
        public void run() {
            try {
                CollectionElement collectionElement;
                // Both references are taken under the lock because the initial controller runnable
                // may replace them concurrently.
                synchronized (CollectionViewController.this) {
                    _publication = MainApplication.getPublication();
                    collectionElement = _drawerCollectionElement;
                }
                // A shell publication is left to the publication refresh path; otherwise the
                // publication is checked first, then the drawer collection's reference, waiting
                // for each in turn.
                if (!_publication.getCurrent().isShell()) {
                    PublicationUpdateCheckOperation publicationOp = (PublicationUpdateCheckOperation) _publication.checkForUpdate();
                    publicationOp.waitForCompletion();
                    EntityUpdateCheckOperation tlcOp = collectionElement.getUnversionedReference().checkForUpdate(true, false);
                    tlcOp.waitForCompletion();
                }
            } catch (Exception e) {
                // Any exception, including one from a wait, re-arms the flag so the next display
                // pass queues the check again.
                _needsPublicationAndTLCUpdate.set(true);
                DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for Publication/TLC update");
            }
        }
    };

    /**
     * Set by updateDisplayIfNecessary before it queues the runnable and cleared in finally, so at
     * most one backward load runs at a time, even when it fails.
     */
    private volatile boolean _isLoadingMoreElementsPrevious = false;
    private final Runnable _loadMoreElementsPrevious = new Runnable() {
        @Override
        public void run() {
            try {
                Collection collection = _collectionContext.getCollection();
                CollectionLoadMoreElementsOperation op = collection.loadMoreElements(_scrollPosition.getChunk(), ISignalingPagedChunk.LoadMoreOption.PREV);
                op.waitForCompletion();
            } catch (Exception e) {
                // failure is ignored
            } finally {
                _isLoadingMoreElementsPrevious = false;
            }
        }
    };

    /**
     * Same guard as the backward load, for loading elements after the current chunk.
     */
    private volatile boolean _isLoadingMoreElementsNext = false;
    private final Runnable _loadMoreElementsNext = new Runnable() {
        @Override
        public void run() {
            try {
                Collection collection = _collectionContext.getCollection();
                CollectionLoadMoreElementsOperation op = collection.loadMoreElements(_scrollPosition.getChunk(), ISignalingPagedChunk.LoadMoreOption.NEXT);
                op.waitForCompletion();
            } catch (Exception e) {
                // failure is ignored
            } finally {
                _isLoadingMoreElementsNext = false;
            }
        }
    };

    // -- handle shell entities state asynchronously via these atomic flags (set on the UI thread and executed on the main Executor's thread)
    private final AtomicBoolean _needsCollectionRefresh = new AtomicBoolean(false);
    /**
     * Each flag is set on the UI thread and consumed by the initial controller runnable with
     * getAndSet(false); a step that fails sets its flag again.
     */
    private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean(false);
    private final AtomicBoolean _needsPublicationRefreshOrAutoUpdate = new AtomicBoolean(false);
    private final AtomicBoolean _needsLoadAtRefresh = new AtomicBoolean(false);
    /**
     * Tells updateDisplayIfNecessary that the initial controller runnable should be queued again.
     */
    private final AtomicBoolean _needsInitialControllerRunnable = new AtomicBoolean(false);
    /**
     * True from queueing until the runnable's finally block, so a display pass that finds it true
     * only waits and does not queue a second copy.
     */
    private volatile boolean _isInitialControllerRunnablePending = false;
    private final Runnable _initialControllerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Steps run in a fixed order: publication, collection refresh, collection update,
                // then the LoadAt lookup. The collection steps rely on the _collectionElement the
                // publication step may set. A failing step restores its flag, asks for a rerun and
                // returns, so later steps wait for the next attempt.
                if (_needsPublicationRefreshOrAutoUpdate.getAndSet(false)) {
                    if (!refreshPublicationOrAutoUpdate()) {
                        _needsPublicationRefreshOrAutoUpdate.set(true);
                        _needsInitialControllerRunnable.set(true);
                        return;
                    }
                }
                if (_needsCollectionRefresh.getAndSet(false)) {
                    if (!refreshCollection()) {
                        _needsCollectionRefresh.set(true);
                        _needsInitialControllerRunnable.set(true);
                        return;
                    }
                }
                if (_needsCollectionUpdate.getAndSet(false)) {
                    if (!updateCollection()) {
                        // A failed update only blocks progress when the reference forces
                        // auto-update; otherwise loading continues with the cached collection.
                        if (_collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                            _needsCollectionUpdate.set(true);
                            _needsInitialControllerRunnable.set(true);
                            return;
                        }
                    }
                }
                if (_needsLoadAtRefresh.getAndSet(false)) {
                    LoadAt.Type loadAtType = _loadAt.getType();
                    if (LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadAtType
                            || LoadAt.Type.LOAD_VIA_LOCAL_CACHE == loadAtType
                            || LoadAt.Type.LOAD_VIA_GET_ENTITY == loadAtType) {
                        // The parent target is preferred so handleLoadAtTarget can open the parent
                        // collection and then descend to the child target.
                        LoadAt.Target target = _loadAt.getParentTarget() != null
                                ? _loadAt.getParentTarget()
                                : _loadAt.getChildTarget();
                        LoadAtTarget loadAtTarget = new LoadAtTarget(loadAtType, target);
                        _loadAtStatus = handleLoadAtTarget(loadAtTarget);
                        // RESTRICTED counts as settled, like SUCCESS; NOT_FOUND, FAILED and the
                        // other states make the lookup run again on the next attempt.
                        if (LoadAtStatus.SUCCESS != _loadAtStatus
                                && LoadAtStatus.RESTRICTED != _loadAtStatus)
                        {
                            _needsLoadAtRefresh.set(true);
                            _needsInitialControllerRunnable.set(true);
                            return;
                        }
                    } else {
                        // Other request types need no lookup, so their status becomes SUCCESS
                        // directly.
                        _loadAtStatus = LoadAtStatus.SUCCESS;
                    }
                }

                // Let the lifecycle windows pick up the refreshed model.
                _memoryManager.onLifecycleWindowsInvalidated();
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, e, "Unhandled failure while updating.");
                // The runnable does not reschedule itself; the flag only makes the next display
                // pass queue it again.
                _needsInitialControllerRunnable.set(true);
            } finally {
                // Allow the runnable to be scheduled again.
                _isInitialControllerRunnablePending = false;
            }
        }
    };

    private final Runnable _updateCollectionVisibilityIfNecessaryRunnable = new Runnable() {
        @Override
        public void run() {
            // The UI work is posted only when the visibility check completed; a failed or skipped
            // check leaves the paywall and splash as they are.
            if (updateCollectionVisibilityIfNecessary()) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A paywall that is gone is left alone; a showing one is hidden once
                        // shouldShowPaywall turns false, and the display pass then builds the
                        // content behind it.
                        if (CollectionViewController.this._paywallView != null && CollectionViewController.this._paywallView.getVisibility() != View.GONE) {
                            // Only hide paywall if it is currently showing
                            if (!shouldShowPaywall()) {
                                hidePaywall();
                                boolean isDoingWork = updateDisplayIfNecessary();
                                if (!isDoingWork) {
                                    _splashScreenView.setVisibility(View.GONE);
                                }
                            }
                        }
                        // Reverses the splash that updateCollectionVisibilityIfNecessary made
                        // visible for the check.
                        _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);
                    }
                });
            }
        }
    };

    private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // Registered on the memory manager's signals; updateContentLifecycleWindows throws
            // CalledFromWrongThreadException unless it is running on the main thread.
            if (_collectionContext != null && _scrollView != null) {
                updateContentLifecycleWindows(_scrollPosition);
            } else {
                // Use the display runnable to ensure that if the _collectionContext is null,
                // the initialization logic will be evaluated since memory signals can currently
                // be dispatched during initialization
                _threadUtils.runOnUiThread(_updateDisplayRunnable);
            }
        }
    };

    /**
     * Runs once per process, guarded by the static request and completion flags checked in
     * updateDisplayIfNecessary.
     */
    private final Runnable _initialApplicationLevelRunnable = new Runnable() {
        @Override
        public void run() {
            // Fetch the entitlements once for the application.
            _entitlementService.getEntitlements();
            _hasInitialApplicationRunnableCompleted = true;

            // Invalidate content windows so that we can begin processing articles now that entitlements are completed.
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    };

    /**
     * Per controller and true at start, so each controller's first display pass queues a metering
     * refresh; an IOException re-arms it.
     */
    private final AtomicBoolean _needsMeteringInfoRefresh = new AtomicBoolean(true);
    private final Runnable _refreshMeteringInfoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                _entitlementService.refreshMeteringInfo();
            } catch (IOException e) {
                _needsMeteringInfoRefresh.set(true);
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Metering info refresh failed");
            }
        }
    };

    private final AtomicBoolean _needsOffersRefresh = new AtomicBoolean(true);
    private final Runnable _refreshOffersRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the executor; an exception while waiting is only logged, and the flag is
            // re-armed only when the operation ended in FAILED.
            Collection collection = _collectionContext.getCollection();
            RefreshOffersOperation op = collection.refreshOffers();
            try {
                op.waitForCompletion();
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.OFFERS, e);
            }
            if (op.getState() == OperationState.FAILED) {
                _needsOffersRefresh.set(true);
                DpsLog.e(DpsLogCategory.OFFERS, "Failed to refresh offers for collection %s", collection.getId());
            }
        }
    };

    /**
     * Shares the static flag, so a failure here re-arms the refresh for whichever controller runs
     * the next display pass.
     */
    private final Runnable _refreshIntegratorsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                _entitlementService.refreshIntegrators();
            } catch (IOException e) {
                _needsIntegratorsRefresh.set(true);
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Integrators refresh failed");
            }
        }
    };

    private final Runnable _restorePurchasesRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                _entitlementService.restorePurchases();
            } catch (IOException e) {
                _needsRestorePurchases.set(true);
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Restore purchases failed");
            } catch (EntitlementException e) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Restore purchases failed");
            }
        }
    };

    /**
     * Once the focus controller has finished loading, lets the other controllers resume loading their content,
     * starting from the focus controller outwards. Dispatches arriving from a controller that is no longer the
     * focus are ignored.
     */
    private final Signal.Handler _focusControllerFinisheLoadingHandler = new Signal.Handler() {
        // Handles the focus controller's finished-loading signal, which the lifecycle pass
        // subscribes to while the focus is still loading.
        @Override
        public void onDispatch(Object data) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<CollectionElement> viewableElements = _scrollPosition.getViewableElements();
                    int focusIndex = _scrollPosition.getFocusIndex();
                    AbstractEntityViewController focusController = (AbstractEntityViewController) data;
                    // The dispatch is dropped if the element at the focus index is no longer this
                    // controller's element, compared by reference, or if no controllers remain.
                    if (viewableElements.get(focusIndex) != focusController.getCollectionElement()
                        || _collectionElementsControllers.size() == 0) {
                        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Focus controller finished loading but it is no longer the focus controller. Ignoring load done dispatch.");
                        return;
                    }

                    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Focus controller finished loading. Notifying child controllers that they can resume downloading.");
                    // Collect the controllers so that the iteration can start at the focus controller.
                    ArrayList<AbstractEntityViewController> controllers = new ArrayList<>();
                    int startIndex = 0;
                    // The SparseArray iterates in ascending key order, so startIndex becomes the
                    // focus controller's position in that order and the iterator can spread
                    // outward from it.
                    for (int ii = 0; ii < _collectionElementsControllers.size(); ii += 1) {
                        AbstractEntityViewController controller = _collectionElementsControllers.valueAt(ii);
                        if (controller == data) {
                            startIndex = controllers.size();
                        }
                        controllers.add(controller);
                    }

                    DpsIterator<AbstractEntityViewController> controllerIterator = new DpsIterator<>(controllers, startIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);
                    while (controllerIterator.hasNext()) {
                        AbstractEntityViewController controller = controllerIterator.next();
                        // The other controllers were created with content loading prevented while
                        // the focus was loading; this lets them load, nearest first.
                        controller.setPreventContentLoading(false);
                    }

                    // Prime the web view factory for the activity
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _webViewFactory.prime(_activity);
                        }
                    });
                }
            });
        }
    };

    /**
     * The constructor runs on the UI thread, because it ends with a display pass that touches
     * views.
     */
    CollectionViewController(
            CollectionActivity activity,
            HudViewController hudViewController,
            CollectionFragment fragment,
            final LoadAt loadAt) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        // Call DI to inject dependencies
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _activity = activity;
        _hudViewController = hudViewController;
        _fragment = fragment;

        boolean needsInitialControllerRunnable = false;
        _loadAt = loadAt;
        // Each of the three references may come back null; the switch below and the initial
        // controller runnable fill in whatever is missing.
        _collectionElement = _collectionViewUtils.getCollectionElementFromLoadAt(_loadAt);
        _publication = _collectionViewUtils.getPublicationFromLoadAt(_loadAt);
        _drawerCollectionElement = _collectionViewUtils.getTopLevelCollectionElementFromLoadAt(_loadAt);

        _collectionView = _viewFactory.createCollectionFragmentLayout(_activity);
        _progressBar = (OperationProgressBar) _collectionView.findViewById(2131624123);
        _splashScreenView = (SplashScreenView) _collectionView.findViewById(2131624122);
        _collectionView.setOnSizeChangedListener(new CollectionView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                // Example: a first measurement of 1080x1920 is stored; a later 1920x1080 is logged
                // and ignored, so pages keep their first size; a repeat of the same size does
                // nothing.
                if (_maxDimension != null
                        && (_maxDimension.width != width
                        || _maxDimension.height != height)) {
                    DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController Resized. Ignoring resize. Likely a result of the device being forced into another orientation. old dimensions: %dx%d, new dimensions: %dx%d",
                            _maxDimension.width, _maxDimension.height, width, height);
                } else if (_maxDimension == null) {
                    // First measurement: record the dimensions
                    _maxDimension = new Dimension(width, height);
                    // The first real size lets the lifecycle windows be computed, and the next
                    // display pass can then build the scroll view.
                    _memoryManager.onLifecycleWindowsInvalidated();
                }
            }
        });

        // Register once
        _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
        _memoryManager.getOutOfMemorySignal().add(_updateContentLifecycleHandler);
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        // ---
        // Handle _publication and _collectionElement based on _loadAt type
        //  -- Determine conditions for when it is necessary to refresh and update (and handle refresh here)
        switch (_loadAt.getType()) {
            // The publication and drawer element are filled in only when the element itself was
            // resolved; a null element is left to the refresh flags below.
            case LOAD_VIA_ELEMENT_ID:
                if (_collectionElement != null) {
                    if (_publication == null) {
                        _publication = MainApplication.getPublication();
                    }
                    if (_drawerCollectionElement == null) {
                        _drawerCollectionElement = _publication.getCurrent().getTopLevelContent();
                    }
                }
                break;
            case LOAD_VIA_SIDELOADING:
            case LOAD_VIA_PHONEGAP_SERVER:
                // For sideloaded or server-served content the landing collection is its own
                // drawer.
                _publication = MainApplication.getPublication();
                _drawerCollectionElement = _collectionElement;
                break;
            case LOAD_VIA_TOP_LEVEL_CONTENT:
                _publication = MainApplication.getPublication();
                // A shell publication, or one due for an automatic update, defers everything to
                // the background runnable; otherwise the top-level collection is taken at once,
                // and its reference is updated when allowed.
                _publication.update(false);
                if (_publication.getCurrent().isShell()
                        || _publication.shouldTryAutoUpdate()
                        || _publication.shouldForceAutoUpdate()) {
                    _needsPublicationRefreshOrAutoUpdate.set(true);
                    _needsCollectionRefresh.set(true);
                    needsInitialControllerRunnable = true;
                } else {
                    _collectionElement = _publication.getCurrent().getTopLevelContent();
                    if (_collectionElement != null
                            && _collectionElement.canUpdate()) {
                        _collectionElement.getUnversionedReference().update(false);
                    }
                    if (_drawerCollectionElement == null) {
                        _drawerCollectionElement = _publication.getCurrent().getTopLevelContent();
                    }
                }
                break;
            case LOAD_VIA_SEARCH:
            case LOAD_VIA_SEARCH_RESULT:
                // Search results keep their own landing element and use the publication's
                // top-level content as the drawer.
                _publication = MainApplication.getPublication();
                _drawerCollectionElement = _publication.getCurrent().getTopLevelContent();
                break;
            case LOAD_VIA_FIND_ELEMENT:
            case LOAD_VIA_GET_ENTITY:
            case LOAD_VIA_LOCAL_CACHE:
                // All three lookup types need network or cache work, so they are left entirely to
                // the initial controller runnable.
                needsInitialControllerRunnable = true;
                _needsLoadAtRefresh.set(true);
                break;
        }
        // Set needs to refresh or auto-update values
        boolean wouldDispatchPublicationAndTLCUpdateRequest
                = (!_needsPublicationRefreshOrAutoUpdate.get()
                && _publication != null
                && _collectionElement != null
                && _collectionElement.isTopLevelCollection());
        _needsPublicationAndTLCUpdate.set(wouldDispatchPublicationAndTLCUpdateRequest);
        if (_collectionElement != null
                && !_collectionElement.getContentElement().isShell()) {
            // Force an update when the loaded collection has no elements.
            Collection collection = (Collection) _collectionElement.getContentElement();
            // An empty leading chunk forces an auto-update, which makes _needsCollectionUpdate
            // true on the next lines.
            if (collection.getLeadingChunk().totalSize() == 0) {
                _collectionElement.getUnversionedReference().setForceAutoUpdate(true);
            }
        }
        // A missing or shell collection has to be refreshed before it can be shown.
        _needsCollectionRefresh.set(_collectionElement == null || _collectionElement.getContentElement().isShell());
        // An optional auto-update runs only while online; a forced one runs whatever the network
        // state.
        _needsCollectionUpdate.set(_collectionElement != null &&
                ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils.isOnline()) || _collectionElement.getUnversionedReference().shouldForceAutoUpdate()));
        // The |= keeps the true already set by the switch for the deferred types.
        needsInitialControllerRunnable |= _needsCollectionRefresh.get()
                || _needsCollectionUpdate.get()
                || _needsPublicationRefreshOrAutoUpdate.get()
                || _needsLoadAtRefresh.get();
        _needsInitialControllerRunnable.set(needsInitialControllerRunnable);

        // false means the display is already shown, so the splash can go at once; true leaves it
        // up while background work runs.
        boolean isDoingWork = updateDisplayIfNecessary();
        if (!isDoingWork) {
            _splashScreenView.setVisibility(View.GONE);
        }
    }

    /**
     * Synchronized because the background runnables replace _collectionElement under the same
     * lock.
     */
    public synchronized CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public void setActivityTransitionCompleted() {
        _memoryManager.onLifecycleWindowsInvalidated();
    }

    /**
     * Runs on the UI thread from the position-change handler, and does nothing until the scroll
     * view exists.
     */
    private void handleScrollPositionChange(final PropertyChange<CollectionScrollPositionManager> change) {
        if (_scrollView != null) {
            CollectionScrollPosition oldScrollPosition = (CollectionScrollPosition) change.getOldValue();
            _scrollPosition = (CollectionScrollPosition) change.getNewValue();

            // Lists are compared by reference, so any new list instance counts as a change even if
            // it has the same contents.
            if (oldScrollPosition.getViewableElements() != _scrollPosition.getViewableElements()) {
                // The visible collectionElements are changing. Re-sort them so that they are aligned with the in order collectionElements.
                _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY,
                        _maxDimension.width,
                        _scrollPosition.getViewableElements().size(),
                        _maxDimension.height,
                        1.0f);

                // The controllers are re-keyed from a clone. Example: the controller for element
                // "b" at key 3 moves to key 5 when "b" sits at index 5 in the new list, and gets
                // new dimensions for that index; a controller whose name is missing is unloaded
                // and its view removed.
                SparseArray<AbstractEntityViewController> controllers = _collectionElementsControllers.clone();
                _collectionElementsControllers.clear();
                for (int ii = 0; ii < controllers.size(); ii += 1) {
                    int key = controllers.keyAt(ii);
                    AbstractEntityViewController collectionElementsController = controllers.valueAt(ii);
                    CollectionElement collectionElement = collectionElementsController.getCollectionElement();
                    String focusName = collectionElement.getContentElement().getName();
                    int index = _scrollPosition.getViewablePosition(focusName);
                    if (index == -1) {
                        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                                "Content element controller was not found in the new viewable list for element name %s. Removing and unloading controller.",
                                focusName);
                        collectionElementsController.unloadController();
                        _scrollView.removeView(collectionElementsController.getView());
                    } else {
                        if (index != key) {
                            collectionElementsController.setMaxDimensions(_maxDimension, index);
                            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                                    "Visible elements list changed. Moving controller from index %d to new index %d for element with name %s",
                                    key,
                                    index,
                                    focusName);
                        }
                        _collectionElementsControllers.put(index, collectionElementsController);
                    }
                }
                // Reprioritise downloads now that the controllers have moved.
                _collectionContext.getCollectionDownloadManager().updateDownloadPriority();

                // Re-indexing moves the page under the viewport, so the pixel offset is kept.
                // Example: width 1080, scrollX 3300 gives deltaX 60, and a new left index 5
                // scrolls to 5*1080+60 = 5460.
                if (oldScrollPosition.getLeftIndex() != _scrollPosition.getLeftIndex()) {
                    // keep the pixel offset within the current page
                    int deltaX = _scrollView.getScrollX() % _maxDimension.width;
                    int newX =  _scrollPosition.getLeftIndex() * _maxDimension.width + deltaX;
                    _scrollView.scrollToScaledPosition(newX, 0, false, false);
                }
            }

            // A change in the visible range updates which controllers count as immediately
            // visible.
            if (oldScrollPosition.getLeftIndex() != _scrollPosition.getLeftIndex()
                    || oldScrollPosition.getRightIndex() != _scrollPosition.getRightIndex()) {
                handleImmediateVisibilityChange(_scrollPosition);
            }

            // A new focus page informs media playback, moves the lifecycle windows and runs an
            // unforced display pass, so the prefetch checks follow the direction of the scroll.
            if (oldScrollPosition.getFocusIndex() != _scrollPosition.getFocusIndex()) {
                _mediaManager.onFocusEntityChanged();
                _memoryManager.onLifecycleWindowsInvalidated();

                updateDisplayIfNecessary(oldScrollPosition, _scrollPosition, false);
            }

            // If we scroll to a new position that was not from this ViewController, need to move the scroll view to the new scroll position.
            NavigationController.ScrollDescriptor scrollDescriptor = (NavigationController.ScrollDescriptor) change.getOrigin();
            // Changes made by this controller or by the manager itself are already on screen; any
            // other origin stops the current fling and jumps, using the descriptor's animate flag.
            if (scrollDescriptor.caller != this && scrollDescriptor.caller != _collectionContext.getScrollPositionManager()) {
                _scrollView.finishAnimation();
                scrollToCurrentPosition(scrollDescriptor.animate);
            }
        }
    }

    /**
     * Lays out the scroll view only when the size differs from the last one laid out: unit scale,
     * centered layout params, content width of one page per viewable element, and new dimensions
     * for every controller at its key index.
     */
    private void layoutArticleCollectionScrollView(int maxWidth, int maxHeight, List<CollectionElement> viewableElements) {
        // The MaxDimension has changed. This means all of the controllers have to change as well.
        if (_priorMaxDimension == null
                || (_priorMaxDimension.width != maxWidth
                    || _priorMaxDimension.height != maxHeight)) {
            _scrollView.setScalingFactor(1.0f, 1.0f, new Rect(0, 0, maxWidth, maxHeight), true);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    maxWidth,
                    maxHeight,
                    Gravity.CENTER);
            _scrollView.setLayoutParams(layoutParams);

            // Only needed when the max dimension changes. We already set it when the controllers change.
            _scrollView.setDimensionsOfScrollableContent(
                    ScrollView2D.SnappingType.HORIZONTAL_ONLY,
                    maxWidth,
                    viewableElements.size(),
                    maxHeight,
                    1.0f);

            for (int i = 0; i < _collectionElementsControllers.size(); ++i) {
                AbstractEntityViewController controller = _collectionElementsControllers.valueAt(i);
                controller.setMaxDimensions(new Dimension(maxWidth, maxHeight), _collectionElementsControllers.keyAt(i));
            }
        }
        // Recorded even when nothing changed, so a later call with the same size skips the work.
        _priorMaxDimension = new Dimension(maxWidth, maxHeight);
    }

    /**
     * Distributes the window locations outward from the focus page, unloads every page not
     * reached, then sets each location's lifecycle state within the memory estimates. It must run
     * on the UI thread, and during an active memory pass it only records that another pass is
     * needed.
     */
    private void updateContentLifecycleWindows(CollectionScrollPosition scrollPosition) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
        }
        if (scrollPosition != null) {
            if (_memoryManager.isMemoryPassActive()) {
                // In order to contain all windows manipulation to the ui thread, we must defer updates to the lifecycle windows
                // until the current memory pass has been completed.
                _needsLifecycleWindowUpdate = true;
            } else if (!scrollPosition.getViewableElements().isEmpty()) {
                _memoryManager.startMemoryPass();

                // With horizontal navigation every location starts available; without it the pool
                // is cut to the in-view center slice, so side pages get no window.
                if (_isHorizontalNavigationEnabled) {
                    _remainingWindowSize.setLocationsToInitialValues();
                } else {
                    _remainingWindowSize.setLocationsToDisabled();
                    // Without horizontal navigation only the in-view center location is used
                    _remainingWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
                    _remainingWindowSize.consumeVerticalSlice();
                }
                for (int ii = 0; ii < _controllerAtWindowLocation.length; ii += 1) {
                    _controllerAtWindowLocation[ii] = null;
                }

                // Every current controller starts out marked for unloading and is struck off as
                // the loop reaches its index.
                SparseArray<AbstractEntityViewController> controllersToDisable = _collectionElementsControllers.clone();

                // Controllers that were assigned at least one window location, keyed by index.
                SparseArray<AbstractEntityViewController> controllersProcessed = new SparseArray<>();

                List<CollectionElement> collectionElements = scrollPosition.getViewableElements();
                final int startIndex = scrollPosition.getFocusIndex();
                int leftmostIndex = startIndex;
                int rightmostIndex = startIndex;
                // The focus controller is fetched first, with loading allowed, so that neighbours
                // created after it can be held back until it finishes.
                AbstractEntityViewController focusController =
                        getCollectionElementsController(
                                scrollPosition.getViewableElements().get(startIndex),
                                startIndex,
                                0,
                                true,
                                false);
                boolean focusFininshedLoading = focusController.hasFinishedLoading();
                if (!focusFininshedLoading) {
                    focusController.getFinishedLoadingSignal().add(_focusControllerFinisheLoadingHandler);
                }

                // Elements are visited moving outward from the focus index; leftmostIndex and
                // rightmostIndex track how far each side has been visited, for the stop test
                // below.
                DpsIterator<CollectionElement> collectionElementIterator = new DpsIterator<>(collectionElements, startIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);
                while (collectionElementIterator.hasNext()) {
                    int index = collectionElementIterator.getIndexOfNextItem();
                    if (index > startIndex) {
                        rightmostIndex = index;
                    } else if (index < startIndex) {
                        leftmostIndex = index;
                    }
                    CollectionElement collectionElement = collectionElementIterator.next();
                    // Skip elements on a side that has no enabled window locations left
                    if ((index > startIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation())
                            || (index < startIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation())) {
                        continue;
                    }
                    final AbstractEntityViewController controller;
                    // Non-focus controllers are created with loading prevented while the focus is
                    // unfinished, and are taken off the focus-finished signal, which only the
                    // focus controller should send.
                    int targetIndex = index - scrollPosition.getFocusIndex();
                    if (targetIndex == 0) {
                        controller = focusController;
                    } else {
                        controller = getCollectionElementsController(collectionElement, index, targetIndex, targetIndex == 0, !focusFininshedLoading);
                        controller.getFinishedLoadingSignal().remove(_focusControllerFinisheLoadingHandler);
                    }
                    controllersToDisable.remove(index);
                    WindowSize collectionElementWindowSize = controller.getWindowSize();
                    // The focus is offered every remaining location and takes the in-view center;
                    // a side page is offered only its own side. The controller's own WindowSize
                    // decides what it takes, and disableFrom removes that from the pool.
                    if (index == startIndex) {
                        collectionElementWindowSize.copyEnabledWindowLocations(_remainingWindowSize);
                        collectionElementWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
                    } else if (index > startIndex) {
                        collectionElementWindowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
                    } else {
                        collectionElementWindowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
                    }
                    controller.updateWindowSize(collectionElementWindowSize);
                    _remainingWindowSize.disableFrom(collectionElementWindowSize);
                    for (WindowLocation windowLocation : WindowLocation.values()) {
                        if (collectionElementWindowSize.get(windowLocation)) {
                            int windowOrdinal = windowLocation.ordinal();
                            // Each location may have only one owner per pass; a second claim is a
                            // broken invariant and throws.
                            if (_controllerAtWindowLocation[windowOrdinal] != null) {
                                throw new IllegalStateException("CollectionElements controller was not null at location " +
                                        windowLocation);
                            }
                            _controllerAtWindowLocation[windowOrdinal] = controller;
                            controllersProcessed.put(index, controller);
                        }
                    }

                    // Do not evaluate any more collectionElements if the remaining window has no enabled window locations
                    //  that further elements could fill.
                    if ((index == startIndex ? !_remainingWindowSize.containsEnabledWindowLocation() :
                            (index > startIndex ? !_remainingWindowSize.containsEnabledRightSideWindowLocation() &&
                                    (leftmostIndex <= 0 || !_remainingWindowSize.containsEnabledLeftSideWindowLocation()) :
                                    !_remainingWindowSize.containsEnabledLeftSideWindowLocation() &&
                                            (rightmostIndex >= collectionElements.size() - 1 || !_remainingWindowSize.containsEnabledRightSideWindowLocation())))) {
                        break;
                    }
                }

                // Unload all views that are no longer at a positive location in the lifecycle windows.
                for (int ii = 0; ii < controllersToDisable.size(); ii += 1) {
                    int key = controllersToDisable.keyAt(ii);
                    AbstractEntityViewController collectionElementsController = controllersToDisable.get(key);
                    collectionElementsController.unloadController();
                    _scrollView.removeView(collectionElementsController.getView());
                    _collectionElementsControllers.remove(key);
                }

                // Every assigned controller is told the update is starting before its distance or
                // lifecycle state changes.
                for (int ii = 0; ii < controllersProcessed.size(); ii += 1) {
                    AbstractEntityViewController collectionElementsController = controllersProcessed.valueAt(ii);
                    collectionElementsController.onLifecycleUpdateStarting();
                }

                for (int ii = 0; ii < controllersProcessed.size(); ii += 1) {
                    AbstractEntityViewController collectionElementsController = controllersProcessed.valueAt(ii);
                    int index = controllersProcessed.keyAt(ii);
                    int relativeIndex = index - startIndex;
                    collectionElementsController.setDistanceFromFocusCollectionElement(relativeIndex, relativeIndex == 0);
                    if (relativeIndex != 0) {
                        // Only the focus page keeps its article scale; pages moved off focus go
                        // back to the default scale.
                        collectionElementsController.setArticleScaleToDefault();
                    }
                }

                // Memory estimates are added in location ordinal order until one does not fit.
                // Example: if the estimate fails at ordinal 3, locations 3 and above become FAR
                // and locations 0 to 2 get their own states.
                int locationOrdinalCutoff = 0;
                for (locationOrdinalCutoff = 0; locationOrdinalCutoff < WINDOW_LOCATION_LENGTH; ++locationOrdinalCutoff) {
                    AbstractEntityViewController controller = _controllerAtWindowLocation[locationOrdinalCutoff];
                    if (controller != null) {
                        if (!controller.addMemoryEstimate(WindowLocation.values()[locationOrdinalCutoff])) {
                            DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates. Setting FAR on all remaining content starting with window location %s", WindowLocation.values()[locationOrdinalCutoff]);
                            break;
                        }
                    }
                }

                // FAR states are applied before the in-budget states, presumably so memory is
                // released before new content loads.
                for (int locationOrdinal = locationOrdinalCutoff; locationOrdinal < WINDOW_LOCATION_LENGTH; ++locationOrdinal) {
                    AbstractEntityViewController controller = _controllerAtWindowLocation[locationOrdinal];
                    if (controller != null) {
                        WindowLocation windowLocation = WindowLocation.values()[locationOrdinal];
                        controller.setContentLifecycle(windowLocation, IContentLifecycle.LifecycleState.FAR);
                    }
                }
                for (int locationOrdinal = 0; locationOrdinal < locationOrdinalCutoff; ++locationOrdinal) {
                    AbstractEntityViewController controller = _controllerAtWindowLocation[locationOrdinal];
                    if (controller != null) {
                        WindowLocation windowLocation = WindowLocation.values()[locationOrdinal];
                        controller.setContentLifecycle(windowLocation, windowLocation.getLifecycleState());
                    }
                }

                // The pass ends before the replay, because a replay inside an active pass would
                // only set the flag again.
                _memoryManager.endMemoryPass();
                if (_needsLifecycleWindowUpdate) {
                    _needsLifecycleWindowUpdate = false;
                    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
                    updateContentLifecycleWindows(_scrollPosition);
                }
            }
        }
    }

    /**
     * Marks every index from the left to the right viewport edge as immediately visible, creating
     * controllers as needed; indexes visible last time but not now are turned off. Example:
     * previous {2, 3}, now 3 to 4 makes 3 and 4 visible and 2 invisible.
     */
    private void handleImmediateVisibilityChange(CollectionScrollPosition scrollPosition) {
        Set<Integer> lastWindowIndexes = _lastVisibleWindowSet;
        _lastVisibleWindowSet = new HashSet<>();
        final int focusIndex = scrollPosition.getFocusIndex();
        AbstractEntityViewController focusController =
                getCollectionElementsController(
                        scrollPosition.getViewableElements().get(focusIndex),
                        focusIndex,
                        0,
                        true,
                        false);
        // Neighbours created here are held back from loading while the focus page has not finished
        // downloading.
        boolean focusFinishedDownloading = focusController.hasFinishedDownloading();
        for (int ii = scrollPosition.getLeftIndex(); ii <= scrollPosition.getRightIndex(); ii += 1) {
            AbstractEntityViewController controller;
            if (ii == focusIndex) {
                controller = focusController;
            } else {
                CollectionElement collectionElement
                        = scrollPosition.getViewableElements().get(ii);
                controller = getCollectionElementsController(
                        collectionElement,
                        ii,
                        ii - scrollPosition.getFocusIndex(),
                        true,
                        !focusFinishedDownloading);
            }
            controller.setImmediateVisibility(true);
            lastWindowIndexes.remove(ii);
            _lastVisibleWindowSet.add(ii);
        }

        // These controllers must actively set their visibility state to false.
        for (Integer windowIndex : lastWindowIndexes) {
            // A controller that has already been unloaded is absent from the map, so nothing is
            // left to update.
            AbstractEntityViewController controller = _collectionElementsControllers.get(windowIndex);
            if (controller != null) {
                controller.setImmediateVisibility(false);
            }
        }
    }

    /**
     * Focus moves only when the viewport has fully left the focus page: to the left page index
     * when both edges are past the focus on the right, to the right index when both are on the
     * left. Example: focus 4 with edges 4 and 5 stays 4; edges 5 and 5 move it to 5.
     */
    @Override
    public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {
        if (_collectionContext != null) {
            int newLeftIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
            int newRightIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
            int currentFocusIndex = _scrollPosition.getFocusIndex();
            int updatedFocusIndex = currentFocusIndex;
            if (newLeftIndex >= currentFocusIndex && newRightIndex > currentFocusIndex) {
                updatedFocusIndex = newLeftIndex;
            } else if (newLeftIndex < currentFocusIndex && newRightIndex <= currentFocusIndex) {
                updatedFocusIndex = newRightIndex;
            }

            // Get the element at the updated focus index, if it exists
            CollectionElement element = _scrollPosition.getViewableElements().get(updatedFocusIndex);
            if (element == null) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to get viewable element at focus index %d when the scroll position changed.", updatedFocusIndex);
            }

            CollectionScrollPosition updatedScrollPosition = new CollectionScrollPosition(
                    newLeftIndex,
                    newRightIndex,
                    updatedFocusIndex,
                    element == null ? null : element.getContentElement().getName(),
                    _scrollPosition.getChunk(),
                    _scrollPosition.getViewableElements());
            // This controller is the caller and no animation is asked for, so
            // handleScrollPositionChange does not scroll the view back.
            _collectionContext.getScrollPositionManager().setScrollPosition(
                    updatedScrollPosition,
                    new NavigationController.ScrollDescriptor(this, false),
                    false,
                    false);
        }
    }

    @Override
    public void onScrollEnd(ScrollView2D.Direction x, ScrollView2D.Direction y) {
    }

    public View getView() {
        return _collectionView;
    }

    public CollectionContext getCollectionContext() {
        return _collectionContext;
    }

    /**
     * The auth handler is added on every resume; the rest runs only after a pause, so the first
     * resume after construction does nothing more.
     */
    public void onResume() {
        // make sure signals are active when returning to the app
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        if (_isActivityPaused) {
            _isActivityPaused = false;
            _executor.execute(_updateCollectionVisibilityIfNecessaryRunnable);
            _executor.execute(_refreshMeteringInfoRunnable);
            if (_collectionContext != null) {
                _collectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);
                // Sideloaded collections are not repositioned on resume.
                if (!_collectionContext.getCollection().isSideloaded()) {
                    _threadUtils.runOnUiThread(_updateWindowsAndScrollPositionRunnable);
                }
                _executor.execute(_refreshOffersRunnable);

                // Check for publication and top-level collection updates on resume()
                _executor.execute(_updatePublicationAndTLC);
            }
            _executor.execute(_refreshIntegratorsRunnable);

            _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    /**
     * Pausing stops the UI-facing handlers, saves the collection element in the background and
     * clears non-entitlements.
     */
    public void onPause() {
        _isActivityPaused = true;
        _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);

        // remove signals when not in the ui so the device doesn't try to update stuff that isn't being viewed.
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        if (_collectionElement != null) {
            _collectionElement.getUnversionedReference().getChangedSignal().remove(_referenceChangedHandler);
        }
        if (_collectionContext != null && _collectionContext.getCollectionElement() != null) {
            _collectionContext.getCollectionElement().backgroundPersist();
        }
        _entitlementService.clearNonEntitlements();
    }

    /**
     * Marks the controller destroyed so later display passes return at once, then unloads and
     * removes every page controller.
     */
    public void onDestroy() {
        _isActivityDestroyed = true;
        _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
        _memoryManager.getOutOfMemorySignal().remove(_updateContentLifecycleHandler);
        if (_collectionContext != null) {
            _collectionContext.onDestroy();
        }

        // Force all controllers to be removed.
        SparseArray<AbstractEntityViewController> controllersToDisable = _collectionElementsControllers.clone();
        for (int ii = 0; ii < controllersToDisable.size(); ii += 1) {
            int key = controllersToDisable.keyAt(ii);
            AbstractEntityViewController collectionElementsController = controllersToDisable.get(key);
            collectionElementsController.unloadController();
            _scrollView.removeView(collectionElementsController.getView());
            _collectionElementsControllers.remove(key);
        }
        controllersToDisable.clear();
    }

    /**
     * Returns the controller stored at this index or creates one. A new controller gets the index
     * as its view id, the current size and a place in the scroll view; an existing one gets only
     * its position and loading flag updated, so visibleToUser applies at creation only.
     */
    private AbstractEntityViewController getCollectionElementsController(
            CollectionElement collectionElement,
            int index,
            int distanceFromCurrentCollectionElements,
            boolean visibleToUser,
            boolean preventLoadingContent) {
        AbstractEntityViewController collectionElementsController = _collectionElementsControllers.get(index);
        if (collectionElementsController == null) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Creating collectionElement controller (%d): %s", index, collectionElement.getId());
            collectionElementsController = _controllerFactory.createEntityViewController(
                    _collectionContext,
                    collectionElement,
                    distanceFromCurrentCollectionElements,
                    visibleToUser,
                    preventLoadingContent);

            collectionElementsController.getView().setId(index);
            collectionElementsController.setMaxDimensions(_maxDimension, index);
            _scrollView.addView(collectionElementsController.getView());

            collectionElementsController.updateFlattenedArticlePosition(distanceFromCurrentCollectionElements);

            _collectionElementsControllers.put(index, collectionElementsController);
        } else {
            collectionElementsController.updateFlattenedArticlePosition(distanceFromCurrentCollectionElements);
            collectionElementsController.setPreventContentLoading(preventLoadingContent);
        }
        return collectionElementsController;
    }

    /**
     * Example: focus index 3 at a width of 1080 scrolls to x = 3240.
     */
    private void scrollToCurrentPosition(boolean animate) {
        int width = _maxDimension.width;
        _scrollView.scrollToScaledPosition(_scrollPosition.getFocusIndex() * width, 0, animate, true);
    }

    /**
     * Synchronized because background runnables call it while the handler may clear it. The
     * handler runs at once, so an operation that has already finished clears itself; the splash
     * still receives the operation on the UI thread.
     */
    private synchronized void setPendingOperation(final Operation pendingOperation) {
        if (_pendingOperation != null) {
            _pendingOperation.getRemovedSignal().remove(_pendingOperationRemovedHandler);
        }
        _pendingOperation = pendingOperation; // May be null
        if (_pendingOperation != null) {
            _pendingOperation.getRemovedSignal().add(_pendingOperationRemovedHandler);
            _pendingOperationRemovedHandler.onDispatch(_pendingOperation);

            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _splashScreenView.setOperation(pendingOperation, null);
                }
            });
        }
    }

    private boolean updateDisplayIfNecessary() {
        // A forced pass, so the prefetch check below looks ahead regardless of direction.
        return updateDisplayIfNecessary(null, _scrollPosition, true);
    }

    /**
     * Returns true while background work is still owed and the splash should stay; false once the
     * content, or the paywall, is shown, or after destroy. Steps: queue entitlement refreshes,
     * wait for the application runnable, run or wait for the controller runnable, check the model,
     * build the context once, paywall, offers, scroll view, relayout, prefetch.
     */
    private boolean updateDisplayIfNecessary(CollectionScrollPosition prevPosition, CollectionScrollPosition newPosition, boolean forceUpdate) {
        // Must not perform any work when the activity has completed the onDestroy life cycle.
        if (_isActivityDestroyed) {
            return false;
        }

        // Queue the pending entitlement related refreshes:
        //  metering
        //  integrators
        //  restore purchases
        if (_needsMeteringInfoRefresh.getAndSet(false)) {
            _executor.execute(_refreshMeteringInfoRunnable);
        }
        if (_needsIntegratorsRefresh.getAndSet(false)) {
            _executor.execute(_refreshIntegratorsRunnable);
        }
        if (_needsRestorePurchases.getAndSet(false)) {
            _executor.execute(_restorePurchasesRunnable);
        }
        // Check for update to top-level hierarchy of collections (Publication + TLC).
        if (_needsPublicationAndTLCUpdate.getAndSet(false)) {
            _executor.execute(_updatePublicationAndTLC);
        }
        // Every controller waits for the one application-level runnable; only the first one to get
        // here queues it.
        if (!_hasInitialApplicationRunnableCompleted) {
            if (!_hasInitialApplicationRunnableBeenRequested) {
                _hasInitialApplicationRunnableBeenRequested = true;
                _executor.execute(_initialApplicationLevelRunnable);
            }
            return true;
        } else if (_needsInitialControllerRunnable.getAndSet(false) && !_isInitialControllerRunnablePending) {
            // The initial runnable is in charge of refreshing and updating the landing data
            this._isInitialControllerRunnablePending = true;
            _executor.execute(_initialControllerRunnable);
            return true;
        } else if (_isInitialControllerRunnablePending) {
            return true;
        } else {
            synchronized (CollectionViewController.this) {
                // A missing model reference leaves the splash up with an error logged instead of
                // building a half-formed context.
                if (_collectionElement == null
                        || _publication == null
                        || _drawerCollectionElement == null) {
                    DpsLog.e(
                            DpsLogCategory.VIEW_CONTROLLER,
                            "Failed to set a model object somewhere: %s, %s, %s",
                            _collectionElement,
                            _publication,
                            _drawerCollectionElement);
                    return true;
                }
            }
            // The context is built once; the scroll-position and reference handlers are added
            // inside this block, so they are registered only once.
            if (_collectionContext == null) {
                synchronized (CollectionViewController.this) {
                    if (_collectionElement.getContentElement() == null) {
                        throw new IllegalStateException("Cannot initialize context without a collection");
                    }
                    _collectionContext = _controllerFactory.createCollectionContext(
                            _activity,
                            _hudViewController,
                            _collectionElement,
                            _publication,
                            _drawerCollectionElement,
                            _fragment,
                            _applicationDownloadManager,
                            _loadAtTarget != null);
                    _activity.setCollectionContext(_collectionContext);
                    if (_loadAtStatus == LoadAtStatus.SUCCESS
                            && _loadAtTarget.target instanceof LoadAt.ArticleTarget) {
                        String fragment = ((LoadAt.ArticleTarget) _loadAtTarget.target).fragment;
                        if (fragment != null) {
                            // direct navigation to an article element 
                            // handle the uri the same way the rendering window calls anchors
                            String navToURI = "navto://article/" + ((LoadAt.ArticleTarget) _loadAtTarget.target).name + "#" + ((LoadAt.ArticleTarget) _loadAtTarget.target).fragment;
                            _collectionContext.getNavigationController().handleNavToUri(Uri.parse(navToURI));
                        }
                    }
                }
                _collectionContext.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
                // The manager's current position replaces the one passed in, which was null before
                // the context existed.
                newPosition = _scrollPosition = _collectionContext.getScrollPositionManager().getScrollPosition();

                _collectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);

                _hudViewController.setCollectionContext(_collectionContext);
                if (_collectionContext.getCollectionDownloadManager() != null) {
                    _collectionContext.getCollectionDownloadManager().setFocusOperationChangedListener(new CollectionDownloadManager.FocusOperationChangedListener() {
                        @Override
                        public void onFocusOperationChanged(Operation<OperationProgress> operation) {
                            _progressBar.setOperation(operation);
                        }
                    });
                }
            }

            // A paywall stops the pass before the offers refresh and the scroll view are started.
            if (shouldShowPaywall()) {
                showPaywall();
                _hudViewController.setFocusContent(_collectionElement, _collectionElement.getContentElement());
                _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);
                return false;
            }

            if (_needsOffersRefresh.getAndSet(false)) {
                _executor.execute(_refreshOffersRunnable);
            }

            // The scroll view is built once the context and the first size are both known; index 0
            // draws it beneath the splash and progress bar.
            if (_scrollView == null
                    && _maxDimension != null) {
                _collectionContext.setTargetDimension(_maxDimension);
                _scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
                _scrollView.addScrollListener(CollectionViewController.this);

                _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
                _scrollView.setScalingEnabled(false);
                _scrollView.setDoubletapEnabled(false);
                _collectionView.addView(_scrollView, 0);

                _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);

                layoutArticleCollectionScrollView(_maxDimension.width, _maxDimension.height,
                        _scrollPosition.getViewableElements());
                scrollToCurrentPosition(false);
                if (_scrollPosition.getViewableElements().isEmpty()) {
                    //remove the focus content if the first load is empty (same pattern as when the focus change)
                    _hudViewController.setFocusContent(null, null);
                }
                _memoryManager.onLifecycleWindowsInvalidated();

                // Enable or disable horizontal navigation based on the focus element's collection
                List<CollectionElement> collectionElements = _scrollPosition.getViewableElements();
                CollectionElement collectionElement = null;
                // The focus index is checked against the list size, so an empty list leaves
                // horizontal navigation as it was.
                if (collectionElements.size()
                        > _scrollPosition.getFocusIndex()) {
                    collectionElement = collectionElements.get(
                            _scrollPosition.getFocusIndex());
                }
                if (collectionElement != null) {
                    Collection collection = collectionElement.getCollection();
                    // if collection is null, just maintain prior state in terms of whether or not it is enabled
                    if (collection != null) {
                        _isHorizontalNavigationEnabled = collection.isHorizontalNavigationEnabled();
                        _scrollView.setHorizontalNavigationEnabled(_isHorizontalNavigationEnabled);
                    }
                }
            } else if (_priorMaxDimension != null
                    && (_maxDimension.width != _priorMaxDimension.width
                    || _maxDimension.height != _priorMaxDimension.height)) {
                layoutArticleCollectionScrollView(_maxDimension.width, _maxDimension.height,
                        _scrollPosition.getViewableElements());
            }

            // Prefetch starts when the focus comes within about half a page of the loaded edge.
            // Example: page size 20 gives 11; with 30 elements and focus 19, 19+11 >= 30 loads the
            // next page; moving back to focus 10 gives 10-11 < 0 and loads the previous one.
            if (!newPosition.getChunk().isComplete()) {
                int prevFocusIndex = prevPosition == null ? 0 : prevPosition.getFocusIndex();

                // Load more elements once the focus is within half a page of the loaded edge
                int pagePrefetchThreshold = newPosition.getChunk().pageSize() / 2 + 1;

                // Forward loading is checked on forced passes or forward moves; backward loading
                // only on moves that lower the focus index.
                if (!_isLoadingMoreElementsNext && (forceUpdate || newPosition.getFocusIndex() > prevFocusIndex)) {
                    final boolean shouldLoadNextElements = (newPosition.getFocusIndex() + pagePrefetchThreshold >= newPosition.getViewableElements().size());
                    if (shouldLoadNextElements) {
                        _isLoadingMoreElementsNext = true;
                        _executor.execute(_loadMoreElementsNext);
                    }
                } else if (!_isLoadingMoreElementsPrevious && newPosition.getFocusIndex() < prevFocusIndex) {
                    final boolean shouldLoadPreviousElements = newPosition.getFocusIndex() - pagePrefetchThreshold < 0;
                    if (shouldLoadPreviousElements) {
                        _isLoadingMoreElementsPrevious = true;
                        _executor.execute(_loadMoreElementsPrevious);
                    }
                }
            }
        }
        return false;
    }

    /**
     * The paywall is built once and added on top with a 500 ms fade-in whose animation is cleared
     * when it ends; later calls just make it visible again. Either way it refreshes its sign-in
     * state and marks the element as paywalled.
     */
    private void showPaywall() {
        if (_paywallView == null) {
            FilteredCollection filteredCollection = (FilteredCollection)_collectionElement.getContentElement();
            _paywallView = _viewFactory.createPaywallView(
                    _activity,
                    _collectionView,
                    _collectionElement.getCollection(),
                    filteredCollection);
            // Set the title, author and image from the filtered model
            _paywallView.setTitle(filteredCollection.getTitle());
            _paywallView.setAuthor(filteredCollection.getAuthor());
            _paywallView.setImageViewUrl(filteredCollection.getSelfHref(), filteredCollection.getDynamicThumbnailHref());
            _collectionView.addView(_paywallView, -1);

            // Perform an initial transition
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);
            animation.setFillAfter(true);
            animation.setRepeatCount(0);
            animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    CollectionViewController.this._paywallView.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            _paywallView.setAnimation(animation);
        } else {
            _paywallView.setVisibility(View.VISIBLE);
        }
        _paywallView.updateAuthenticationState();

        // Mark that the paywall is being shown to the user
        _collectionElement.setPaywallShown(true);
    }

    /**
     * Only a visible paywall is hidden; a detached one is set to GONE directly, since its own hide
     * may rely on being in a window.
     */
    private void hidePaywall() {
        if (_paywallView != null && _paywallView.getVisibility() == View.VISIBLE) {
            if (_paywallView.isAttachedToWindow()) {
                _paywallView.hidePaywall();
            } else {
                _paywallView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on the executor. A shell publication is refreshed, one due for auto-update is checked;
     * on completion the top-level content becomes both landing and drawer element. A failed check
     * still succeeds when the publication is no longer a shell and no update is forced, so cached
     * content can load.
     */
    private boolean refreshPublicationOrAutoUpdate() {
        boolean succeeded = false;
        try {
            synchronized (CollectionViewController.this) {
                _publication = MainApplication.getPublication();
            }
            if (_publication.getCurrent().isShell()
                    || _publication.shouldTryAutoUpdate()
                    || _publication.shouldForceAutoUpdate()) {

                Operation op;
                if (_publication.getCurrent().isShell()) {
                    DpsLog.d(
                            DpsLogCategory.VIEW_CONTROLLER,
                            "Publication refreshing for the first time.");
                    op = _publication.getCurrent().refresh();
                } else {
                    DpsLog.d(
                            DpsLogCategory.VIEW_CONTROLLER,
                            "Publication forced to check for update first.");
                    op = _publication.checkForUpdate();
                }
                setPendingOperation(op);
                op.waitForCompletion();

                synchronized (CollectionViewController.this) {
                    // The reference is updated after the wait so getCurrent reflects whatever the
                    // operation brought in.
                    _publication.update(false);
                }

                if (op.getState().equals(OperationState.COMPLETED)
                        && _publication.getCurrent().getTopLevelContent() != null) {
                    CollectionElement collectionElement
                            = _publication.getCurrent().getTopLevelContent();
                    synchronized (CollectionViewController.this) {
                        _collectionElement = collectionElement;
                        _drawerCollectionElement = collectionElement;
                    }
                    succeeded = true;
                } else {
                    succeeded = !_publication.getCurrent().isShell()
                            && !_publication.shouldForceAutoUpdate();

                }
            } else {
                // No network work is needed, so the current top-level content is taken directly.
                CollectionElement collectionElement
                        = _publication.getCurrent().getTopLevelContent();

                synchronized (CollectionViewController.this) {
                    _collectionElement = collectionElement;
                    _drawerCollectionElement = collectionElement;
                }
                succeeded = true;
            }
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update shell Publication");
        }
        return succeeded;
    }

    /**
     * A shell collection succeeds only when its refresh completes, and if it is top level it
     * becomes the drawer; a non-shell collection succeeds at once and fills in a missing drawer
     * when it is top level. Any exception returns false.
     */
    private boolean refreshCollection() {
        boolean succeeded = false;
        try {
            CollectionElement collectionElement;
            synchronized (CollectionViewController.this) {
                collectionElement = _collectionElement;
            }
            Collection collection = (Collection) collectionElement.getContentElement();
            if (collection.isShell()) {
                EntityRefreshOperation op = collection.refresh();
                setPendingOperation(op);
                op.waitForCompletion();
                if (op.getState().equals(OperationState.COMPLETED)) {
                    // Set the drawer content element if the TLC refresh was successful
                    if (collectionElement.isTopLevelCollection()) {
                        synchronized (CollectionViewController.this) {
                            _drawerCollectionElement = collectionElement;
                        }
                    }
                    succeeded = true;
                }
            } else {
                CollectionElement drawerCollectionElement;
                synchronized (CollectionViewController.this) {
                    drawerCollectionElement = _drawerCollectionElement;
                }
                if (drawerCollectionElement == null
                        && collectionElement.isTopLevelCollection()) {
                    synchronized (CollectionViewController.this) {
                        _drawerCollectionElement = collectionElement;
                    }
                }
                succeeded = true;
            }
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update shell Collection");
        }
        return succeeded;
    }

    /**
     * Succeeds only when the update check reaches COMPLETED; any exception, including an
     * interrupted wait, returns false.
     */
    private boolean updateCollection() {
        boolean result = false;
        try {
            CollectionElement collectionElement;
            synchronized (CollectionViewController.this) {
                collectionElement = _collectionElement;
            }
            UnversionedReference<ContentElement> reference = collectionElement.getUnversionedReference();
            EntityUpdateCheckOperation op = reference.checkForUpdate();
            setPendingOperation(op);
            op.waitForCompletion();
            if (op.getState().equals(OperationState.COMPLETED)) {
                result = true;
            }
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update Collection");
        }
        return result;
    }

    /**
     * Same pattern as updateCollection, but runs the reference's visibility check instead of its
     * update check.
     */
    private boolean updateVisibility() {
        boolean result = false;
        try {
            CollectionElement collectionElement;
            synchronized (CollectionViewController.this) {
                collectionElement = _collectionElement;
            }
            UnversionedReference<ContentElement> reference = collectionElement.getUnversionedReference();
            EntityUpdateCheckOperation op = reference.checkForVisibility();
            setPendingOperation(op);
            op.waitForCompletion();
            if (op.getState().equals(OperationState.COMPLETED)) {
                result = true;
            }
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for visibility");
        }
        return result;
    }

    /**
     * The decision is made under the lock, then the splash is shown on the UI thread for the
     * duration of the blocking check; returns false when no check was needed.
     */
    private boolean updateCollectionVisibilityIfNecessary() {
        boolean result = false;
        boolean needsVisibilityUpdate;
        synchronized (CollectionViewController.this) {
            needsVisibilityUpdate = _collectionElement != null && _collectionElement.getUnversionedReference().shouldTryAutoVisibilityUpdate();
        }
        if (needsVisibilityUpdate) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _splashScreenView.setVisibility(View.VISIBLE);
                }
            });
            result = updateVisibility();
        }
        return result;
    }

    private static enum LoadAtStatus {
        READY,
        PENDING,
        SUCCESS,
        NOT_FOUND,
        RESTRICTED,
        FAILED
    }

    /**
     * Finds a LoadAt target, falling back step by step. A failed find in the current collection
     * retries through the local cache in a placeholder collection; a local-cache NOT_FOUND, or a
     * restricted collection target, retries through get-entity. A found parent collection is
     * opened and the child target is then looked up inside it.
     */
    private LoadAtStatus handleLoadAtTarget(LoadAtTarget loadAtTarget) {
        String focusEntityName = loadAtTarget.target.name;
        // Stored before the lookup, so after the recursive calls it holds the last target tried.
        _loadAtTarget = loadAtTarget;

        LoadAtStatus retval = doLoadAt(loadAtTarget);
        if (LoadAtStatus.SUCCESS == retval) {
            if (loadAtTarget.target instanceof LoadAt.CollectionTarget) {
                CollectionElement loadAtCollectionElement = getCollectionElement(
                        (Collection) _collectionElement.getContentElement(), loadAtTarget);
                Collection loadAtCollection = (Collection) loadAtCollectionElement.getContentElement();
                // Descends only when this is the parent target and a child exists; a shell parent
                // must refresh first, and the child is then searched with FIND_ELEMENT inside it.
                if (loadAtTarget.target == _loadAt.getParentTarget()
                        && _loadAt.getChildTarget() != null) {
                    if (loadAtCollection.isShell()) {
                        // refresh shell Collection
                        if (LoadAtStatus.SUCCESS != refreshCollection(loadAtCollection)) {
                            retval = LoadAtStatus.FAILED;
                            return retval;
                        }
                    }
                    _collectionElement = loadAtCollectionElement;
                    if ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils.isOnline())
                            || _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                        updateCollection();
                    }
                    LoadAtTarget nextLoadAtTarget = new LoadAtTarget(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, _loadAt.getChildTarget());
                    retval = handleLoadAtTarget(nextLoadAtTarget);
                    return retval;
                } else {
                    // focus on the collection
                    Collection.OpenTo openTo = ((LoadAt.CollectionTarget) loadAtTarget.target).openTo;
                    if (openTo == null) {
                        openTo = loadAtCollection.getOpenTo();
                    }
                    if (openTo != null && openTo == Collection.OpenTo.CONTENT_VIEW) {
                        if (loadAtCollection.isShell()) {
                            if (LoadAtStatus.SUCCESS != refreshCollection(loadAtCollection)) {
                                retval = LoadAtStatus.FAILED;
                                return retval;
                            }
                        }
                        _collectionElement = loadAtCollectionElement;
                        if ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils.isOnline())
                                || _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                            updateCollection();
                        }
                        retval = LoadAtStatus.SUCCESS;
                        return retval;
                    }
                }
            }
        } else {
            // Any failed find, whatever its status, first falls back to the local cache.
            if (shouldTryLoadViaLocalCache(loadAtTarget)) {
                CollectionElement dummyCollectionElement = createDummyCollectionElement();
                synchronized (CollectionViewController.this) {
                    _collectionElement = dummyCollectionElement;
                }
                LoadAtTarget nextLoadAtTarget = new LoadAtTarget(LoadAt.Type.LOAD_VIA_LOCAL_CACHE, loadAtTarget.target);
                retval = handleLoadAtTarget(nextLoadAtTarget);
                return retval;
            } else if (shouldTryLoadViaGetEntity(retval, loadAtTarget)) {
                CollectionElement dummyCollectionElement = createDummyCollectionElement();
                synchronized (CollectionViewController.this) {
                    _collectionElement = dummyCollectionElement;
                }
                LoadAtTarget nextLoadAtTarget = new LoadAtTarget(LoadAt.Type.LOAD_VIA_GET_ENTITY, loadAtTarget.target);
                retval = handleLoadAtTarget(nextLoadAtTarget);
                return retval;
            }
        }
        // On SUCCESS or RESTRICTED the current landing collection scrolls to the target name;
        // other results leave the position unchanged.
        if (LoadAtStatus.SUCCESS == retval || LoadAtStatus.RESTRICTED == retval) {
            // Focus the target entity in the loaded collection
            synchronized (CollectionViewController.this) {
                _collectionElement.setScrollPosition(new CollectionScrollPosition(focusEntityName), new NavigationController.ScrollDescriptor(CollectionViewController.this, false), false);
            }
        }
        return retval;
    }

    /**
     * The random UUID serves as href, id and name, so each placeholder is distinct; being
     * sideloaded makes shouldShowPaywall consider its contents.
     */
    private CollectionElement createDummyCollectionElement() {
        // Sideloaded placeholder collection that hosts the looked-up target
        CollectionDescriptor dummyTlcDesc = new CollectionDescriptor();
        dummyTlcDesc.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
        dummyTlcDesc.selfHref = UUID.randomUUID().toString();
        dummyTlcDesc.entityId = dummyTlcDesc.selfHref;
        dummyTlcDesc.name = dummyTlcDesc.selfHref;
        dummyTlcDesc.isSideloaded = true;

        Collection dummyTlc = _entityFactory.getOrCreateFilteredCollection(dummyTlcDesc);
        return _entityFactory.createCollectionElementForSideloading(null, dummyTlc, 0, 0);
    }

    private boolean shouldTryLoadViaLocalCache(LoadAtTarget priorLoadAtTarget) {
        return LoadAt.Type.LOAD_VIA_FIND_ELEMENT == priorLoadAtTarget.type;
    }

    /**
     * Get-entity is tried only when the publication has a get-entity link, the previous step was
     * the local cache, and the target was not found, or was a restricted collection.
     */
    private boolean shouldTryLoadViaGetEntity(LoadAtStatus retval, LoadAtTarget priorLoadAtTarget) {
        if (_publication.getCurrent().getGetEntityHref() == null) {
            return false;
        }
        if (LoadAt.Type.LOAD_VIA_LOCAL_CACHE != priorLoadAtTarget.type) {
            return false;
        }
        if (LoadAtStatus.NOT_FOUND == retval) {
            return true;
        }
        if (LoadAtStatus.RESTRICTED == retval
                && priorLoadAtTarget.target instanceof LoadAt.CollectionTarget) {
            return true;
        }
        return false;
    }

    /**
     * The paywall shows for an element with no parent collection, or a sideloaded one, when the
     * filtered collection is not visible; the content element is cast to FilteredCollection.
     */
    private boolean shouldShowPaywall() {
        return (_collectionElement.getCollection() == null || _collectionElement.getCollection().isSideloaded())
                && !((FilteredCollection) _collectionElement.getContentElement()).isVisible();
    }

    /**
     * Maps the load outcome to a status: completed with a matching element is SUCCESS; completed
     * without one is RESTRICTED; a DistributionException carrying 404 or the NOT_FOUND error code
     * is NOT_FOUND; anything else is FAILED.
     */
    private LoadAtStatus doLoadAt(LoadAtTarget loadAtTarget) {
        CollectionElement collectionElement;
        synchronized (CollectionViewController.this) {
            collectionElement = _collectionElement;
        }
        LoadAtStatus retval;
        Collection collection = (Collection) collectionElement.getContentElement();
        CollectionLoadElementsOperation op = collection.loadAtAsync(collection, loadAtTarget);
        setPendingOperation(op);
        try {
            // A throwing wait is ignored because the operation's final state and throwable decide
            // the status.
            op.waitForCompletion();
        } catch (final Exception e) {
            // the operation state is evaluated below
        }
        if (op.getState() == OperationState.COMPLETED) {
            CollectionElement loadAtElement = getCollectionElement(collection, loadAtTarget);
            if (loadAtElement == null) {
                retval = LoadAtStatus.RESTRICTED;
            } else {
                retval = LoadAtStatus.SUCCESS;
            }
        } else {
            Throwable throwable = op.getThrowable();
            if (throwable instanceof DistributionException
                    && (404 == ((DistributionException) throwable).getResponseCode()
                    || (ViewerExceptionCode.NOT_FOUND == ((DistributionException) throwable).getErrorCode()))) {
                retval = LoadAtStatus.NOT_FOUND;
            } else {
                retval = LoadAtStatus.FAILED;
            }
        }
        return retval;
    }

    /**
     * given some loadAt target return the correct CollectionElement
     */
    private CollectionElement getCollectionElement(Collection collection, LoadAtTarget loadAtTarget) {
        List<ISignalingPagedChunk> chunks = collection.getChunks().getChunks();
        for (ISignalingPagedChunk chunk : chunks) {
            List<CollectionElement> collectionElements = chunk.getElementsClone();
            for (CollectionElement element : collectionElements) {
                ContentElement contentElement = element.getContentElement();
                if (contentElement.getName().equalsIgnoreCase(loadAtTarget.target.name)) {
                    if ((loadAtTarget.target instanceof LoadAt.CollectionTarget
                            && contentElement instanceof Collection)
                            || (loadAtTarget.target instanceof LoadAt.ArticleTarget
                            && contentElement instanceof Article)) {
                        return element;
                    }
                    // only the first name match in a chunk is considered
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Returns SUCCESS only when the refresh completes; an interruption or OperationException gives
     * FAILED, and other exceptions pass to the caller.
     */
    private LoadAtStatus refreshCollection(Collection collection) {
        try {
            EntityRefreshOperation op = collection.refresh();
            setPendingOperation(op);
            op.waitForCompletion();
            return op.getState().equals(OperationState.COMPLETED)
                    ? LoadAtStatus.SUCCESS
                    : LoadAtStatus.FAILED;
        } catch (InterruptedException
                | OperationException e) {
            // fail
        }
        return LoadAtStatus.FAILED;
    }
}
