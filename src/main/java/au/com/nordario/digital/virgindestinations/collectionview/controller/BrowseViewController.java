/*
 * Drives the browse screen for one collection element. It builds the view and keeps the shown
 * FilteredCollection in step with the element's unversioned reference. It also runs update checks,
 * the splash screen, the update pill, pull-to-refresh, the background image, analytics and the
 * tracking of first thumbnails. The constructor registers signal handlers, and unloadController
 * removes them again. updateCollection does blocking work on executor threads: it refreshes shell
 * collections and swaps in the reference's current content. It then posts the card matrix to the
 * main thread, where cardMatrixReady builds the adapter. Atomic flags shared between the runnables
 * and handlers decide when another update pass is queued and stop update checks from overlapping.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.analytics.ArticleEvents;
import au.com.nordario.digital.virgindestinations.analytics.BannerEvents;
import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationModel;
import au.com.nordario.digital.virgindestinations.browseview.BrowseViewLayoutManager;
import au.com.nordario.digital.virgindestinations.browseview.CardAdapter;
import au.com.nordario.digital.virgindestinations.browseview.view.BrowseView;
import au.com.nordario.digital.virgindestinations.browseview.view.CardView;
import au.com.nordario.digital.virgindestinations.browseview.view.UpdatePill;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.view.DpsSwipeRefreshView;
import au.com.nordario.digital.virgindestinations.collectionview.view.EntityView;
import au.com.nordario.digital.virgindestinations.collectionview.view.SplashScreenView;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.glide.DpsGlideUrl;
import au.com.nordario.digital.virgindestinations.model.CardMatrix;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.DynamicSizedImageHref;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.Layout;
import au.com.nordario.digital.virgindestinations.model.enums.Orientation;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.operation.exceptions.ModelObjectException;
import au.com.nordario.digital.virgindestinations.operation.exceptions.OperationException;
import au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager;
import au.com.nordario.digital.virgindestinations.operation.update.EntityUpdateCheckOperation;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.CalledFromWrongThreadException;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An object of this type controls a specific collection of articles.
 */
public class BrowseViewController extends AbstractEntityViewController {

    /**
     * Replaced only through swapCollection, which also moves the purge blocker from the old
     * instance to the new one and carries over its pin state; null until the first swap, or if the
     * element's content is null.
     */
    private FilteredCollection _collection;
    /**
     * Last matrix handed to an adapter; cardMatrixReady compares against it by identity so the
     * same matrix is not applied twice, and hasFinishedLoading needs it non-null.
     */
    private CardMatrix _cardMatrix = null;
    /**
     * Null until the first finished layout pass or an empty matrix creates it;
     * hasFinishedDownloading treats null as not finished, and
     * onLayoutManagerLayoutChildrenFinished only starts tracking while it is null.
     */
    private List<CardView> _pendingCardViewThumbnails = null;

    private final SettingsService _settingsService;
    private final NetworkUtils _networkUtils;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    private final BackgroundExecutor _executor;
    private final OperationFactory _operationFactory;
    private final PurgeManager _purgeManager;
    private final AuthenticationModel _authenticationModel;
    private final CollectionElement _collectionElement;
    private final ImageView _backgroundImage;

