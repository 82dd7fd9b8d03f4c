package au.com.nordario.digital.virgindestinations.collectionview.controller;

import android.view.View;
import android.view.ViewGroup;

import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationModel;
import au.com.nordario.digital.virgindestinations.browseview.view.UpdatePill;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.paywall.PaywallView;
import au.com.nordario.digital.virgindestinations.collectionview.view.EntityView;
import au.com.nordario.digital.virgindestinations.collectionview.view.SplashScreenView;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.DynamicSizedImageHref;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * Base of the controllers of one collection element (an article or a browse page) in the collection view. It owns the
 * splash screen, the paywall and the update pill shown over the entity view, the element's place in the collection's
 * scroll view, its share of the lifecycle window and the signal dispatched once its content has finished loading.
 */
public abstract class AbstractEntityViewController {

    protected final CollectionContext _context;
    protected final CollectionElement _collectionElement;
    protected final ViewFactory _viewFactory;
    protected final BackgroundExecutor _backgroundExecutor;
    protected final ThreadUtils _threadUtils;
    protected final DeviceUtils _deviceUtils;

    /** Filled by the subclasses' inject(this) through the supertype members binding. */
    @Inject
    AuthenticationModel _authenticationModel;

    protected volatile boolean _preventContentLoading;
    protected Dimension _maxDimension = null;
    protected UpdatePill _updatePill = null;

    private ContentElement<?> _contentElement;
    private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLoadingSignal;
    private final WindowSize _windowSize = new WindowSize();
    private int _viewableElementIndex = -1;
    private volatile boolean _visibleToUser;
    private volatile boolean _immediatelyVisible = false;
    private SplashScreenView _splashScreenView = null;
    private PaywallView _paywallView = null;

    protected AbstractEntityViewController(CollectionContext context, CollectionElement element, ContentElement<?> contentElement,
                                           int distanceFromFocusElement, boolean preventContentLoading, ViewFactory viewFactory,
                                           BackgroundExecutor backgroundExecutor, ThreadUtils threadUtils, DeviceUtils deviceUtils,
                                           SignalFactory signalFactory) {
        _context = context;
        _collectionElement = element;
        _contentElement = contentElement;
        _visibleToUser = distanceFromFocusElement == 0;
        _preventContentLoading = preventContentLoading;
        _viewFactory = viewFactory;
        _backgroundExecutor = backgroundExecutor;
        _threadUtils = threadUtils;
        _deviceUtils = deviceUtils;
        _finishedLoadingSignal = signalFactory.createSignal();
    }

    /** The container view of this element; splash screen, paywall and update pill are added on top of it. */
    public abstract EntityView getView();

    protected abstract String getPaywallTitle();

    abstract boolean hasFinishedDownloading();

    abstract boolean hasFinishedLoading();

