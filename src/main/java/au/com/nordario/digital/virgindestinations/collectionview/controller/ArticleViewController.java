/*
 * Controls one article tile in a collection view. On the main thread it decides among three
 * outcomes: a splash screen while missing article metadata is fetched, a paywall, or a content
 * controller created by the factory once the article is downloaded and parsed. If the article is
 * not yet installed or parsed, it starts a download-and-parse request instead. The article,
 * authentication, entitlement and operation signal handlers re-run that decision by posting
 * _updateArticleContentRunnable to the UI thread. Lifecycle, window, memory and visibility calls
 * are forwarded to the content controller once it exists, and unloadController detaches every
 * handler the constructor registered, cancels any pending download and releases the purge blocker.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import android.content.res.Resources;
import android.view.View;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.LayoutType;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationModel;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.view.ArticleView;
import au.com.nordario.digital.virgindestinations.collectionview.view.EntityView;
import au.com.nordario.digital.virgindestinations.collectionview.view.SplashScreenView;
import au.com.nordario.digital.virgindestinations.content.MemoryManager;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.DynamicSizedImageHref;
import au.com.nordario.digital.virgindestinations.model.enums.AccessState;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationBucket;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationList;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager;
import au.com.nordario.digital.virgindestinations.placeholder.peekaboo.PeekabooManager;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.CalledFromWrongThreadException;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

/**
 * The view controller for an article entity. Anything with an impact on
 * {@link AbstractArticleContentViewController} is passed through to the content controller.
 */
public class ArticleViewController extends AbstractEntityViewController {


    /**
     * Creates a new ArticleViewController
     */
    ArticleViewController(CollectionContext context,
                          CollectionElement element,
                          Article article,
                          int distanceFromFocusElement,
                          boolean visibleToUser,
                          boolean preventContentLoading,
                          ViewFactory viewFactory,
                          BackgroundExecutor backgroundExecutor,
                          ThreadUtils threadUtils,
                          DeviceUtils deviceUtils,
                          SignalFactory signalFactory,
                          ArticleViewUtils articleViewUtils) {
        // The superclass receives the element before the null check below runs.
        super(context, element, article, distanceFromFocusElement, preventContentLoading, viewFactory, backgroundExecutor, threadUtils, deviceUtils, signalFactory);

        // Only the collection element is tested here; the article itself is used unchecked a few
        // lines later.
        if (element == null) {
            throw new IllegalArgumentException("Article must not be null");
        }

        // Injection must come before any use of the injected services, since every @Inject field
        // is null until this call.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // Read once per controller, defaulting to false when unset. It decides whether
        // updateArticleDisplay treats pre-downloaded assets or a full install as ready to display.
        _enableTileDownloadUi = _preferencesService.getBoolean("EnableTileDownloadUi", false);
        _article = article;
        _distanceFromFocusElement = distanceFromFocusElement;
        _visibleToUser = visibleToUser;
        _articleView = _viewFactory.createArticleView(_context.getActivity());
        // Registers this controller as a purge blocker for the article; unloadController releases
        // it with the matching unregister call.
        _purgeManager.registerPurgeBlocker(_article, this, false);
        // The handlers registered here and below are removed again in unloadController; a
        // controller that is never unloaded keeps receiving these signals.
        _article.getChangedSignal().add(_articleChangeHandler);
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);

        // Seeds the metadata-update flag, replacing the field's initial true. Later the update
        // handler clears it, and the sign-in and entitlement handlers set it again.
        _needsArticleUpdate = articleViewUtils.needsUpdateOperation(_article, _collectionElement.getCollection());