    /**
     * Set when a matrix became ready while content loading was prevented, so
     * setPreventContentLoading can replay _cardMatrixReadyRunnable once loading is allowed again.
     */
    private volatile boolean _needsToSetMatrix = false;
    private final EntityView _containerView;
    private final BrowseView _browseView;
    private final DpsSwipeRefreshView _swipeRefreshView;
    private final BrowseViewLayoutManager _layoutManager;
    /**
     * The three margins last written into the swipe-refresh layout params; setMaxDimensions
     * compares new values against them and skips the write when nothing changed.
     */
    private int _topMargin = 0;
    private int _bottomMargin = 0;
    private int _rightMargin = 0;
    /**
     * True while the pull-to-refresh UI is on screen; needsUpdatePill hides the pill during that
     * time even when an update can be applied.
     */
    private boolean _refreshUIShown = false;
    /**
     * Starts true so the first queued update pass runs; _updateCollectionRunnable clears it before
     * each pass, and callers or failed passes set it again to request another one.
     */
    private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean(true);
    private final Runnable _updateCollectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Locks on this Runnable instance, so two executor threads running it take turns; with
            // getAndSet, several queued copies perform a single updateCollection until the flag is
            // set again.
            synchronized (this) {
                if (_needsCollectionUpdate.getAndSet(false)) {
                    updateCollection(true);
                }
            }
        }
    };
    /**
     * Reacts only to isSignedIn becoming true, requesting a fresh update pass after sign-in;
     * sign-out and changes to other properties are ignored.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler =
            new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
                @Override
                public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
                    for (PropertyChange<AuthenticationModel> change : data) {
                        if ("isSignedIn".equals(change.getPropertyName())) {
                            if ((Boolean) change.getNewValue()) {
                                _needsCollectionUpdate.set(true);
                                _executor.execute(_updateCollectionRunnable);
                            }
                        }
                    }
                }
            };
    /**
     * Posted to the main thread; while content loading is prevented it only records the deferral,
     * otherwise it applies the collection's current matrix, which cardMatrixReady ignores if null
     * or unchanged.
     */
    private final Runnable _cardMatrixReadyRunnable = new Runnable() {
        @Override
        public void run() {
            if (_preventContentLoading) {
                _needsToSetMatrix = true;
            } else {
                cardMatrixReady(_collection.getMatrix());
            }
        }
    };
    private final Signal.Handler<Void> _fragmentResumedHandler;
    private final Signal.Handler<Void> _fragmentPausedHandler;
    /**
     * Set after a shell collection was refreshed successfully, so the next non-swapping pass of
     * updateCollection skips its auto-update check once; getAndSet consumes it.
     */
    private AtomicBoolean _justRefreshedCollection = new AtomicBoolean(false);
    /**
     * Keeps update checks from overlapping; both the check runnable and the forced refresh set it
     * and clear it in a finally block.
     */
    private AtomicBoolean _updateRunning = new AtomicBoolean(false);
    /**
     * Returns at once and hands the blocking wait to a second executor task; a null or shell
     * collection has nothing to check, so the claim on _updateRunning is released straight away.
     */
    private final Runnable _checkForCollectionUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                if (!_updateRunning.getAndSet(true)) {
                    if (_collection == null || _collection.isShell()) {
                        _updateRunning.set(false);
                    } else {
                        _executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // waitForCompletion blocks this worker until the check ends,
                                    // so _updateRunning stays true for the whole check and a
                                    // second focus cannot start another one.
                                    _collectionElement.getUnversionedReference().checkForUpdate().waitForCompletion();
                                } catch (InterruptedException e) {
                                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e,
                                            "Interrupted while waiting for update");
                                } catch (OperationException e) {
                                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
                                } finally {
                                    _updateRunning.set(false);
                                }
                            }
                        });
                    }
                }
            }
        }
    };
    /**
     * Zero means this controller's element is the focused one; the fragment handlers and
     * setDistanceFromFocusCollectionElement only change focus on transitions to or from zero.
     */
    private int _distanceFromFocusElement;
    /**
     * Runs on the executor after a pull-to-refresh gesture. It blocks until a forced update check
     * ends, applies any resulting update the same way a pill tap does, then stops the refresh
     * spinner and recomputes the pill.
     */
    private final Runnable _forceUpdateCollectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (_collection != null && !_collection.isShell()) {
                // Set without checking its previous value, so a forced refresh runs even while a
                // focus-triggered check is in progress.
                _updateRunning.set(true);
                final UnversionedReference<ContentElement> unversionedReference =
                        _collectionElement.getUnversionedReference();
                try {
                    unversionedReference.checkForUpdate(false, true).waitForCompletion();
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update");
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
                } finally {
                    _updateRunning.set(false);
                }

                // Reuses the pill-tap path, which applies the reference update and queues an
                // update pass that swaps the new content in.
                if (hasAppliableUpdate()) {
                    onUpdatePillTapped(_updatePill);
                }

                // Null when the browse view has no DpsSwipeRefreshView parent, in which case there
                // is no spinner to stop and no pill change to make.
                if (_swipeRefreshView != null) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _swipeRefreshView.setRefreshing(false);
                        }
                    });
                    // Cleared here without waiting for refreshUiHidden, so the pill computation
                    // below no longer suppresses the pill.
                    _refreshUIShown = false;
                    updateUpdatePill();
                }
            }
        }
    };
    /**
     * A latestVersion change only recomputes the pill, and is skipped for shell collections. A
     * currentVersion change while this controller is not visible pulls the new content in on the
     * executor without queuing a further update pass.
     */
    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>
            _collectionCanUpdateChangeHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
            for (PropertyChange<UnversionedReference<ContentElement>> change : changes) {
                if ("latestVersion".equals(change.getPropertyName()) && !_collection.isShell()) {
                    updateUpdatePill();
                } else if ("currentVersion".equals(change.getPropertyName()) && !isVisible()) {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateCollection(false);
                        }
                    });
                }
            }
        }
    };
    /**
     * Waits on the view's ready latch so open and view events are only tracked once the browse
     * view is ready; runs on the executor because the wait blocks, and still tracks after an
     * interruption.
     */
    private final Runnable _trackAnalyticsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                _browseView.getReadyLatch().await();
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.ANALYTICS,
                        "Interrupted while waiting for readyLatch for Analytics");
            }

            _collectionEvents.trackOpen(_collectionElement, _context);
            _collectionEvents.trackView(_collectionElement, _context);
        }
    };

    /**
     * Constructs a controller for a specific collection element and builds its browse view.
     */
    public BrowseViewController(final CollectionContext context, final CollectionElement collectionElement,
                                int distanceFromFocusElement, boolean visibleToUser,
                                boolean preventNewDownloads, ThreadUtils threadUtils, BackgroundExecutor executor,
                                SettingsService settingsService, DeviceUtils deviceUtils,
                                ViewFactory viewFactory, NetworkUtils networkUtils,
                                CollectionEvents collectionEvents, ArticleEvents articleEvents,
                                BannerEvents bannerEvents, SignalFactory signalFactory,
                                OperationFactory operationFactory, PurgeManager purgeManager,
                                AuthenticationModel authenticationModel) {

        // The executor is passed both to the superclass and into _executor below.
        super(context, collectionElement, null, distanceFromFocusElement, preventNewDownloads, viewFactory, executor,
                threadUtils, deviceUtils, signalFactory);

        _settingsService = settingsService;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _executor = executor;
        _operationFactory = operationFactory;
        _purgeManager = purgeManager;
        _authenticationModel = authenticationModel;

        _collectionElement = collectionElement;
        // Registered before the first update call further down, so version changes the reference
        // signals from then on reach the handler.
        _collectionElement.getUnversionedReference().getChangedSignal().add(_collectionCanUpdateChangeHandler);

        this._authenticationModel.getChangedSignal().add(this._authenticationChangedHandler);

        _distanceFromFocusElement = distanceFromFocusElement;

        // The container comes from the view factory; the browse view and background image are then
        // found inside it by id.
        _containerView = viewFactory.createBrowseView(context.getActivity());
        _browseView = (BrowseView) _containerView.findViewById(R.id.browseView_browseView);
        // Pull-to-refresh exists only when the browse view's direct parent is a
        // DpsSwipeRefreshView; otherwise _swipeRefreshView stays null and every refresh path skips
        // its UI work.
        if (_browseView.getParent() instanceof DpsSwipeRefreshView) {
            _swipeRefreshView = (DpsSwipeRefreshView) _browseView.getParent();
            // Showing and hiding the refresh UI toggles _refreshUIShown and recomputes the pill so
            // pill and spinner do not show together; a completed pull runs the blocking forced
            // check on the executor.
            _swipeRefreshView.setOnRefreshListener(new DpsSwipeRefreshView.OnDpsRefreshListener() {
                @Override
                public void refreshUiShown() {
                    _refreshUIShown = true;
                    updateUpdatePill();
                }

                @Override
                public void refreshUiHidden() {
                    _refreshUIShown = false;
                    updateUpdatePill();
                }

                @Override
                public void onRefresh() {
                    _executor.execute(_forceUpdateCollectionRunnable);
                }
            });
        } else {
            _swipeRefreshView = null;
        }
        _backgroundImage = (ImageView) _containerView.findViewById(R.id.browseView_background);

        // The layout manager receives this controller so it can report finished layout passes back
        // through onLayoutManagerLayoutChildrenFinished.
        _layoutManager = new BrowseViewLayoutManager(_threadUtils, executor, _networkUtils, _collectionEvents,
                _articleEvents, _bannerEvents, this);
        _browseView.setLayoutManager(_layoutManager);

        // Fragment resume and pause only change focus when this controller is the focused element,
        // that is when its distance is 0.
        _fragmentResumedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusElement == 0) {
                    onFocusFromTopActivity();
                }
            }
        };
        _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);

        _fragmentPausedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusElement == 0) {
                    onUnfocus();
                }
            }
        };
        _context.getFragment().getPausedSignal().add(_fragmentPausedHandler);

        // Top-level elements also watch the publication and the drawer collection reference;
        // unloadController removes these handlers under the same condition.
        if (_context.isTopLevelElement()) {
            _context.getPublication().getChangedSignal().add(_publicationCanUpdateChangeHandler);
            _context.getDrawerCollectionElement().getUnversionedReference().getChangedSignal()
                    .add(_tlcCanUpdateChangeHandler);
        }

        // The content element is cast to FilteredCollection, so it must be one or null; swapping
        // with triggerUpdate true queues the first update pass.
        _collectionElement.getUnversionedReference().update(false);
        ContentElement element = _collectionElement.getContentElement();
        swapCollection((FilteredCollection) element, true);
        // A freshly built focused controller only calls onFocus, without the outdated-reference
        // check and update check done on resume or lateral navigation.
        if (_distanceFromFocusElement == 0) {
            onFocusFromBottomActivity();
        } else {
            onUnfocus();
        }
    }

    /**
     * Swap in an updated collection. Returns true if the collection was replaced.
     */
    private boolean swapCollection(FilteredCollection newCollection, boolean triggerUpdate) {
        boolean swappedCollection = false;
        // Compared by identity; passing the instance already shown does nothing and returns false,
        // so callers fall back to refreshing the pill or applying the matrix themselves.
        if (newCollection != _collection) {
            if (newCollection != null) {
                // The new collection is registered as a purge blocker before the old one is
                // unregistered below.
                _purgeManager.registerPurgeBlocker(newCollection, this, false);
            }
            // Pin state carries over only when the old collection has a pin state other than NONE:
            // a pinnable replacement gets the pin moved from the old collection, otherwise the old
            // one is unpinned.
            if (_collection != null
                    && newCollection != null
                    && !_collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                Operation op;
                if (newCollection.isPinnable()) {
                    op = _operationFactory.createUpdatePinnedCollectionOperation(_collectionElement, newCollection,
                            _collection);
                } else {
                    op = _operationFactory.createUnpinCollectionOperation(_collection);
                }
                try {
                    // The operation is started but not waited on, so the swap continues while
                    // pinning or unpinning runs.
                    op.start();
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
            }
            if (_collection != null) {
                _purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
            }
            _collection = newCollection;
            swappedCollection = true;
            // Scrolling is set only when both a swipe-refresh parent and a collection exist.
            if (_swipeRefreshView != null && _collection != null) {
                _swipeRefreshView.setScrollEnabled(!_collection.isSearch());
            }
            // The posted task reads _collection when it runs, so it applies whichever collection
            // is current by then and does nothing if that is null; an undistilled collection shows
            // the splash screen first.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_collection == null) {
                        return;
                    }
                    if (!_collection.isDistilled()) {
                        showSplashScreen(false);
                    }
                    setContentElement(_collection);
                }
            });
            // Waits on the ready latch in the background, then recomputes the pill and hides the
            // splash screen with a two-stage fade on the main thread.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        _browseView.getReadyLatch().await();
                    } catch (InterruptedException e) {
                        DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Interrupted while waiting for readyLatch");
                    }
                    DpsLog.i(DpsLogCategory.PERFORMANCE,
                            "BrowseView loaded for: %s", DpsLog.getName(_collection));
                    updateUpdatePill();
                    _context.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
                        }
                    });
                }
            });

            // updateCollection forwards its own flag here, while the post-update swap and
            // swapCollectionIfReferenceIsOutdated pass false. Tracing updateCollection(true): a
            // swap queues a second pass, which finds the same instance and moves on to the
            // auto-update check and matrix setup.
            if (triggerUpdate) {
                _needsCollectionUpdate.set(true);
                _backgroundExecutor.execute(_updateCollectionRunnable);
            }
        }
        return swappedCollection;
    }

    @Override
    protected boolean needsUpdatePill() {
        // Example: an applicable update with the refresh UI shown gives false, so the pill stays
        // hidden until refreshUiHidden or the forced refresh clears the flag.
        return hasAppliableUpdate() && !_refreshUIShown;
    }

    @Override
    protected boolean hasAppliableUpdate() {
        // Adds this collection element's own canUpdate to whatever the superclass reports.
        return super.hasAppliableUpdate() || _collectionElement.canUpdate();
    }

    @Override
    public void onUpdatePillTapped(UpdatePill pill) {
        // update(true) moves the reference to its latest version. The flag is set before the
        // runnable is queued, so its getAndSet sees true and swaps the new content in.
        _collectionElement.getUnversionedReference().update(true);
        _needsCollectionUpdate.set(true);
        super.onUpdatePillTapped(pill);
        _executor.execute(_updateCollectionRunnable);
    }

    @Override
    protected String getPaywallTitle() {
        // Dereferences _collection without a null check; updateCollection only shows the paywall
        // once a collection is present.
        return _collection.getTitle();
    }

    @Override
    public EntityView getView() {
        return _containerView;
    }

    @Override
    protected DynamicSizedImageHref getBackgroundUrl() {
        return _collection.getDynamicThumbnailHref();
    }

    @Override
    void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {
        // Nothing to do for a browse view.
    }

    @Override
    boolean hasFinishedDownloading() {
        // True only after tracking began and every tracked thumbnail reported done; for an empty
        // matrix the list is created empty and this is true at once.
        return _pendingCardViewThumbnails != null && _pendingCardViewThumbnails.isEmpty();
    }

    @Override
    boolean hasFinishedLoading() {
        // Both parts are set together in cardMatrixReady, so this turns true once the first
        // non-null matrix has been applied.
        return _cardMatrix != null && (_browseView.getAdapter() != null);
    }

    @Override
    void setPreventContentLoading(boolean preventContentLoading) {
        // Captured before the superclass changes _preventContentLoading. The deferred matrix is
        // replayed only on a change from prevented to allowed, and the replay calls
        // cardMatrixReady directly, so this must then run on the main thread or cardMatrixReady
        // throws.
        boolean previousPreventNewDownloads = _preventContentLoading;
        super.setPreventContentLoading(preventContentLoading);
        if (this._needsToSetMatrix && previousPreventNewDownloads && !preventContentLoading) {
            _needsToSetMatrix = false;
            _cardMatrixReadyRunnable.run();
        }
    }

    /**
     * Main thread only. A null matrix or the matrix already applied is ignored; otherwise it
     * builds the adapter, applies the layout's background colour and optional background image,
     * then reports loading finished.
     */
    private void cardMatrixReady(CardMatrix matrix) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("View creation must be done on the main thread.");
        }
        if (null == matrix) {
            return;
        }
        if (matrix == _cardMatrix) {
            return;
        }
        _cardMatrix = matrix;

        DpsLog.d(DpsLogCategory.ACTIVITY, "CardMatrix is ready. Setting up BrowseView for Collection %s@%s",
                _collection.getClass().getSimpleName(), Integer.toHexString(_collection.hashCode()));
        CardAdapter cardAdapter = new CardAdapter(_cardMatrix, _context, _collectionElement, _collection,
                _threadUtils);
        _browseView.setAdapter(cardAdapter);
        // An empty matrix lays out no cards, so an empty pending list is created here and
        // downloading is reported finished at once; because the list is now non-null, later layout
        // passes do not start tracking.
        if (0 == _cardMatrix.getCount()) {
            _pendingCardViewThumbnails = new ArrayList<>();
            checkIfDoneDownloadingInitialCardViews();
        }

        Layout layout = _collection.getLayout();
        _containerView.setBackgroundColor(layout.getBackgroundColor());

        // The background image is loaded only when the layout asks for one and the collection has
        // a background href.
        if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null) {
            try {
                // The sized URL uses the current _maxDimension; the default-size URL serves as
                // fallback only when it differs, otherwise the fallback is null.
                final String downSampledUrl = _settingsService.createDeliveryUrl(_collection.getSelfHref(),
                        _collection.getDynamicBackgroundHref()
                                .getHrefForSize(_maxDimension.width, _maxDimension.height));
                DpsLog.d(DpsLogCategory.DOWNSAMPLING,
                        "background size %s x %s url: %s", _maxDimension.width, _maxDimension.height, downSampledUrl);

                String defaultUrl = _settingsService.createDeliveryUrl(_collection.getSelfHref(),
                        _collection.getDynamicBackgroundHref().getDefaultHref());
                final String fallbackUrl = !defaultUrl.equals(downSampledUrl) ? defaultUrl : null;
                _backgroundImage.setVisibility(View.VISIBLE);
                // Glide refuses to start a load for a destroyed activity, so the load is skipped
                // once the activity is destroyed.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = _context.getActivity();
                        if (!activity.isDestroyed()) {
                            Glide.with(activity)
                                    .load(new DpsGlideUrl(_collectionElement.getContentElement(), downSampledUrl,
                                            fallbackUrl))
                                    .centerCrop()
                                    .crossFade()
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(_backgroundImage);
                        }
                    }
                });
            } catch (IOException e) {
                // Thrown while building a delivery URL; the image is skipped but the colour stays
                // applied and onFinishedLoading still runs.
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load background url");
            }
        }

        onFinishedLoading();
    }

    /**
     * Blocking pass, executor threads only. It loads content for a shell collection, swaps in the
     * reference's content and, when nothing was swapped, runs the auto-update check before showing
     * either the cards or the paywall.
     */
    private void updateCollection(boolean triggerUpdate) {
        if(_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("This is a blocking method. Call from the background.");
        }

        if (_collection != null) {
            // A shell collection has no content to show yet: it is updated when auto-update
            // applies, otherwise refreshed, and the operation is attached to the splash screen for
            // progress.
            if (_collection.isShell()) {
                UnversionedReference<ContentElement> unversionedReference = _collectionElement.getUnversionedReference();
                final Operation op;
                if (unversionedReference.shouldForceAutoUpdate() || unversionedReference.shouldTryAutoUpdate()) {
                    op = unversionedReference.checkForUpdate();
                } else {
                        op = _collection.refresh();
                }
                try {
                    final Operation operation = op;
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSplashScreenView().setOperation(operation, null);
                        }
                    });
                    op.waitForCompletion();
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected operation exception");
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Collection refresh was interrupted");
                }

                // On failure the pass stops without swapping. A ModelObjectException clears the
                // retry flag, and any other failure leaves it set, so a later focus change or pill
                // tap queues the pass again.
                if (op.getState().equals(OperationState.COMPLETED)) {
                    _justRefreshedCollection.set(true);
                } else {
                    _needsCollectionUpdate.set(op.getThrowable() instanceof ModelObjectException ? false : true);
                    return;
                }
            }

            // A successful swap has already posted the UI work and possibly queued another pass;
            // the steps below run only when the shown collection was already the reference's
            // content.
            if (!swapCollection((FilteredCollection) _collectionElement.getContentElement(), triggerUpdate)) {
                updateUpdatePill();
                // If auto update is on, lets check
                if (!_justRefreshedCollection.getAndSet(false)) {
                    // Auto-update runs when it is allowed and the device is online, or whenever it
                    // is forced, with or without a network.
                    if ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils
                                    .isOnline())
                            || _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                        try {
                            final EntityUpdateCheckOperation<?> update =
                                    _collectionElement.getUnversionedReference().checkForUpdate();
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getSplashScreenView().setOperation(update, null);
                                }
                            });
                            update.waitForCompletion();
                            // A failed forced update requests a retry and returns before the cards
                            // or paywall are shown; a failed optional update falls through and
                            // shows the current content.
                            if (!update.getState().equals(OperationState.COMPLETED)) {
                                if (_collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                                    _needsCollectionUpdate.set(true);
                                    return;
                                }
                            } else {
                                // Swapped without triggering, so applying the fetched update does
                                // not queue yet another pass.
                                swapCollection((FilteredCollection) _collectionElement.getContentElement(), false);
                            }
                        } catch (Exception ex) {
                            DpsLog.w(DpsLogCategory.NETWORK, ex, "Problem checking for updates to Collection");
                        }
                    } else if (triggerUpdate) {
                        if (!_justRefreshedCollection.getAndSet(false)) {
                            _collectionElement.getUnversionedReference().checkForUpdate();
                        }
                    }
                }
                // A collection that is not visible gets the paywall instead of cards; otherwise
                // the matrix runnable is posted, and it may defer while loading is prevented.
                if (!_collection.isVisible()) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPaywall();
                        }
                    });
                } else {
                    _threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
                }
            }

        } else {
            // No collection yet, so the pass is remembered for the next trigger.
            _needsCollectionUpdate.set(true);
        }
    }

    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        // Top margin is status bar plus action bar; the soft navigation bar goes to the bottom in
        // portrait or on tablets, to the right on landscape phones, and counts as zero with
        // TalkBack on. Example: 24 plus 56 gives a top of 80, and a 48 bar in portrait gives
        // bottom 48, right 0.
        super.setMaxDimensions(maxDimensions, viewableElementIndex);

        int topMargin = _deviceUtils.getStatusBarHeight();
        topMargin += _deviceUtils.getActionBarHeight(_context.getActivity());
        int bottomMargin = 0;
        int rightMargin = 0;

        if (Orientation.PORTRAIT == _deviceUtils.getCurrentOrientation() || MainApplication.isTablet()) {
            bottomMargin = _deviceUtils.isTalkbackEnabled() ? 0 : _deviceUtils.getSoftNavigationBarHeight();
        } else {
            rightMargin = _deviceUtils.isTalkbackEnabled() ? 0 : _deviceUtils.getSoftNavigationBarWidth();
        }

        if (topMargin != _topMargin || bottomMargin != _bottomMargin ||
                rightMargin != _rightMargin) {
            // Assumes the browse view's parent is a SwipeRefreshLayout with FrameLayout params,
            // and edits those params in place.
            SwipeRefreshLayout layout = (SwipeRefreshLayout) _browseView.getParent();
            FrameLayout.LayoutParams browseParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
            _topMargin = topMargin;
            _bottomMargin = bottomMargin;
            _rightMargin = rightMargin;
            browseParams.topMargin = topMargin;
            browseParams.bottomMargin = bottomMargin;
            browseParams.rightMargin = rightMargin;
        }
    }

    @Override
    void setDistanceFromFocusCollectionElement(int distanceFromFocusElement, boolean visibleToUser) {
        super.setDistanceFromFocusCollectionElement(distanceFromFocusElement, visibleToUser);
        // Works from the distance stored before the update, and only while this controller's
        // activity is the current one. Example: 1 to 0 triggers lateral focus plus an update
        // check, 0 to 2 unfocuses, and 2 to 3 changes nothing.
        boolean onFocusFromLateralStackNavigation = false;
        if (_context.getActivity() == MainApplication.getCurrentActivity()) {
            if (_distanceFromFocusElement != distanceFromFocusElement) {
                if (distanceFromFocusElement == 0) {
                    onFocusFromLateralStackNavigation = true;
                    onFocusFromLateralStackNavigation();
                } else if (_distanceFromFocusElement == 0) {
                    onUnfocus();
                }
            }
        }
        // Stored regardless of the activity check, so the next call compares against this value.
        _distanceFromFocusElement = distanceFromFocusElement;
        if (onFocusFromLateralStackNavigation) {
            _executor.execute(_checkForCollectionUpdateRunnable);
        }
        // A pass requested earlier, for example after a failed update or with no collection yet,
        // is queued now.
        if (_needsCollectionUpdate.get()) {
            _executor.execute(_updateCollectionRunnable);
        }
    }

    /**
     * Removes the signal handlers and the purge blocker registered by this controller.
     */
    @Override
    public void unloadController() {
        // Undoes the constructor's registrations so the reference, authentication model, fragment,
        // publication and drawer no longer call back into this controller.
        super.unloadController();
        _collectionElement.getUnversionedReference().getChangedSignal().remove(_collectionCanUpdateChangeHandler);

        _authenticationModel.getChangedSignal().remove(this._authenticationChangedHandler);

        _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
        _context.getFragment().getPausedSignal().remove(_fragmentPausedHandler);

        if (_context.isTopLevelElement()) {
            _context.getPublication().getChangedSignal().remove(_publicationCanUpdateChangeHandler);
            _context.getDrawerCollectionElement().getUnversionedReference().getChangedSignal()
                    .remove(_tlcCanUpdateChangeHandler);
        }
        // Releases the purge blocker of the collection shown last; earlier collections were
        // already released by swapCollection.
        if (_collection != null) {
            _purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
        }
    }

    /**
     * Used only by the constructor, where the collection was just swapped in, so no
     * outdated-reference check or update check is made.
     */
    private void onFocusFromBottomActivity() {
        onFocus();
    }

    /**
     * The reference may have moved on while another activity was on top, so its current collection
     * is swapped in before focusing and a non-blocking update check follows.
     */
    private void onFocusFromTopActivity() {
        swapCollectionIfReferenceIsOutdated();
        onFocus();
        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    /**
     * Same steps as returning from a top activity, used when the focus moves to this element
     * inside the stack.
     */
    private void onFocusFromLateralStackNavigation() {
        swapCollectionIfReferenceIsOutdated();
        onFocus();
        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    /**
     * Marks the view and layout manager as focused and queues analytics, which waits for the
     * browse view to be ready.
     */
    private void onFocus() {
        _browseView.setIsOnFocus(true);
        ((BrowseViewLayoutManager) _browseView.getLayoutManager()).onFocus();
        _executor.execute(_trackAnalyticsRunnable);
    }

    private void onUnfocus() {
        _browseView.setIsOnFocus(false);
        ((BrowseViewLayoutManager) _browseView.getLayoutManager()).onUnfocus();
    }

    /**
     * Reads the reference's current collection by identity; when swapped, the matrix runnable is
     * posted directly because a swap without triggerUpdate queues no update pass.
     */
    private void swapCollectionIfReferenceIsOutdated() {
        final FilteredCollection currentCollection = (FilteredCollection) _collectionElement
                .getUnversionedReference().getCurrent();
        if (currentCollection != _collection) {
            if (swapCollection(currentCollection, false)) {
                _threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
            }
        }
    }

    /**
     * Called from the layout manager when the latest batch of cards have been added and laid-out.
     */
    public void onLayoutManagerLayoutChildrenFinished() {
        // Tracking starts only once, on the first layout pass after _pendingCardViewThumbnails is
        // null; later passes return without changes.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("This method is not thread safe. Call from main thread.");
        }
        if (null == _pendingCardViewThumbnails) {
            int childCount = _layoutManager.getChildCount();
            _pendingCardViewThumbnails = new ArrayList<>();
            // Each CardView child among the laid-out children is tracked and gets a listener that
            // drops it from the pending list when its thumbnail finishes.
            for (int i = 0; i < childCount; i++) {
                View child = _layoutManager.getChildAt(i);
                if (child instanceof CardView) {
                    final CardView cardView = (CardView) child;
                    _pendingCardViewThumbnails.add(cardView);
                    cardView.setCardViewListener(new CardView.CardViewListener() {
                        @Override
                        public void onThumbnailDone() {
                            // Uses the controller as the lock, the same monitor the synchronized
                            // checkIfDoneDownloadingInitialCardViews holds.
                            synchronized (BrowseViewController.this) {
                                _pendingCardViewThumbnails.remove(cardView);
                                checkIfDoneDownloadingInitialCardViews();
                            }
                        }
                    });
                    // The thumbnail may already be done before the listener was set.
                    if (cardView.isThumbnailDone()) {
                        synchronized (BrowseViewController.this) {
                            _pendingCardViewThumbnails.remove(cardView);
                            checkIfDoneDownloadingInitialCardViews();
                        }
                    }
                }
            }
            // Covers a pass with no CardView children or whose thumbnails were all already done:
            // the list ends up empty and downloading is reported finished.
            checkIfDoneDownloadingInitialCardViews();
        }
    }

    /**
     * onFinishedDownloading can run more than once for the same list, for example after the last
     * removal inside the loop and again from the check that follows it.
     */
    private synchronized void checkIfDoneDownloadingInitialCardViews() {
        if (null == _pendingCardViewThumbnails) {
            return;
        }
        if (_pendingCardViewThumbnails.isEmpty()) {
            onFinishedDownloading();
        }
    }
}
