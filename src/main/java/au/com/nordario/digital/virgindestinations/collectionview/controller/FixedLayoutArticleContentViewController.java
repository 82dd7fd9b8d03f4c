/*
 * Shows one fixed-layout article as a scroll view. Each tile gets an asset view placed at its
 * bounds, and the tile's overlay views are stacked above the assets. The memory manager calls
 * updateWindowSize, addMemoryEstimate and setContentLifecycle, which map window locations to tile
 * indexes and move each tile's views through create, near/in-view/far and exit-far. Ready handlers
 * lift visibility blockers once a tile's content is ready. The scroll position lives on the
 * collection element: scroll callbacks write it, and a change handler reacts to it by invalidating
 * lifecycle windows, firing immediate enter/exit events and re-scrolling. updateWindowSize must
 * run before the lifecycle calls, since _windowSize is read there, and unloadController undoes the
 * subscriptions that the constructor made.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.analytics.ArticleEvents;
import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.LayoutType;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.articlemodel.TileData;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.controller.FixedLayoutTileHelper.TileInstallationState;
import au.com.nordario.digital.virgindestinations.content.ContentFactory;
import au.com.nordario.digital.virgindestinations.content.ContentReadyHandler;
import au.com.nordario.digital.virgindestinations.content.CrossfadeView;
import au.com.nordario.digital.virgindestinations.content.IContent;
import au.com.nordario.digital.virgindestinations.content.MemoryManager;
import au.com.nordario.digital.virgindestinations.content.OnImmediateScreenChangeListener;
import au.com.nordario.digital.virgindestinations.content.ScrollView2D;
import au.com.nordario.digital.virgindestinations.content.ScrollView2D.Direction;
import au.com.nordario.digital.virgindestinations.content.ScrollView2D.OverscrollType;
import au.com.nordario.digital.virgindestinations.content.ScrollView2D.ViewportRegion;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle.LifecycleState;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle.ReadyState;
import au.com.nordario.digital.virgindestinations.content.overlays.IOverlayDataStore;
import au.com.nordario.digital.virgindestinations.content.overlays.IOverlayView;
import au.com.nordario.digital.virgindestinations.content.overlays.OverlayFactory;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.ArticleScrollPosition;
import au.com.nordario.digital.virgindestinations.model.ArticleScrollPosition.ScrollPositionOptions;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.Tile;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * As a ScrollListener it turns scroll offsets into ArticleScrollPosition updates; as an
 * IOverlayDataStore it gives overlays a shared key/value store that is emptied when the article
 * loses focus.
 */
public class FixedLayoutArticleContentViewController extends AbstractArticleContentViewController implements ScrollView2D.ScrollListener, IOverlayDataStore {

    /**
     * One helper per tile, indexed by tile index; the constructor assumes the tile indexes run
     * from 0 to tile count - 1, or the array store fails.
     */
    private final FixedLayoutTileHelper[] _tileStatus;
    private final CollectionElement _collectionElement;
    private final Article _article;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    /**
     * The injected fields are filled by the inject(this) call in the constructor, before any of
     * them is used.
     */
    @Inject
    ViewFactory _viewFactory;
    @Inject
    ContentFactory _contentFactory;
    @Inject
    OverlayFactory _overlayFactory;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    PreferencesService _preferencesService;

    /**
     * Created in initContentViews and returned as this controller's view; tile and overlay views
     * are added to and removed from it directly.
     */
    private ScrollView2D _scrollView = null;
    /**
     *  The scroll settings depend on the article's pagination style and layout direction.
     *  They are set once in the constructor.
     */
    private boolean _articleIsSmoothscrolling;
    private boolean _articleIsHorizontal;

    /**
     * Read once from the "EnableArticleFillScreen" preference; it changes the scale rule in
     * setMaxDimensions and turns off page snapping.
     */
    private final boolean _fillScreen;

    /** tile<-->view maps for the currently buffered window */
    private final Map<Tile, CrossfadeView> _assetViews = new HashMap<>();
    /**
     * An overlay object listed by more than one tile shares a single view, and
     * OverlayContentRef.refCount counts how many placed tiles hold it.
     */
    private final Map<Overlay, OverlayContentRef> _overlayViews = new HashMap<>();
    /**
     * Overlays that already received a lifecycle call in the current lifecycle pass. It is cleared
     * in onLifecycleUpdateStarting, so within a pass the first state given to a shared overlay
     * wins.
     */
    private final Set<Overlay> _previouslyLoadedOverlays;
    /**
     * Overlays whose memory has already been counted in the current pass, so a shared overlay is
     * added to the memory manager only once.
     */
    private final Set<Overlay> _previouslyEstimatedOverlays;

    /** handler map for visibility showing/hiding */
    private final Map<Tile, ContentReadyHandler> _contentReadyHandlers = new HashMap<>();
    /** tiles visibility set */
    private final Set<Tile> _visibleTiles = new HashSet<>();
    /** Current window set, used to set things immediate screen exit/enter if we jump from one random position to another. */
    private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<>();

    /** distance and viewable tells whether article is visible at all, and if the user is currently paying attention */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    /**
     * Whether the user is looking at the article right now; setImmediateVisibility compares
     * against it so it only acts on a change unless forced.
     */
    private boolean _visibleToUser = false;

    /**
     * Null until updateWindowSize runs; getTileIndex and setContentLifecycle dereference it.
     */
    private WindowSize _windowSize = null;
    /**
     * Inclusive [first, last] tile range of the current buffer window, written by the WindowSize
     * unconsume calls; it starts as -1, -1.
     */
    private final int[] _windowTileRange = new int[] { -1, -1 };

    /**
     * Shared overlay data, keyed by overlay; a null value removes the key.
     */
    private final Map<Overlay, Object> _overlayDataStore = new HashMap<>();
    /**
     * Starts as Dimension.NULL, so the first non-null size passed to setMaxDimensions is processed
     * unless it equals that value.
     */
    private Dimension _maxDimension = Dimension.NULL;