        _entitlementService.getPreviewsDepletedSignal().add(_previewsDepletedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);
        // The first display decision is made synchronously, so the constructor must run on the
        // main thread or updateArticleDisplay throws.
        updateArticleDisplay();
    }


    @Override
    public void setMaxDimensions(Dimension maxDimension, int viewableElementIndex) {
        super.setMaxDimensions(maxDimension, viewableElementIndex);

        //Immediately allow the contained content to decide whether to re-scaled based on the views new dimensions
        if (_contentController != null) {
            // Forwards _maxDimension, the value the superclass call just stored, rather than the
            // raw argument.
            _contentController.setMaxDimensions(_maxDimension, viewableElementIndex);
        }
    }


    /*Runnable for updating the article view display. */
    private final Runnable _updateArticleContentRunnable = new Runnable() {
        // The memory manager is told its lifecycle windows are stale only when this pass created a
        // content controller, because only then did the tile's memory footprint change.
        @Override
        public void run() {
            if (updateArticleDisplay()) {
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        }
    };


    /**
     * Returns true only when this call created a new content controller; every other path returns
     * false. Nothing happens once a content controller exists, so re-posting this work many times
     * is harmless.
     */
    boolean updateArticleDisplay() {
        boolean contentUpdated = false;
        // All view changes below must happen on the main thread, so any other caller gets an
        // exception.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must update display on main thread");
        }

        // Don't try updating the article if we already have an article controller
        if (_contentController == null) {

            // A shell article is always sent to the metadata update, whatever the network state.
            // An article that is only flagged for update is fetched only when online; offline, it
            // falls through to the paywall and display checks using its current data.
            if (_article.isShell() || (_needsArticleUpdate && _networkUtils.isOnline())) {

                //If this article doesn't have all its info information retrieve it from server
                if (_articleUpdateOperation == null) {
                    // The splash covers the tile while the update runs. A second call while an
                    // update operation is still set does nothing, so only one update runs at a
                    // time.
                    showSplashScreen(true);

                    // The tile is removed from dwell metering whenever it is not showing content;
                    // it is registered again only in the ready-to-display handler.
                    _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

                    _articleUpdateOperation = _operationFactory.createArticleUpdateOperationList(_article, _collectionElement.getCollection());
                    if (getSplashScreenView() != null) {
                        getSplashScreenView().setOperation(_articleUpdateOperation, null);
                    }
                    // The removed handler is attached before start, so a completion cannot slip
                    // past it.
                    _articleUpdateOperation.getRemovedSignal().add(_articleUpdateRemovedHandler);

                    // Start the operation
                    try {
                        _articleUpdateOperation.start(_backgroundExecutor);
                    } catch (Operation.DoubleStartException e) {
                        // A double start cannot happen for an operation created a moment earlier,
                        // so this is only logged.
                        DpsLog.wtf(DpsLogCategory.ARTICLE_UPDATE, e, "We just created this Operation, it should not be possible to double start it.");
                    }
                }

            } else {
                AccessState accessState = _article.getAccessState();
                // If article isn't entitled and isPreview access state
                // then we want to show paywall
                if (!_collectionElement.getCollection().isEntitled() && !_article.isEntitled() && (accessState == AccessState.PROTECTED || (accessState == AccessState.METERED && !_article.canPreview()))) {
                    showPaywall();
                    _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                } else {

                    hidePaywall();

                    // There are three outcomes. A pending upgrade shows the splash and downloads
                    // again, even if the article is installed. Ready content creates the
                    // controller: that needs pre-downloaded assets when the tile download UI flag
                    // is on, or a full install otherwise, plus a parsed article and loading not
                    // prevented. An article that is unparsed or not installed triggers a download.
                    if (_article.isUpgradePending()) {
                        //Pending upgrade so show the splash screen
                        showSplashScreen(true);
                        downloadAndParseArticle();
                    } else if (((_enableTileDownloadUi && _article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS)) || (!_enableTileDownloadUi && _article.isInstalled(true))) && _article.isParsed() && !_preventContentLoading) {
                        // If the article is downloaded
                        //      and parsed
                        //      and content loading isn't prevented
                        //  then display the article
                        _contentController = _controllerFactory.createArticleContentViewController(_context, _collectionElement, _distanceFromFocusElement, _visibleToUser);

                        // Only HTML content controllers make this call with false; other content
                        // types keep the splash state already set.
                        if (_contentController instanceof HtmlArticleContentViewController) {
                            showSplashScreen(false);
                        }

                        _contentController.addReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
                        // Besides the signal registration, the handler is called once with the
                        // current readiness. Content that is already ready is therefore handled at
                        // once instead of waiting for a signal that may never come.
                        _articleContentReadyToDisplayHandler.onDispatch(_contentController.isReadyToDisplay());
                        // _maxDimension stays null until setMaxDimensions has been called; the
                        // override above forwards it later in that case.
                        if (_maxDimension != null) {
                            _contentController.setMaxDimensions(_maxDimension, getViewableElementIndex());
                        }
                        // Index 0 makes the content view draw beneath any other child of the
                        // article view.
                        _articleView.addView(_contentController.getView(), 0);

                        contentUpdated = true;
                    } else if (!_article.isParsed() || !_article.isInstalled(true)) {
                        //Parse and Install required so show the splash screen
                        if (!_article.isInstalled(true)) {
                            // An installed but unparsed article is parsed without the splash; only
                            // a missing install shows it.
                            showSplashScreen(true);
                        }
                        downloadAndParseArticle();
                    }
                }
            }
        }

        return contentUpdated;
    }


    private void downloadAndParseArticle() {
        // This does nothing when content loading is prevented or a download request is already
        // held. The lock on this instance is shared with cancelDownloadAndParse and with the
        // removed handler's cleanup.
        if (!_preventContentLoading) {
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download started: %s", DpsLog.getName(_article));
            synchronized (this) {
                if (_downloadAndParseOperation == null) {


                    // The download manager's result is cast to OperationBucket, the type the field
                    // and cancel path rely on.
                    _downloadAndParseOperation = (OperationBucket) _context.getCollectionDownloadManager().requestArticleDownload(_context.getCollection(), _collectionElement, _article, getViewableElementIndex(), false);
                    _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                    if (getSplashScreenView() != null) {
                        getSplashScreenView().setOperation(_downloadAndParseOperation, _splashScreenDownloadingTextMap);
                    }
                    _downloadAndParseOperation.getRemovedSignal().add(_downloadAndParseRemovedHandler);
                    // The handler is called once right away, so an operation that is already done
                    // is cleared at once and onFinishedDownloading still runs. An operation still
                    // in flight matches no branch and is kept.
                    _downloadAndParseRemovedHandler.onDispatch(_downloadAndParseOperation);
                }
            }
        }
    }

    private void cancelDownloadAndParse() {
        synchronized (this) {
            if (_downloadAndParseOperation != null) {
                // The handler is detached first, so any removal dispatched after the cancel no
                // longer reaches this controller and cannot trigger a display update.
                _downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);

                // Only an unfinished request is cancelled with the download manager; a finished
                // one is simply dropped.
                if (!_downloadAndParseOperation.isDone()) {
                    _context.getCollectionDownloadManager().cancelDownloadRequest(_collectionElement);
                }

                _downloadAndParseOperation = null;
            }
        }
    }


    @Override
    public void unloadController() {
        super.unloadController();
        CollectionElement collectionElement = getCollectionElement();
        if (collectionElement != null) {
            // Marking the element not ready makes hasFinishedLoading return false after unload.
            collectionElement.setReady(false);
        }

        _article.getChangedSignal().remove(_articleChangeHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getPreviewsDepletedSignal().remove(_previewsDepletedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);

        // Teardown runs in this order: detach the signals, stop metering, cancel the download,
        // unload the content, then release the purge blocker that the constructor registered.
        _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
        cancelDownloadAndParse();

        if (_contentController != null) {
            //Defer to the view controller to unload the controller
            _contentController.unloadController();
        }

        _purgeManager.unregisterPurgeBlocker(_article, this, false, true);
    }

    /********************* Handle lifecycle delegate methods ****************************/
    @Override
    void setDistanceFromFocusCollectionElement(int distanceFromFocusElement, boolean visibleToUser) {
        super.setDistanceFromFocusCollectionElement(distanceFromFocusElement, visibleToUser);
        // Both values are kept locally, so a content controller created later by
        // updateArticleDisplay starts with the latest distance and visibility.
        _distanceFromFocusElement = distanceFromFocusElement;
        _visibleToUser = visibleToUser;
        if (_contentController != null) {
            _contentController.setDistanceFromFocusArticle(distanceFromFocusElement, _visibleToUser);
        } else {
            // Without content, a change of focus distance re-runs the display decision, which may
            // now start loading.
            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
        }
    }

    @Override
    void updateFlattenedArticlePosition(int flattenedArticlePosition) {

        // Check whether we are entering a horizontal article from a vertical article
        if (flattenedArticlePosition != 0) {
            NavigationController navigationController = _context.getNavigationController();
            if (flattenedArticlePosition < 0 && _article.getLayoutPolicy() == LayoutType.HORIZONTAL) {
                navigationController.setArticlePosition(_collectionElement, NavigationController.ArticleBoundary.LAST);
            } else if (flattenedArticlePosition > 0 && _article.getLayoutPolicy() == LayoutType.HORIZONTAL) {
                navigationController.setArticlePosition(_collectionElement, NavigationController.ArticleBoundary.FIRST);

            }
        }
    }

    @Override
    void setImmediateVisibility(boolean visibileToUser) {
        super.setImmediateVisibility(visibileToUser);
        // The content controller is told only on a real change of visibility.
        if (_visibleToUser != visibileToUser) {
            _visibleToUser = visibileToUser;
            if (_contentController != null) {
                _contentController.setImmediateVisibility(visibileToUser);
            }
        }
    }

    @Override
    void onLifecycleUpdateStarting() {
        if (_contentController != null) {
            _contentController.onLifecycleUpdateStarting();
        }
    }

    /********************* Handle window layout delegate methods ****************************/
    @Override
    void updateWindowSize(WindowSize maxSize) {
        if (_contentController == null) {
            // With no content yet, the tile still takes one vertical slice of the window, so the
            // layout keeps its place.
            maxSize.consumeVerticalSlice();
        } else {
            _contentController.updateWindowSize(maxSize);
        }
    }

    /********************* Handle memory delegate methods ***************************/
    @Override
    boolean addMemoryEstimate(WindowLocation location) {

        //The article has no content, so don't prevent the layout from
        //attempting to put the next vertical slice into the window
        return _contentController == null || _contentController.addMemoryEstimate(location);
    }

    /********************* Handle IContentLifecycle delegate methods ****************************/
    @Override
    void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState lifecycleState) {
        if (_contentController != null) {
            _contentController.setContentLifecycle(location, lifecycleState);
        }
    }


    /***************************** Abstract Method Implementations *******************************/

    @Override
    boolean hasFinishedDownloading() {
        // Downloading counts as finished once a content controller exists, not when the download
        // operation ends.
        return _contentController != null;
    }

    @Override
    boolean hasFinishedLoading() {
        // Loading is finished only after the ready-to-display handler has marked the element
        // ready; unloadController resets this.
        return _collectionElement != null && _collectionElement.isReady();
    }

    @Override
    void setPreventContentLoading(boolean preventContentLoading) {
        // The old value must be read before the superclass overwrites it. Display is re-evaluated
        // only when loading goes from prevented to allowed, for example true to false; false to
        // false does nothing.
        boolean currentValue = _preventContentLoading;
        super.setPreventContentLoading(preventContentLoading);

        if (currentValue && !preventContentLoading) {
            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
        }
    }

    @Override
    public void setArticleScaleToDefault() {
        if (_contentController != null) {
            // Without content, there is no scale to reset and the call does nothing.
            _contentController.setContentScaleToDefault();
        }
    }

    @Override
    public EntityView getView() {
        return _articleView;
    }


    /**************************** Abtract Helper Method Implementations *****************/
    @Override
    protected String getSplashScreenTitle() {
        // The splash and paywall titles both come from the article title.
        return _article.getTitle();
    }

    @Override
    protected String getPaywallTitle() {
        return _article.getTitle();
    }

    @Override
    protected String getAuthor() {
        return _article.getAuthor();
    }

    @Override
    protected DynamicSizedImageHref getThumbnailUrl() {
        return _article.getDynamicThumbnailHref();
    }

    /*****************************
     * Signal Handlers *
     ***************************/

    private final Signal.Handler<Operation<OperationProgress>> _articleUpdateRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            OperationState operationState = operation.getState();
            // On success the update flag is cleared, so the re-posted display pass goes on to the
            // paywall and download checks instead of fetching again, unless the article is still a
            // shell.
            if (operationState == OperationState.COMPLETED) {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Article (%s) is updated.", _article.getId());
                _needsArticleUpdate = false;

                _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);

            } else if (operationState == OperationState.FAILED) {
                // On failure the error is shown on the splash on the UI thread, and the operation
                // is still cleared below, so a later display pass can start a new update.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSplashScreenView() != null) {
                            getSplashScreenView().setThrowable(operation.getThrowable());
                        }
                    }
                });
            }

            synchronized (ArticleViewController.this) {
                // Cleanup checks the stored field, not the dispatched operation, and clears it
                // only once done; that lets updateArticleDisplay create a fresh update next time.
                if (_articleUpdateOperation != null && _articleUpdateOperation.isDone()) {
                    _articleUpdateOperation.getRemovedSignal().remove(_articleUpdateRemovedHandler);
                    _articleUpdateOperation = null;
                }
            }
        }
    };


    private final Signal.Handler<Operation<OperationProgress>> _downloadAndParseRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            boolean finished = false;

            OperationState operationState = operation.getState();
            if (operationState == OperationState.COMPLETED) {
                DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download completed: %s", DpsLog.getName(_article));
                DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Article (%s) is parsed and installed.", _article.getId());


                // Success only re-posts the display pass; the content controller is created there,
                // on the main thread.
                _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);

            } else if (operationState == OperationState.FAILED) {
                DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download failed: %s", DpsLog.getName(_article));
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSplashScreenView() != null) {
                            getSplashScreenView().setThrowable(operation.getThrowable());
                        }
                    }
                });

            }


            synchronized (ArticleViewController.this) {
                // Clearing the field under the same lock as downloadAndParseArticle stops a new
                // request from racing with this cleanup.
                if (_downloadAndParseOperation != null && _downloadAndParseOperation.isDone()) {
                    finished = true;
                    _downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
                    _downloadAndParseOperation = null;
                }
            }

            if (finished) {
                // onFinishedDownloading is called outside the lock, and only when this dispatch is
                // the one that cleared the finished operation.
                onFinishedDownloading();
            }
        }
    };


    private final Signal.Handler<Boolean> _articleContentReadyToDisplayHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(final Boolean isContentReadyToDisplay) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The tile is marked ready either when the content reports ready or when there
                    // is no splash view to hide.
                    if (isContentReadyToDisplay || getSplashScreenView() == null) {
                        getCollectionElement().setReady(true);
                        DpsLog.i(DpsLogCategory.PERFORMANCE, "Article Rendered: %s", _article.getTitle());
                        hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);

                        //Only register this element for dwell now that it has finished loading
                        _context.getMeteringDwellManager().registerDisplayedElement(_collectionElement);

                        // Remove the ready to display handler
                        _contentController.removeReadyToDisplayHandler(_articleContentReadyToDisplayHandler);

                        onFinishedLoading();
                    }
                }
            });
        }
    };

    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(final List<PropertyChange<Article>> changes) {
            // Iterate through the changes in this event, looking for the property "accessState" to have changed
            for (PropertyChange<Article> change : changes) {
                // Only accessState changes matter, and each matching entry in the list posts the
                // display pass.
                if ("accessState".equals(change.getPropertyName())) {
                    // If we get a change, then dispatch this change to the UI thread
                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                }
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(final List<PropertyChange<AuthenticationModel>> data) {
            // Iterate through the changes in this event, looking for specific state changes
            // of the authentication model
            for (PropertyChange<AuthenticationModel> change : data) {
                // A sign-in state change refreshes the collection metrics. Signing in forces a
                // metadata update only for articles that are not FREE. A hasAuthentication change
                // just re-runs the display decision.
                if ("isSignedIn".equals(change.getPropertyName())) {
                    // Update the Collection metrics on a sign in state change
                    _collectionEvents.updateMetrics(_context.getCollection());

                    // If the user has just signed in and the article is not free
                    // Then this article needs to be updated
                    if (_authenticationModel.isSignedIn() && _article.getAccessState() != AccessState.FREE) {
                        _needsArticleUpdate = true;
                        _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                    }
                } else if ("hasAuthentication".equals(change.getPropertyName())) {
                    //If we get a change, then dispatch this change to the UI thread
                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                }
            }
        }
    };

    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(final List<String> productIds) {
            // The article's product ids are copied into a new list, so adding the collection's ids
            // leaves the article's own list unchanged.
            List<String> articleProductIds = new ArrayList<>(_article.getProductIds());
            articleProductIds.addAll(_collectionElement.getCollection().getProductIds());

            // If we get a change in entitlements that match the list of product identifiers
            // we get back from this article or our collection we need to replace the content
            // regardless of whether the content is being displayed or not!
            // However we must do this on the UI thread
            if (!Collections.disjoint(productIds, articleProductIds)) {
                _needsArticleUpdate = true;
                _collectionEvents.updateMetrics(_context.getCollection());
                _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
            }
        }
    };

    private final Signal.Handler<Boolean> _previewsDepletedHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(final Boolean previewsDepleted) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Nothing happens unless previews are depleted and this article can no longer
                    // preview; a tile that can still preview keeps its content.
                    if (previewsDepleted && !_article.canPreview()) {
                        // Kill all downloads that might be occurring
                        cancelDownloadAndParse();
                        // Unload controller to kill all content
                        if (_contentController != null) {

                            // The content view is removed from the article view before the content
                            // controller is unloaded and released. This handler does not re-run
                            // updateArticleDisplay itself.
                            View contentView = _contentController.getView();
                            _articleView.removeView(contentView);

                            _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

                            _contentController.unloadController();
                            _contentController = null;
                            // The memory manager is told because this tile's content and memory
                            // footprint just went away.
                            _memoryManager.onLifecycleWindowsInvalidated();
                        }

                    }
                }
            });
        }
    };