    abstract void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state);

    protected String getSplashScreenTitle() {
        return null;
    }

    protected String getAuthor() {
        return null;
    }

    protected DynamicSizedImageHref getThumbnailUrl() {
        return null;
    }

    /** The image behind the paywall. */
    protected DynamicSizedImageHref getBackgroundUrl() {
        return getThumbnailUrl();
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    /** Dispatches this controller once its content has finished loading. */
    public Signal<AbstractEntityViewController> getFinishedLoadingSignal() {
        return _finishedLoadingSignal;
    }

    public WindowSize getWindowSize() {
        return _windowSize;
    }

    int getViewableElementIndex() {
        return _viewableElementIndex;
    }

    /** True while the element is the focus or at least partly on screen. */
    boolean isVisible() {
        return _visibleToUser || _immediatelyVisible;
    }

    /** Replaces the content element shown (a browse page swaps in new collection versions); a paywall built for the old one is rebuilt. */
    void setContentElement(ContentElement<?> contentElement) {
        if (contentElement != _contentElement) {
            _contentElement = contentElement;
            if (_paywallView != null) {
                boolean shown = _paywallView.getVisibility() == View.VISIBLE;
                getView().removeView(_paywallView);
                _paywallView = null;
                if (shown) {
                    showPaywall();
                }
            }
        }
    }

    /**
     * Sizes the entity view to the maximum dimension and places it at its index in the collection's horizontal scroll
     * view.
     */
    public void setMaxDimensions(Dimension maxDimension, int viewableElementIndex) {
        _maxDimension = maxDimension;
        _viewableElementIndex = viewableElementIndex;
        if (maxDimension != null) {
            View view = getView();
            ViewGroup.LayoutParams current = view.getLayoutParams();
            ViewGroup.MarginLayoutParams params = current instanceof ViewGroup.MarginLayoutParams
                    ? (ViewGroup.MarginLayoutParams) current
                    : new ViewGroup.MarginLayoutParams(maxDimension.width, maxDimension.height);
            params.width = maxDimension.width;
            params.height = maxDimension.height;
            params.leftMargin = viewableElementIndex * maxDimension.width;
            params.topMargin = 0;
            view.setLayoutParams(params);
        }
    }

    void setDistanceFromFocusCollectionElement(int distanceFromFocusElement, boolean visibleToUser) {
        _visibleToUser = visibleToUser;
        if (distanceFromFocusElement == 0) {
            // the HUD follows the focus: its title, buttons, and hiding over articles
            _context.getHudViewController().setFocusContent(_collectionElement, _contentElement);
        }
    }

    void setImmediateVisibility(boolean visibleToUser) {
        _immediatelyVisible = visibleToUser;
    }

    void setPreventContentLoading(boolean preventContentLoading) {
        _preventContentLoading = preventContentLoading;
    }

    /** Without content of its own the element takes one vertical slice of the window. */
    void updateWindowSize(WindowSize maxSize) {
        maxSize.consumeVerticalSlice();
    }

    /** Returns false when the content at the location does not fit in memory; without such content it always fits. */
    boolean addMemoryEstimate(WindowLocation location) {
        return true;
    }

    void onLifecycleUpdateStarting() {
    }

    void updateFlattenedArticlePosition(int flattenedArticlePosition) {
    }

    public void setArticleScaleToDefault() {
    }

    public void unloadController() {
        _finishedLoadingSignal.removeAll();
        if (_updatePill != null) {
            _updatePill.setViewController(null);
        }
    }

    protected void onFinishedDownloading() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Finished downloading: %s", _collectionElement.getId());
    }

    protected void onFinishedLoading() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Finished loading: %s", _collectionElement.getId());
        _finishedLoadingSignal.dispatch(this);
    }

    // ---------- Splash screen ----------

    protected SplashScreenView getSplashScreenView() {
        return _splashScreenView;
    }

    /**
     * Covers the entity view with the splash screen until the content is ready (main thread only).
     *
     * @param showTitleAndImage whether the element's title and thumbnail are put on it
     */
    protected void showSplashScreen(boolean showTitleAndImage) {
        EntityView view = getView();
        if (_splashScreenView == null) {
            _splashScreenView = _viewFactory.createSplashScreenView(_context.getActivity(), view);
            view.addView(_splashScreenView);
        } else {
            // A splash screen hidden by a fade keeps its zero alpha
            _splashScreenView.setAlpha(1f);
            for (int i = 0; i < _splashScreenView.getChildCount(); i++) {
                _splashScreenView.getChildAt(i).setAlpha(1f);
            }
            _splashScreenView.setVisibility(View.VISIBLE);
        }
        if (showTitleAndImage) {
            _splashScreenView.setTitle(getSplashScreenTitle());
            _splashScreenView.setImageViewUrl(_contentElement != null ? _contentElement.getSelfHref() : null, getThumbnailUrl());
        }
    }

    protected void hideSplashScreen(SplashScreenView.AnimationType animationType) {
        if (_splashScreenView != null && _splashScreenView.getVisibility() == View.VISIBLE) {
            if (_splashScreenView.isAttachedToWindow()) {
                _splashScreenView.animate(animationType);
            } else {
                _splashScreenView.setVisibility(View.GONE);
            }
        }
    }

    // ---------- Paywall ----------

    /** Shows the paywall over the entity view (main thread only). */
    protected void showPaywall() {
        if (_paywallView == null) {
            ContentElement<?> contentElement = _contentElement != null ? _contentElement : _collectionElement.getContentElement();
            EntityView view = getView();
            _paywallView = _viewFactory.createPaywallView(_context.getActivity(), view, _collectionElement.getCollection(), contentElement);
            _paywallView.setTitle(getPaywallTitle());
            _paywallView.setAuthor(getAuthor());
            _paywallView.setImageViewUrl(contentElement.getSelfHref(), getBackgroundUrl());
            view.addView(_paywallView);
        } else {
            _paywallView.bringToFront();
            _paywallView.setVisibility(View.VISIBLE);
        }
        _paywallView.updateAuthenticationState();
        _collectionElement.setPaywallShown(true);
    }

    protected void hidePaywall() {
        if (_paywallView != null && _paywallView.getVisibility() == View.VISIBLE) {
            // A detached paywall cannot animate out, so it is hidden directly.
            if (_paywallView.isAttachedToWindow()) {
                _paywallView.hidePaywall();
            } else {
                _paywallView.setVisibility(View.GONE);
            }
        }
    }

    // ---------- Update pill ----------

    /** Whether this element shows the update pill; only browse pages do. */
    protected boolean needsUpdatePill() {
        return false;
    }

    /** Whether a newer publication or top-level collection is waiting to be applied (top-level collection only). */
    protected boolean hasAppliableUpdate() {
        return _context.isTopLevelElement()
                && (_context.getPublication().canUpdate() || _context.getDrawerCollectionElement().canUpdate());
    }

    /** Applies the waiting publication and top-level collection updates; may be called from any thread. */
    public void onUpdatePillTapped(UpdatePill pill) {
        if (_context.isTopLevelElement()) {
            UnversionedReference<Publication> publication = _context.getPublication();
            if (publication.canUpdate()) {
                publication.update(true);
            }
            CollectionElement topLevelElement = _context.getDrawerCollectionElement();
            if (topLevelElement.canUpdate()) {
                topLevelElement.getUnversionedReference().update(true);
            }
        }
        updateUpdatePill();
    }

    /** Shows or hides the update pill as needsUpdatePill says; may be called from any thread. */
    protected void updateUpdatePill() {
        _threadUtils.runOnUiThread(_updateUpdatePillRunnable);
    }

    private final Runnable _updateUpdatePillRunnable = new Runnable() {
        @Override
        public void run() {
            boolean needsPill = needsUpdatePill();
            if (needsPill && _updatePill == null) {
                _updatePill = _viewFactory.createUpdatePill(_context.getActivity(), getView());
                _updatePill.setViewController(AbstractEntityViewController.this);
                // Below the status and action bars, like the browse page's own content
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) _updatePill.getLayoutParams();
                params.topMargin += _deviceUtils.getStatusBarHeight() + _deviceUtils.getActionBarHeight(_context.getActivity());
                getView().addView(_updatePill);
            }
            if (_updatePill != null) {
                _updatePill.setVisibility(needsPill ? View.VISIBLE : View.GONE);
            }
        }
    };

    /** Registered by top-level browse pages on the publication reference. */
    final Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>> _publicationCanUpdateChangeHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>>() {
                @Override
                public void onDispatch(List<PropertyChange<UnversionedReference<Publication>>> changes) {
                    for (PropertyChange<UnversionedReference<Publication>> change : changes) {
                        if ("latestVersion".equals(change.getPropertyName()) || "currentVersion".equals(change.getPropertyName())) {
                            updateUpdatePill();
                            return;
                        }
                    }
                }
            };

    /** Registered by top-level browse pages on the top-level collection's reference. */
    final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _tlcCanUpdateChangeHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
                @Override
                public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
                    for (PropertyChange<UnversionedReference<ContentElement>> change : changes) {
                        if ("latestVersion".equals(change.getPropertyName()) || "currentVersion".equals(change.getPropertyName())) {
                            updateUpdatePill();
                            return;
                        }
                    }
                }
            };
}