    /**
     * Reacts to scroll position changes on the collection element, whether they come from this
     * controller's own scrolling or from navigation elsewhere.
     */
    private final Signal.Handler< List< PropertyChange< CollectionElement >>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> changes) {
            for (PropertyChange<CollectionElement> change : changes) {
                // Other property changes on the element are ignored.
                if ("scrollPosition".equals(change.getPropertyName())) {

                    ArticleScrollPosition oldPosition = (ArticleScrollPosition)change.getOldValue();
                    ArticleScrollPosition newPosition = (ArticleScrollPosition)change.getNewValue();
                    // A missing position on either side is treated as BEGINNING, so the
                    // comparisons below never see null.
                    if (newPosition == null) { newPosition = ArticleScrollPosition.BEGINNING; }
                    if (oldPosition == null) { oldPosition = ArticleScrollPosition.BEGINNING; }

                    // Immediate enter/exit events fire only when the first..last window of visible
                    // tiles changes, not on every pixel of scroll.
                    if (!oldPosition.equalsIntervalIndexWindow(newPosition)){
                        handleImmediateVisibilityChange(oldPosition, newPosition);
                    }

                    boolean shouldResetScale = false;
                    switch(newPosition.getOptions()){
                        case NONE:

                            // Smooth-scrolling articles invalidate lifecycle windows when the
                            // visible tile window changes; paged ones invalidate when the focus
                            // page changes. For example, a paged article going from focus 2 to 3
                            // invalidates, while a smooth article scrolling inside the same
                            // first..last window does not.
                            boolean smoothScrollIntervalChange = _articleIsSmoothscrolling && !oldPosition.equalsIntervalIndexWindow(newPosition);
                            boolean staticScrollPositionChange = !_articleIsSmoothscrolling && oldPosition.getFocusIndex() != newPosition.getFocusIndex();

                            if (smoothScrollIntervalChange || staticScrollPositionChange) {
                                _memoryManager.onLifecycleWindowsInvalidated();
                            }

                            break;
                        case FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE:
                            // There is no break here, so this case falls through and also
                            // invalidates the lifecycle windows like FORCE_LIFECYCLE_UPDATE.
                            shouldResetScale = true;
                        case FORCE_LIFECYCLE_UPDATE:
                            _memoryManager.onLifecycleWindowsInvalidated();
                            break;
                        default:
                            DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "Unrecognized ScrollPositionOptions: %s", newPosition.getOptions().toString());
                            break;
                    }

                    // A change made by this controller already matches the scroll view. Only
                    // changes from other callers stop any running animation and jump the view to
                    // the stored offset.
                    NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor)change.getOrigin();
                    if (desc.caller != FixedLayoutArticleContentViewController.this) {
                        _scrollView.finishAnimation();
                        scrollToCurrentPosition();
                    }

                    // The scale is reset after the scroll, so a forced reset position ends up both
                    // at its offset and at default zoom.
                    if (shouldResetScale) {
                        setContentScaleToDefault();
                    }
                }
            }
        }
    };
    /**
     * Re-tracks the open when the hosting fragment resumes, but only while this article is the
     * focused one.
     */
    private final Signal.Handler<Void> _fragmentResumedHandler;

    public FixedLayoutArticleContentViewController(CollectionContext context, CollectionElement collectionElement, int distanceFromFocusArticle, boolean visibleToUser,
            SignalFactory signalFactory,
            CollectionEvents collectionEvents,
            ArticleEvents articleEvents) {

        super(context, signalFactory);

        // super has already received the context before this check, so a null context is rejected
        // only after the base constructor has run.
        if (collectionElement == null || context == null) {
            throw new IllegalArgumentException("collectionElement and Context must not be null");
        }

        ContentElement< ? > content = collectionElement.getContentElement();
        if (!(content instanceof Article)) {
            throw new IllegalArgumentException("collectionElement must represent an Article");
        }

        // Injection must come before the tile helpers are built, because each helper is given
        // _memoryManager.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionElement = collectionElement;
        _article = (Article)content;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;

        // Array sized to the tile count and filled by tile index; an article with no tiles gives
        // an empty array.
        _tileStatus = new FixedLayoutTileHelper[_article.getTiles().size()];
        for (Tile tile : _article.getTiles()) {
            _tileStatus[tile.getIndex()] = new FixedLayoutTileHelper(_collectionElement, _article, tile, _context.getCollectionDownloadManager(), _memoryManager);
        }

        // Pagination style and direction are read once here and are not updated if the article
        // model changes later.
        _articleIsSmoothscrolling = _article.isSmoothscrolling();
        _articleIsHorizontal = _article.getLayoutPolicy() == LayoutType.HORIZONTAL;

        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;

        _fillScreen = _preferencesService.getBoolean("EnableArticleFillScreen", false);

        _previouslyLoadedOverlays = new HashSet<>();
        _previouslyEstimatedOverlays = new HashSet<>();

        // initContentViews needs _viewFactory, so it can only run after injection.
        initContentViews();

        // Both subscriptions made here are removed in unloadController; until then the handlers
        // keep this controller reachable from the element and the fragment.
        _collectionElement.getChangedSignal().add(_positionChangedHandler);
        // Handle Fragment resume events, ensuring the appropriate article view is focused
        _fragmentResumedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusArticle == 0) {
                    onFocus();
                }
            }
        };
        _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);

        // An article that is focused when it is constructed is tracked as opened right away,
        // without waiting for a distance change.
        if (_distanceFromFocusArticle == 0)
            onFocus();
    }

    /**
     * Called on focus of this article to ensure the article is tracked and considered "opened".
     */
    private void onFocus() {
        // When the context has no parent collection element, the collection open is skipped but
        // the article view is still tracked.
        CollectionElement parentCE = _context.getCollectionElement();
        if (parentCE != null) {
            _collectionEvents.trackOpen(parentCE, _context);
        }
        _articleEvents.trackView(_collectionElement);
    }

    private void initContentViews(){
        _scrollView = _viewFactory.createScrollView(_context.getActivity());
        // This controller receives its own scroll callbacks, which feed onScrollChanged and
        // onScrollEnd.
        _scrollView.addScrollListener(this);

        Collection collection = _collectionElement.getCollection();
        // Without a collection, the scroll view's horizontal navigation setting is left at its
        // default.
        if (collection != null)
            _scrollView.setHorizontalNavigationEnabled(collection.isHorizontalNavigationEnabled());
    }

    private ArticleScrollPosition getScrollPosition() {
        // The element's stored position is cast to ArticleScrollPosition, and null falls back to
        // BEGINNING, so callers never get null.
        ArticleScrollPosition position = (ArticleScrollPosition)_collectionElement.getScrollPosition();
        if (position == null) {
            position = ArticleScrollPosition.BEGINNING;
        }
        return position;
    }

    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex){

        // The base class is told about every call, including null or unchanged sizes that are
        // ignored below.
        super.setMaxDimensions(maxDimensions, viewableElementIndex);

        if (maxDimensions == null || (_maxDimension != null && _maxDimension.equals(maxDimensions))) {
            return;
        }

        _maxDimension = maxDimensions;
        Dimension articleDimensions = _article.getDimensions();
        float scale;
        // For a max size of 1200x800 and an article page of 768x1024: widthScale is 1.5625 and
        // heightScale is 0.78125. Fill-screen uses 1.5625, so the page is wider and taller than
        // the space; otherwise the minimum, 0.78125, fits the whole page with side bars.
        if (_fillScreen) {
            // Fill horizontally, accept zooming in vertically.
            scale = (float)_maxDimension.width / articleDimensions.width;
        } else {

            // Take the minimum of the width and height scaling factors
            // This will ensure the article is not cropped horizontally or vertically,
            // and letterboxing will only occur in one dimension.
            float widthScale = (float)_maxDimension.width / articleDimensions.width;
            float heightScale = (float)_maxDimension.height / articleDimensions.height;
            scale = Math.min(widthScale, heightScale);
        }

        // The dimensions must be set before scrolling so that the stored pixel offset maps onto
        // the new content size, and the forced distance call then re-applies focus and visibility
        // for the new layout.
        setScrollDimensionsAndScrollBehavior(scale);
        scrollToCurrentPosition();

        setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true);
    }

    @Override
    public void setDistanceFromFocusArticle(int distance, boolean visibleToUser) {
        // The public form does nothing to focus state when the distance is unchanged, but
        // visibility is still applied.
        setDistanceFromFocusArticle(distance, visibleToUser, /*force*/false);
    }

    /**
     * force re-runs the unfocus branch even if the distance is the same, but focusing needs a real
     * change to 0, so a forced call while already at 0 does not re-focus.
     */
    private void setDistanceFromFocusArticle(int distance, boolean visibleToUser, boolean force) {

        // if distance changed, update
        if(distance != _distanceFromFocusArticle || force){

            // moving away from focused state
            if(_distanceFromFocusArticle == 0 && distance != 0){

                // Leaving focus calls onUnfocus on each tile's asset view and overlay views that
                // exist. A shared overlay is visited once for every tile that lists it.
                for (FixedLayoutTileHelper status : _tileStatus) {

                    IContent assetView = _assetViews.get(status.tile);
                    if (assetView != null) {
                        assetView.getLifecycleDelegate().onUnfocus();
                    }

                    for(Overlay overlay : status.tile.getTileData().overlays){
                        OverlayContentRef contentRef = _overlayViews.get(overlay);
                        if(contentRef != null && contentRef.content != null){
                            contentRef.content.getLifecycleDelegate().onUnfocus();
                        }
                    }
                }

                // clear out shared (between tiles of an article) overlay data storage
                _overlayDataStore.clear();

                // The scroll position is persisted when the article loses focus.
                _collectionElement.backgroundPersist();
            }

            // moving into focused state
            if(_distanceFromFocusArticle != distance && distance == 0){
                // onFocus tracks the open and view again each time the article becomes the focused
                // one.
                onFocus();

                for(FixedLayoutTileHelper status : _tileStatus) {
                    IContent assetView = _assetViews.get(status.tile);
                    if (assetView != null) {
                        assetView.getLifecycleDelegate().onFocus();
                    }

                    for(Overlay overlay : status.tile.getTileData().overlays){
                        OverlayContentRef contentRef = _overlayViews.get(overlay);
                        if(contentRef != null && contentRef.content != null){
                            contentRef.content.getLifecycleDelegate().onFocus();
                        }
                    }
                }
            }

            // Stored only after both branches, because both compare the old value against the new
            // distance.
            _distanceFromFocusArticle = distance;

        }
        // Visibility is applied whether or not the distance changed, and force passes through so
        // that a resized article re-sends enter/exit events.
        setImmediateVisibility(visibleToUser, force);
    }

    @Override
    public void onLifecycleUpdateStarting(){
        // Starts a new lifecycle pass: overlays can again be counted and given a state once.
        _previouslyLoadedOverlays.clear();
        _previouslyEstimatedOverlays.clear();
    }

    @Override
    public void updateWindowSize(WindowSize maxSize) {

        final ArticleScrollPosition position = getScrollPosition();
        // The window is centred on the focus tile and clamped to tiles 0..last.
        final int focusIndex = position.getFocusIndex();
        final int first = 0;
        final int last = _tileStatus.length - 1;

        // horizontal layout
        if (_articleIsHorizontal) {
            // The WindowSize call writes the chosen inclusive tile range into _windowTileRange,
            // along the axis the article scrolls on.
            maxSize.unconsumeAroundHorizontalSlice(_windowTileRange, focusIndex, first, last);
        }
        // vertical layout
        else {
            maxSize.unconsumeAroundVerticalSlice(_windowTileRange, focusIndex, first, last);
        }

        // Kept for getTileIndex and setContentLifecycle, which read its center location.
        _windowSize = maxSize;

        // clear and release memory near's and far's from any ex- window tiles
        for(FixedLayoutTileHelper status : _tileStatus){
            // Tiles with views that fall outside the new range are torn down; tiles in NONE have
            // no views to release.
            switch(status.getLoadState()){
                case TILE_ASSETS_AND_OVERLAYS:
                case TILE_ASSETS_ONLY:
                    if(status.tile.getIndex() < _windowTileRange[0] || status.tile.getIndex() > _windowTileRange[1]) {
                        setTileExitFar(status);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean addMemoryEstimate(WindowLocation location){
        // A location that maps to no tile (-1 or past the end) counts as success, since it adds no
        // memory.
        final int tileIndex = getTileIndex(location);

        if(tileIndex < 0 || tileIndex >= _tileStatus.length){
            return true;
        }else{
            final Tile tile = _tileStatus[tileIndex].tile;
            final LifecycleState state = location.getLifecycleState();

            // The tile is created first so that its views exist to be measured; this may only
            // request a download.
            createAndPlaceTile(_tileStatus[tileIndex]);
            final IContent content = _assetViews.get(tile);
            if(content != null){
                // If the asset does not fit, it is removed again and the estimate fails before any
                // overlay is counted.
                if(!_memoryManager.addContent(content, location, state)){
                    _memoryManager.removeContent(content, location, state);
                    return false;
                }
            }

            boolean success = true;
            final List<Overlay> addedOverlays = new ArrayList<>();
            for( final Overlay overlay : tile.getTileData().overlays){
                // Overlays already counted in this pass are skipped, so an overlay shared between
                // tiles is counted once.
                if(!_previouslyEstimatedOverlays.contains(overlay)){
                    addedOverlays.add(overlay);
                    final OverlayContentRef ref = _overlayViews.get(overlay);
                    if(ref != null && ref.content != null){
                        if(!_memoryManager.addContent(ref.content, location, state)){
                            success = false;
                            break;
                        }
                    }
                }
            }

            // On failure, only the overlays added in this call are removed again, and none of them
            // is marked as estimated.
            if(!success){
                for( final Overlay overlay : addedOverlays){
                    final OverlayContentRef ref = _overlayViews.get(overlay);
                    if(ref != null && ref.content != null){
                        _memoryManager.removeContent(ref.content, location, state);
                    }
                }
                return false;
            }else{
                // Overlays are marked as estimated only once the whole tile fits.
                for( final Overlay overlay : addedOverlays){
                    _previouslyEstimatedOverlays.add(overlay);
                }
            }
        }
        return true;
    }

    @Override
    public void setContentLifecycle(WindowLocation location, LifecycleState state) {
        final ArticleScrollPosition position = getScrollPosition();
        final int focusIndex = position.getFocusIndex();
        final int tileIndex = getTileIndex(location);
        // The center location is used only in the log messages below.
        final WindowLocation centerLocation = _windowSize.getCenterLocation();

        // -1 means the location has no tile for this layout direction, for example a left/right
        // location in a vertical article that is not the window center.
        if(tileIndex == -1){
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s", focusIndex, location, state, centerLocation);
        }else{
            if(tileIndex < 0 || tileIndex >= _tileStatus.length){
                DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s", tileIndex, focusIndex, location, state, centerLocation);
            }else{
                // While a smooth-scrolling article is focused, every tile in the visible
                // first..last window is forced to IN_VIEW. For example, with first=2 and last=3,
                // the tile at a NEAR location that maps to index 3 is made IN_VIEW.
                if(_articleIsSmoothscrolling && _distanceFromFocusArticle == 0
                        && tileIndex >= position.getFirstIndex() && tileIndex <= position.getLastIndex()){
                    DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Tile index %d is being set to IN_VIEW instead of NEAR because article is smooth scrolling", tileIndex);
                    state = LifecycleState.IN_VIEW;
                }else{
                    // The IN_VIEW location always gets IN_VIEW, whatever state the memory manager
                    // passed in.
                    if(location == WindowLocation.IN_VIEW){
                        state = LifecycleState.IN_VIEW;
                    }
                }
                setTileLifecycleState(_tileStatus[tileIndex], state, location);
            }
        }
    }

    /**
     * Maps a window location to a tile index relative to the focus tile: the offset is the
     * location's distance from IN_VIEW minus the center location's distance. With focus 4 and a
     * location one step past the center, the result is tile 5. The result can be out of range, and
     * callers check for that.
     */
    private int getTileIndex(WindowLocation location){
        final ArticleScrollPosition position = getScrollPosition();
        final int focusIndex = position.getFocusIndex();
        int tileIndex = -1;
        final WindowLocation centerLocation = _windowSize.getCenterLocation();
        switch(location){
        case IN_VIEW:
            tileIndex = focusIndex;
            break;
        case NEAR_UP:
        case NEAR_DOWN:
        case FAR_UP:
        case FAR_DOWN:
            // In a vertical article, up/down locations move along tiles; in a horizontal one they
            // give -1.
            if(!_articleIsHorizontal){
                final int offset = location.getDistanceFromInView() - centerLocation.getDistanceFromInView();
                tileIndex = focusIndex + offset;
            }
            break;
        case NEAR_LEFT:
        case NEAR_RIGHT:
        case FAR_LEFT:
        case FAR_RIGHT:
            if(_articleIsHorizontal){
                final int offset = location.getDistanceFromInView() - centerLocation.getDistanceFromInView();
                tileIndex = focusIndex + offset;
            }else{
                // In a vertical article, a left/right location only maps to a tile when it is the
                // window center, and then it maps to the focus tile.
                if(_windowSize.getCenterLocation() == location){
                    tileIndex = focusIndex;
                }
            }
            break;
        default:
            throw new IllegalArgumentException("Unhandled window location " + location);
        }
        return tileIndex;
    }

    private void setTileLifecycleState(FixedLayoutTileHelper status, LifecycleState state, WindowLocation location) {
        // NEAR, IN_VIEW and FAR create the tile if needed before setting its state; EXIT_FAR and
        // OUTSIDE tear it down. Any other state does nothing.
        switch (state) {
        case NEAR:
            createAndPlaceTile(status);
            setTileNear(status, location);
            break;
        case IN_VIEW:
            createAndPlaceTile(status);
            setTileInView(status);
            break;
        case FAR:
            createAndPlaceTile(status);
            setTileFar(status, location);
            break;
        case EXIT_FAR:
        case OUTSIDE:
            setTileExitFar(status);
            break;
        }
    }

    @Override
    public void setImmediateVisibility(boolean visibleToUser) {
        setImmediateVisibility(visibleToUser, /*force*/false);
    }

    private void setImmediateVisibility(boolean visibleToUser, boolean force) {
        // force re-runs the loops even when visibility has not changed.
        if(_visibleToUser != visibleToUser || force){
            _visibleToUser = visibleToUser;

            ArticleScrollPosition position = getScrollPosition();
            // Only the tiles in the stored first..last window are touched, capped at the tile
            // count.
            int firstIndex = position.getFirstIndex();
            int lastIndex = position.getLastIndex();
            if(_visibleToUser){
                for(int idx = firstIndex; idx <= lastIndex && idx < _tileStatus.length; idx++){
                    Tile tile = _tileStatus[idx].tile;
                    // Tiles that are not fully loaded are created first (which for a tile not yet
                    // downloaded only requests it), and then get the enter event.
                    if (_tileStatus[idx].getLoadState() != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
                        createAndPlaceTile(_tileStatus[idx]);
                    }
                    tileImmediateScreenEnter(tile);
                }
            }else{
                for(int idx = firstIndex; idx <= lastIndex && idx < _tileStatus.length; idx++){
                    Tile tile = _tileStatus[idx].tile;
                    // Tiles in NONE have no views to notify.
                    if (_tileStatus[idx].getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE) {
                        tileImmediateScreenExit(tile);
                    }
                }
            }
        }
    }

    @Override
    public void unloadController() {
        // The position is persisted before teardown.
        _collectionElement.backgroundPersist();

        // remove this event listener
        _collectionElement.getChangedSignal().remove(_positionChangedHandler);
        // Unsubscribing first stops position changes from scrolling a view that is being emptied.
        _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);

        // finish holding own buffer window
        if (_windowSize != null) {
            // The memory windows are disabled so that this article no longer holds locations.
            _windowSize.setLocationsToDisabled();
        }

        // total teardown of this article controller
        // releases all resources not currently referenced
        setDistanceFromFocusArticle(Integer.MAX_VALUE, /*viewable*/false);
        // Runs after the MAX_VALUE distance, so the content has already been unfocused and hidden
        // when the tiles are removed.
        unloadAndRemoveAllTiles();

        setContentScaleToDefault();
    }

    @Override
    public void setContentScaleToDefault() {
        // Guards against the scroll view not existing yet.
        if (_scrollView != null) {
            _scrollView.setScaleToDefault();
        }
    }

    private void setScrollDimensionsAndScrollBehavior(float scale) {

        // The scroll length is the sum of tile bounds along the scroll axis, and chunks are
        // counted in page units, capped at the tile count. For example, vertical tiles 1024, 1024
        // and 2048 high on a 1024 page give 4096, a ratio of 4, capped to 3 chunks.
        Dimension dimensions = _article.getDimensions();
        int articleWidth = 0, articleHeight = 0;
        int nHorizontalChunks, nVerticalChunks;
        if (_articleIsHorizontal) {
            articleHeight = dimensions.height;
            for(FixedLayoutTileHelper status : _tileStatus){
                articleWidth += status.tile.getTileData().bounds.width();
            }
            nVerticalChunks = 1;
            nHorizontalChunks = _tileStatus.length;

        } else {
            articleWidth = dimensions.width;
            for(FixedLayoutTileHelper status : _tileStatus){
                articleHeight += status.tile.getTileData().bounds.height();
            }
            nVerticalChunks = _tileStatus.length;
            nHorizontalChunks = 1;

            // vertical overscroll is disabled for a vertically-paginated article.
            _scrollView.setVerticalOverscrollType(OverscrollType.NONE);
        }

        float horizontalChunks = Math.min((float)articleWidth / (float)dimensions.width, nHorizontalChunks);
        float verticalChunks = Math.min((float)articleHeight / (float)dimensions.height, nVerticalChunks);

        ScrollView2D.SnappingType scrollSnapType = ScrollView2D.SnappingType.NONE;
        // Page snapping applies only to paged articles that are not in fill-screen mode; smooth
        // scrolling and fill-screen scroll freely.
        if (!_articleIsSmoothscrolling && !_fillScreen) {
            if (_articleIsHorizontal) {
                scrollSnapType = ScrollView2D.SnappingType.HORIZONTAL_ONLY;
            } else {
                scrollSnapType = ScrollView2D.SnappingType.VERTICAL_ONLY;
            }
        }

        _scrollView.setDimensionsOfScrollableContent(
                scrollSnapType,
                dimensions.width, horizontalChunks, dimensions.height, verticalChunks);
        _scrollView.setVerticalScrollBarEnabled(true);
        _scrollView.setHorizontalScrollBarEnabled(false);

        // The view is sized to the scaled page and centred in its FrameLayout; a 768x1024 page at
        // 0.78125 gives 600x800.
        int maskWidth = Math.round(scale * dimensions.width);
        int maskHeight = Math.round(scale * dimensions.height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(maskWidth, maskHeight, 17);
        _scrollView.setLayoutParams(params);
        // The same factor is used on both axes, and the rectangle is the full available space from
        // setMaxDimensions.
        _scrollView.setScalingFactor(scale, scale, new Rect(0, 0, _maxDimension.width, _maxDimension.height), true);
    }

    private void scrollToCurrentPosition() {
        // updateArticlePosition may replace the stored position, so the position is read only
        // after it returns.
        updateArticlePosition();
        ArticleScrollPosition position = getScrollPosition();
        int offset = position != null ? position.getPixelOffset() : 0;
        int scrollX = _articleIsHorizontal ? offset : 0;
        // The pixel offset applies only along the article's scroll axis.
        int scrollY = _articleIsHorizontal ? 0 : offset;

        _scrollView.scrollToScaledPosition(scrollX, scrollY, /*focus*/false, /*force*/true);
    }

    private void updateArticlePosition() {
        final ArticleScrollPosition position = getScrollPosition();
        final ArticleScrollPosition.ScrollPositionOptions options = position.getOptions();
        // FORCE_RECALCULATE_PIXELOFFSET rebuilds the offset from the focus tile's bounds. A focus
        // of -1 means the last tile, and the new position's first, last and focus all point to
        // that tile. The new position is flagged to reset scale and lifecycle, and it is
        // persisted.
        if (options == ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET) {
            int pageIndex = position.getFocusIndex();
            List<Tile> tiles = _article.getTiles();
            if (pageIndex == -1) {
                pageIndex = tiles.size() - 1;
            }
            Tile tile = tiles.get(pageIndex);
            TileData tileData = tile.getTileData();
            Rect tileBounds = tileData.bounds;
            int tileScrollOffset = _article.getLayoutPolicy() == LayoutType.HORIZONTAL ? tileBounds.left : tileBounds.top;
            ArticleScrollPosition newPosition = new ArticleScrollPosition(tileScrollOffset, pageIndex, pageIndex, pageIndex);
            newPosition.setOptions(ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
            // Passing this as the caller stops the change handler from scrolling again on its own.
            _collectionElement.setScrollPosition(newPosition, new NavigationController.ScrollDescriptor(this, false), /*persist*/true);
        } else {
            // Otherwise the expected focus page is worked out from the offset. For a smooth
            // vertical article with 1024-pixel pages and offset 1600: 1600 / 1024 = 1, remainder
            // 576 > 512, so page 2.
            int articleScrollOffset = position.getPixelOffset();
            Dimension pageDimensions = _article.getDimensions();
            int pageLength = _articleIsHorizontal ? pageDimensions.width : pageDimensions.height;

            boolean staticAndTooFarOffset = false;

            // For a paged article whose offset does not land on the focus page, the offset is
            // rebuilt as a whole multiple of pageLength.
            if (!_articleIsSmoothscrolling && articleScrollOffset / pageLength != position.getFocusIndex()) {
                staticAndTooFarOffset = true;
                articleScrollOffset = (articleScrollOffset / (_articleIsHorizontal ? pageDimensions.height : pageDimensions.width)) * pageLength;
            }
            int expectedFocusPage = articleScrollOffset / pageLength + ((_articleIsSmoothscrolling && articleScrollOffset % pageLength > pageLength / 2) ? 1 : 0);
            // The expected page is clamped to the last tile, so an offset past the end still gives
            // a valid index.
            expectedFocusPage = Math.min(expectedFocusPage, _article.getTiles().size() - 1);
            if (position.getFocusIndex() != expectedFocusPage || staticAndTooFarOffset) {
                // The window is widened to include the expected page, and a new position is
                // written only when the focus changes or a paged offset was snapped.
                ArticleScrollPosition newPosition = new ArticleScrollPosition(
                        articleScrollOffset,
                        Math.min(position.getFirstIndex(), expectedFocusPage),
                        Math.max(position.getLastIndex(), expectedFocusPage),
                        expectedFocusPage);
                _collectionElement.setScrollPosition(newPosition, new NavigationController.ScrollDescriptor(this, false), /*persist*/false);
            }
        }
    }

    @Override
    public void onScrollChanged(View view, int left, int top, int oldLeft, int oldTop) {
        final boolean horizontal = _articleIsHorizontal;
        final int pixelOffset = horizontal ? left : top;
        final int firstIndex = horizontal
                ? ((ScrollView2D)view).getChunkIndex(ViewportRegion.LEFT)
                : ((ScrollView2D)view).getChunkIndex(ViewportRegion.TOP);
        final int lastIndex = horizontal
                ? ((ScrollView2D)view).getChunkIndex(ViewportRegion.RIGHT)
                : ((ScrollView2D)view).getChunkIndex(ViewportRegion.BOTTOM);

        final ArticleScrollPosition position = getScrollPosition();
        final int focusIndex = position.getFocusIndex();
        int newFocusIndex = focusIndex;
        if (firstIndex < focusIndex && lastIndex <= focusIndex) {
            newFocusIndex = lastIndex;
        } else if (firstIndex >= focusIndex && lastIndex > focusIndex) {
            // scrolling forward
            newFocusIndex = firstIndex;
        }

        ArticleScrollPosition newPosition = new ArticleScrollPosition(pixelOffset, firstIndex, lastIndex, newFocusIndex);
        // Each scroll tick is stored unpersisted, and this controller is named as the caller so
        // that the change handler does not scroll back.
        _collectionElement.setScrollPosition(newPosition, new NavigationController.ScrollDescriptor(this, false), /*persist*/false);
    }

    @Override
    public void onScrollEnd(Direction horizontal, Direction vertical) {
        // Only scrolls that end moving up or down are tracked; horizontal-only ends are not.
        if ((vertical == Direction.UP) || (vertical == Direction.DOWN)) {
            _articleEvents.trackScroll(_collectionElement);
        }
    }

    /**
     * Triggers immediate screen enter/exit for tiles that come into or leave the visible window of tile indexes
     * when the scroll position's window changes, e.g. when the user scrolls away from a window index range and back again.
     *
     * @param oldPosition - current position set
     * @param newPosition - new position set
     */
    private void handleImmediateVisibilityChange(ArticleScrollPosition oldPosition, ArticleScrollPosition newPosition){
        // The tiles leaving the window start as every index in the last window, minus each index
        // of the new one; entering fires only for indexes outside the old range. For old 2..3, new
        // 3..4 and a last set of {2,3}: tile 4 enters, tile 3 is skipped and tile 2 exits.
        final Set<Integer> leavingIndexSet = (Set<Integer>)_lastVisibleWindowSet.clone();
        final Range<Integer> currentRange = Range.closed(oldPosition.getFirstIndex(), oldPosition.getLastIndex());

        _lastVisibleWindowSet.clear();
        for(int idx = newPosition.getFirstIndex(); idx <= newPosition.getLastIndex(); idx++) {
            leavingIndexSet.remove(idx);
            _lastVisibleWindowSet.add(idx);

            if(currentRange.contains(idx)){
                continue;
            }

            Tile tile = _tileStatus[idx].tile;
            if (_tileStatus[idx].getLoadState() != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
                createAndPlaceTile(_tileStatus[idx]);
            }
            tileImmediateScreenEnter(tile);
        }

        for(Integer rmIdx : leavingIndexSet){
            Tile tile = _tileStatus[rmIdx].tile;
            if (_tileStatus[rmIdx].getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE) {
                tileImmediateScreenExit(tile);
            }
        }
    }

    /**
     * Overlays are walked from the last one back to the first, and each is inserted at the index
     * of the previously placed one, which pushes that one up. For overlays [A, B, C], C is
     * appended, then B and then A are inserted beneath it, so the final order matches the list
     * with C on top.
     */
    private void createAndPlaceTileOverlays(Tile tile) {
        // Overlays are placed in reverse order, each one inserted at the depth
        // of the previously placed overlay.
        int lastDepth = -1;
        for (int index = tile.getTileData().overlays.size() - 1; index >= 0; index--) {
            Overlay overlay = tile.getTileData().overlays.get(index);
            // -1 means nothing was placed, so the previous depth is kept for the next overlay.
            int depth = createAndPlaceOverlay(_article, overlay, lastDepth);
            if (depth != -1) {
                lastDepth = depth;
            }
        }
    }

    private void createAndPlaceTile(FixedLayoutTileHelper status) {
        // Moves a tile forward, from NONE to TILE_ASSETS_ONLY to TILE_ASSETS_AND_OVERLAYS,
        // according to its download state; the fully loaded state is left as it is.
        switch (status.getLoadState()) {
        case NONE:

            TileInstallationState installState = status.getInstallationState();
            switch (installState) {
            case INSTALLED:
                // An installed tile gets its asset with the foreground shown, plus its overlays.
                createAndPlaceTileAsset(_article, status, /*foreground*/true);
                createAndPlaceTileOverlays(status.tile);
                status.setLoadState(FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS);
                break;
            case REQUESTED:
                // A requested download gets only the asset, with the foreground off; overlays wait
                // until installation.
                createAndPlaceTileAsset(_article, status, /*foreground*/false);
                status.setLoadState(FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_ONLY);
                break;
            case NONE:
                // A tile not yet requested only starts its download and stays in NONE; a later
                // call creates its views.
                status.requestTileDownload(getViewableElementIndex());
                break;
            }
            break;

        case TILE_ASSETS_ONLY:
            // Once the download finishes, the existing asset's foreground is switched on and the
            // overlays are added.
            if (status.getInstallationState() == TileInstallationState.INSTALLED) {
                CrossfadeView tileAssetsView = _assetViews.get(status.tile);
                if (tileAssetsView != null) {
                    tileAssetsView.setForegroundEnabled(true);
                }
                createAndPlaceTileOverlays(status.tile);
                status.setLoadState(FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS);
            }
            break;

        case TILE_ASSETS_AND_OVERLAYS:
        default:
            break;
        }
    }

    private void setTileInView(FixedLayoutTileHelper status) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) InView: %s", _article.getId(), status.tile.getIndex(), status.tile.getTileData().content.uri);
        // The asset moves to in-view even if the tile is not installed; overlays and ready
        // listeners wait for installation.
        IContent assetView = _assetViews.get(status.tile);
        if (assetView != null) {
            assetView.getLifecycleDelegate().onInView();
        }

        if(status.getInstallationState() == TileInstallationState.INSTALLED){
            for(Overlay overlay : status.tile.getTileData().overlays){
                OverlayContentRef contentRef = _overlayViews.get(overlay);

                // An overlay already set in this pass and already IN_VIEW is skipped; otherwise
                // IN_VIEW overrides a near or far state that a shared overlay got earlier in the
                // pass.
                if(_previouslyLoadedOverlays.contains(overlay) && contentRef != null && contentRef.content != null
                        && contentRef.content.getLifecycleDelegate().getLifecycleState() == LifecycleState.IN_VIEW){
                    continue;
                }
                if(contentRef != null && contentRef.content != null){
                    contentRef.content.getLifecycleDelegate().onInView();
                }
                _previouslyLoadedOverlays.add(overlay);
            }
            // Registers at most one ready handler per tile; it shows the tile once its content is
            // ready.
            registerReadyListeners(status.tile, WindowLocation.IN_VIEW);
        }
    }

    private void setTileNear(FixedLayoutTileHelper status, WindowLocation location) {
        // The sub-priority orders loading within the window and is passed to each lifecycle call.
        final int sched = location.getSubPriorityWithinWindow();
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)", _article.getId(), status.tile.getIndex(), location, status.tile.getTileData().content.uri, sched);
        IContent assetView = _assetViews.get(status.tile);
        if (assetView != null) {
            assetView.getLifecycleDelegate().onNear(sched, location);
        }

        if(status.getInstallationState() == TileInstallationState.INSTALLED){
            for(Overlay overlay : status.tile.getTileData().overlays){
                // Only the first NEAR or FAR call in a pass reaches a shared overlay, so one
                // tile's state does not override another's.
                if(!_previouslyLoadedOverlays.contains(overlay)){
                    OverlayContentRef contentRef = _overlayViews.get(overlay);
                    if (contentRef != null) {
                        contentRef.content.getLifecycleDelegate().onNear(sched, location);
                    }
                    _previouslyLoadedOverlays.add(overlay);
                }
            }
            registerReadyListeners(status.tile, location);
        }
    }

    private void setTileFar(FixedLayoutTileHelper status, WindowLocation location) {
        final int sched = location.getSubPriorityWithinWindow();
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)", _article.getId(), status.tile.getIndex(), location, status.tile.getTileData().content.uri, sched);
        // Same flow as setTileNear, but with the far lifecycle call.
        IContent assetView = _assetViews.get(status.tile);
        if (assetView != null) {
            assetView.getLifecycleDelegate().onFar(sched, location);
        }

        if(status.getInstallationState() == TileInstallationState.INSTALLED){
            for(Overlay overlay : status.tile.getTileData().overlays){
                if(!_previouslyLoadedOverlays.contains(overlay)){
                    OverlayContentRef contentRef = _overlayViews.get(overlay);
                    if (contentRef != null) {
                        contentRef.content.getLifecycleDelegate().onFar(sched, location);
                    }
                    _previouslyLoadedOverlays.add(overlay);
                }
            }
            registerReadyListeners(status.tile, location);
        }
    }

    private void setTileExitFar(FixedLayoutTileHelper status) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ExitFar: %s", _article.getId(), status.tile.getIndex(), status.tile.getTileData().content.uri);
        // Only tiles with an entry in _assetViews are torn down; a null asset also counts, since
        // createAndPlaceTileAsset stores the null.
        if (_assetViews.containsKey(status.tile)) {
            unregisterReadyListeners(status.tile);
            removeAndUnloadTileAsset(status.tile);

            for(Overlay overlay : status.tile.getTileData().overlays){
                // Each overlay's reference count goes down, and an overlay's view is removed only
                // when no placed tile still holds it.
                removeAndUnloadOverlay(overlay);
            }

            // Reset to NONE so that the next create starts over, and any pending download is
            // cancelled.
            status.setLoadState(FixedLayoutTileHelper.TileLoadState.NONE);
            status.cancelTileDownload();
        }
    }

    private void tileImmediateScreenEnter(Tile tile) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateEnter: %s", _article.getId(), tile.getIndex(), tile.getTileData().content.uri);
        // Only content that implements OnImmediateScreenChangeListener receives the enter event;
        // other content is skipped.
        IContent assetView = _assetViews.get(tile);
        if (assetView != null && assetView instanceof OnImmediateScreenChangeListener) {
            ((OnImmediateScreenChangeListener) assetView).onImmediateScreenEnter();
        }

        for(Overlay overlay : tile.getTileData().overlays){
            OverlayContentRef contentRef = _overlayViews.get(overlay);
            if(contentRef != null && contentRef.content != null && contentRef.content instanceof OnImmediateScreenChangeListener){
                ((OnImmediateScreenChangeListener) contentRef.content).onImmediateScreenEnter();
            }
        }
    }

    private void tileImmediateScreenExit(Tile tile) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateExit: %s", _article.getId(), tile.getIndex(), tile.getTileData().content.uri);
        // Mirrors tileImmediateScreenEnter with the exit event.
        IContent assetView = _assetViews.get(tile);
        if (assetView != null && assetView instanceof OnImmediateScreenChangeListener) {
            ((OnImmediateScreenChangeListener) assetView).onImmediateScreenExit();
        }

        for(Overlay overlay : tile.getTileData().overlays){
            OverlayContentRef contentRef = _overlayViews.get(overlay);
            if(contentRef != null && contentRef.content != null && contentRef.content instanceof OnImmediateScreenChangeListener){
                ((OnImmediateScreenChangeListener) contentRef.content).onImmediateScreenExit();
            }
        }
    }

    void unloadAndRemoveAllTiles() {
        // release any resources currently not being held tightly
        _previouslyLoadedOverlays.clear();

        // The keys are copied to an array because setTileExitFar removes entries from _assetViews
        // during the loop.
        for (Tile tile : _assetViews.keySet().toArray(new Tile[_assetViews.size()])) {
            setTileExitFar(_tileStatus[tile.getTileData().index]);
        }

        // Reset tracking collections to release hard references
        if (!_assetViews.isEmpty() || !_overlayViews.isEmpty() || !_contentReadyHandlers.isEmpty() || !_visibleTiles.isEmpty()) {
            // Anything left after the per-tile teardown is logged as an error and force-cleared;
            // the handlers are disabled first so that they stop calling showContent and
            // hideContent.
            DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER, "Article controller failed to cleanup and remove all content. %s - %d/%d/%d/%d", _article.getId(), _assetViews.size(), _overlayViews.size(), _contentReadyHandlers.size(), _visibleTiles.size());
            _assetViews.clear();
            _overlayViews.clear();
            for (ContentReadyHandler handler : _contentReadyHandlers.values()) {
                handler.setEnabled(false);
            }
            _contentReadyHandlers.clear();
            _visibleTiles.clear();
        }
    }

    private void createAndPlaceTileAsset(Article article, FixedLayoutTileHelper status, boolean foreground) {
        Tile tile = status.tile;
        // One asset per tile. A null from the factory is still stored, so the factory is not asked
        // again until the tile exits far.
        if(!_assetViews.containsKey(tile)){
            CrossfadeView assetsView = _contentFactory.contentForTile(article, tile, _context.getActivity());
            _assetViews.put(tile, assetsView);
            if (assetsView != null) {
                // Each new asset starts blocked from showing; showContent removes this blocker
                // once the tile's content is ready.
                assetsView.getLifecycleDelegate().addVisibilityBlocker(this);
                assetsView.setForegroundEnabled(foreground);

                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s", _article.getId(), tile.getTileData().content.uri);
                View contentView = assetsView.getView();

                // The content description numbers tiles from one: index 2 reads as the title, a
                // comma, the page label and 3, or just the label and 3 when there is no title.
                int tileNumber = tile.getIndex() + 1;
                String pageString = _context.getActivity().getString(2131230740);
                String title = _article.getTitle();
                String contentDesc = (title != null && !title.isEmpty()) ?
                        title + ", " + pageString + " " + tileNumber : pageString + " " + tileNumber;
                contentView.setContentDescription(contentDesc);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tile.getTileData().bounds.width(),
                        tile.getTileData().bounds.height());
                params.leftMargin = tile.getTileData().bounds.left;
                params.topMargin = tile.getTileData().bounds.top;
                // Assets are inserted at index 0, so they always sit below any overlay view
                // already in the scroll content.
                _scrollView.addView(contentView, 0, params);

                // Content created while the article is focused is focused right away, since the
                // focus pass in setDistanceFromFocusArticle has already run.
                if(_distanceFromFocusArticle == 0 && !assetsView.getLifecycleDelegate().isFocused()){
                    assetsView.getLifecycleDelegate().onFocus();
                }
            }
        }
    }

    private void removeAndUnloadTileAsset(Tile tile) {
        if (_assetViews.containsKey(tile)) {
            DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s", _article.getId(), tile.getTileData().content.uri);
            // The view is removed before onExitFar, and the map entry is dropped even when the
            // asset was null.
            IContent assetsView = _assetViews.get(tile);
            if(assetsView != null){
                _scrollView.removeView(assetsView.getView());
                assetsView.getLifecycleDelegate().onExitFar();
            }
            _assetViews.remove(tile);
        }
    }

    private int createAndPlaceOverlay(Article article, Overlay overlay, int zMarker){
        // zMarker is a child index, or -1 to append on top; anything below -1 is rejected.
        if(zMarker < -1){
            throw new IllegalArgumentException("Unsupported z level " + zMarker);
        }
        int depth = -1;
        // An overlay already placed by another tile just gains a reference, and its current child
        // index is returned for stacking.
        if(_overlayViews.containsKey(overlay)){
            OverlayContentRef contentRef = _overlayViews.get(overlay);
            contentRef.refCount++;
            depth = _scrollView.getContentView().indexOfChild(contentRef.content.getView());
        }else{
            IOverlayView content = _overlayFactory.contentForOverlay(_context, _article, overlay, this);
            if (content != null) {
                // An overlay without bounds is not placed or recorded, so -1 is returned and a
                // later call tries again.
                if (overlay.bounds == null) {
                    DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Overlay bounds were null for overlay %s", overlay.id);
                } else {
                    View contentView = content.getView();
                    // Like assets, overlays start blocked until their tile's ready handler shows
                    // them.
                    content.getLifecycleDelegate().addVisibilityBlocker(this);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(overlay.bounds.width(), overlay.bounds.height());
                    params.leftMargin = overlay.bounds.left;
                    params.topMargin = overlay.bounds.top;
                    contentView.setLayoutParams(params);

                    // -1 becomes the current child count, placing the overlay above everything.
                    if(zMarker == -1){
                         zMarker = _scrollView.getContentView().getChildCount();
                    }
                    _scrollView.addView(contentView, zMarker);

                    if(_distanceFromFocusArticle == 0 && !content.getLifecycleDelegate().isFocused()){
                        content.getLifecycleDelegate().onFocus();
                    }

                    OverlayContentRef contentRef = new OverlayContentRef(content);
                    _overlayViews.put(overlay, contentRef);
                    depth = zMarker;
                }
            }
        }
        return depth;
    }

    private void removeAndUnloadOverlay(Overlay overlay) {
        if (_overlayViews.containsKey(overlay)) {
            OverlayContentRef contentRef = _overlayViews.get(overlay);
            contentRef.refCount--;

            // The view is removed and unloaded only when the last holding tile releases it.
            if(contentRef.refCount < 1){
                IOverlayView content = contentRef.content;
                _scrollView.removeView(content.getView());
                _overlayViews.remove(overlay);
                content.getLifecycleDelegate().onExitFar();
            }
        }
    }

    /**
     * Pairs an overlay view with the number of placed tiles holding it; the tile that creates it
     * holds the first reference.
     */
    private static final class OverlayContentRef {
        public final IOverlayView content;
        public int refCount = 1;

        OverlayContentRef(IOverlayView overlayContent) {
            content = overlayContent;
        }
    }

    private void registerReadyListeners(final Tile tile, final WindowLocation location) {
        // One handler per tile; it watches the asset and overlay views that exist now, and content
        // created later for the tile is not added to it.
        if (!_contentReadyHandlers.containsKey(tile)) {
            final IContent tileContent = _assetViews.get(tile);
            List<IContent> watchedContents = new ArrayList<>();
            if(tileContent != null){
                watchedContents.add(tileContent);
            }
            for(Overlay overlay : tile.getTileData().overlays){
                OverlayContentRef contentRef = _overlayViews.get(overlay);
                if(contentRef != null){
                    watchedContents.add(contentRef.content);
                }
            }

            // create the ready handler's listener, responsible for actually changing visibility of a tile
            ContentReadyHandler.ContentReadyListener listener = new ContentReadyHandler.ContentReadyListener() {
                // The listener closes over the asset captured at registration and receives the
                // tile back as an Object.
                @Override
                public void onShowContent(Object obj) {
                    Tile tile = (Tile) obj;
                    showContent(tile, tileContent);
                }

                @Override
                public void onHideContent(Object obj) {
                    Tile tile = (Tile) obj;
                    hideContent(tile, tileContent);
                }
            };

            // create the ready handler, registering it with the members above and this current tile
            ContentReadyHandler readyHandler = new ContentReadyHandler(
                    tile,
                    watchedContents,
                    listener,
                    ReadyState.FULL,
                    _threadUtils);

            _contentReadyHandlers.put(tile, readyHandler);
        }
    }

    private void unregisterReadyListeners(final Tile tile) {
        // clear the ready handler for the tile and then remove it
        ContentReadyHandler readyHandler = _contentReadyHandlers.remove(tile);
        if (readyHandler != null) {
            readyHandler.setEnabled(false);
        }
        // Dropping the tile from the visible set lets showContent act again if the tile is
        // rebuilt.
        _visibleTiles.remove(tile);
    }

    private void showContent(Tile tile, IContent content) {
        // The visible set makes this idempotent, so repeated ready callbacks do not re-unblock the
        // tile or re-signal readiness.
        if (!_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.ARTICLE_CONTROLLER, "showContent: tile=%d", tile.getTileData().index);
            _visibleTiles.add(tile);
            if(content != null){
                content.getLifecycleDelegate().removeVisibilityBlocker(this);
            }
            for(Overlay overlay : tile.getTileData().overlays){
                OverlayContentRef contentRef = _overlayViews.get(overlay);
                if(contentRef != null && contentRef.content != null){
                    contentRef.content.getLifecycleDelegate().removeVisibilityBlocker(this);
                }
            }
            // Marks the controller ready to display once any tile has shown its content.
            setReadyToDisplay( /*ready*/true);
        }
    }

    private void hideContent(Tile tile, IContent content) {
        // Only a tile that was shown is hidden again.
        if (_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.ARTICLE_CONTROLLER, "hideContent: tile=%d, article=%d", tile.getTileData().index, _article.getId());
            _visibleTiles.remove(tile);
            if(content != null){
                content.getLifecycleDelegate().addVisibilityBlocker(this);
            }
            for(Overlay overlay : tile.getTileData().overlays){
                OverlayContentRef contentRef = _overlayViews.get(overlay);
                if(contentRef != null && contentRef.content != null){
                    // An overlay shared with another tile (refCount above 1) is left unblocked, so
                    // that hiding one tile does not hide content the other still shows.
                    if(contentRef.refCount == 1){
                        contentRef.content.getLifecycleDelegate().addVisibilityBlocker(this);
                    }
                }
            }
        }
    }

    @Override
    public View getView() {
        // The scroll view is both the scroll surface and the container for every tile and overlay
        // view.
        return _scrollView;
    }

    @Override
    public void storeDataForOverlay(Overlay key, Object data) {
        // Storing null deletes the key instead of keeping a null entry.
        if(data != null){
            _overlayDataStore.put(key, data);
        }else{
            _overlayDataStore.remove(key);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay key) {
        // Returns null for unknown keys and after the store is cleared on unfocus.
        return _overlayDataStore.get(key);
    }
}