/********************************** Properties **************************************/

    private static final HashMap<OperationState, String> _splashScreenDownloadingTextMap = new HashMap<>();

    static {
        //Create a hashmap from OperationState to text string, so that when the operation changes the correct text can be displayed
        Resources res = MainApplication.getAppContext().getResources();
        // The map is filled once when the class loads, using the application context's resources.
        // ACTIVE and COMPLETED show the downloading text, PAUSED shows the auto-downloading text,
        // and other states have no entry.
        String downloadingText = res.getString(R.string.downloading);
        _splashScreenDownloadingTextMap.put(OperationState.ACTIVE, downloadingText);
        _splashScreenDownloadingTextMap.put(OperationState.COMPLETED, downloadingText);
        _splashScreenDownloadingTextMap.put(OperationState.PAUSED, res.getString(R.string.autoDownloading));
    }

    private final boolean _enableTileDownloadUi;
    private final Article _article;
    private final ArticleView _articleView;
    /**
     * Stays null until updateArticleDisplay creates the content; non-null means content is
     * displayed, and the previews-depleted handler sets it back to null.
     */
    private AbstractArticleContentViewController _contentController = null;
    private int _distanceFromFocusElement = Integer.MAX_VALUE;
    private boolean _visibleToUser = false;
    /**
     * Set while a metadata update is in flight, and cleared by its removed handler once done.
     */
    private OperationList _articleUpdateOperation = null;
    /**
     * Set while a download-and-parse request is held. It is read and written under the lock on
     * this instance.
     */
    private OperationBucket _downloadAndParseOperation = null;
    /**
     * Volatile because the signal handlers write it and the main-thread display pass reads it. The
     * constructor overwrites the initial value.
     */
    private volatile boolean _needsArticleUpdate = true;

    /*Injected dependencies */
    @Inject
    ViewControllerFactory _controllerFactory;
    /**
     * These injected fields are package-visible so the adapter in this package can assign them.
     * All of them are null until the constructor's inject call.
     */
    @Inject
    MemoryManager _memoryManager;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    PurgeManager _purgeManager;
    @Inject
    PeekabooManager _peekabooManager;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    CollectionEvents _collectionEvents;

}
