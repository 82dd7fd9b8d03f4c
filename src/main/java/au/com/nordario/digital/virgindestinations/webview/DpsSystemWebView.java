/*
 * A Cordova SystemWebView that shows one content element and decides, for each touch, whether the
 * web page or the app's central gesture detector receives it. The constructor fills the injected
 * helpers from the application graph. setContext must then run before initEngine, which builds the
 * web view client, installs the JavaScript interface and picks an HTML contract. onTouchEvent
 * reads that contract and a cancellation flag to choose between routeEvent, the page itself, or
 * the central detector. Gesture target, saved down and up events, and GestureMotionState are
 * shared between these paths and are reset on every ACTION_DOWN. Visibility and gesture-listener
 * queries are forwarded to the owning DpsAbstractWebView.
 */
package au.com.nordario.digital.virgindestinations.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.DpsGestureDetector;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnDoubleTapListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.VisibilityOverrider;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.web.WebViewUtils;

import java.util.ArrayList;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebView;

/**
 * WebView standard which is attached to WebViewEngine
 */
public class DpsSystemWebView extends SystemWebView implements HasOnDoubleTapListener, HasOnGestureListener,
                                                               VisibilityOverrider
{
    /**
     * Injected fields are null until the constructor's inject call returns.
     */
    @Inject
    protected SignalFactory _signalFactory;

    @Inject
    protected DpsGestureDetector _centralGestureDetector;

    // utility methods for webviews
    @Inject
    protected WebViewUtils _webViewUtils;

    @Inject
    protected BackgroundExecutor _backgroundExecutor;

    @Inject
    protected NetworkUtils _networkUtils;

    @Inject
    protected ThreadUtils _threadUtils;

    /**
     * Like the fields below that come from the context, this is copied in setContext and fixed
     * from then on.
     */
    protected boolean _scaleContentToFit;

    protected DpsAbstractWebView _dpsAbstractWebView;

    private DpsWebViewContext   _dpsWebViewContext;
    private IHtmlContract _contract = null;   // the jscript contract

    protected CollectionContext _context;

    private DpsSystemWebViewEngine _engine;
    private String _id;

    protected ContentElement  _contentElement;
    protected IContentLifecycle _lifecycleDelegate;
    protected boolean _isMigrated;

    protected DpsSystemWebViewClient _webViewClient = null;

    protected boolean _useTransparentBackground;

    protected boolean _userInteractionEnabled;
    protected Uri _uri = null;

    /**
     * Set only by onPageFinished; until then onTouchEvent refuses every touch.
     */
    protected boolean _loadCompleted = false;
    protected boolean _hasSentDownToWebView = false;

    // variables for Gesture Targeting
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
    /**
     * Copies made with MotionEvent.obtain and owned by this view; resetDownEvent and
     * resetGestureState recycle the copy they replace.
     */
    private MotionEvent _latestDownEvent = null;
    private MotionEvent _latestUpEvent = null;
    /**
     * Raw screen coordinates of the last event onTouchEvent processed, exposed through getLatestX
     * and getLatestY.
     */
    private float _latestX;
    private float _latestY;

    private boolean _hasInitializedViews = false;

    private final GestureMotionState _gestureMotionState = new GestureMotionState();
    /**
     * Reused buffer for getLocationOnScreen, so move events allocate no array.
     */
    private final int[] _viewLocation = new int[2];
    /**
     * Set by cancelCurrentGestureForWebView; while true, the rest of the gesture goes to the
     * central detector.
     */
    protected boolean _webViewNavigationCancelled = false;
    /**
     * Ensures the saved down event is replayed to the central detector once, before the first
     * later event, so it sees a complete gesture.
     */
    private boolean _hasSentDownToCentral = false;

    /**
     * Horizontal fields track the view's own left edge on screen, which moves when the view is
     * dragged. Vertical fields track the finger's raw Y.
     */
    private class GestureMotionState
    {
        public int offsetXPos = 0;
        public int prevXPos = 0;
        public float offsetYPos = 0;
        public float prevYPos = 0;
        public DpsAbstractWebView.Direction xDirection = DpsAbstractWebView.Direction.NONE;
        public DpsAbstractWebView.Direction yDirection = DpsAbstractWebView.Direction.NONE;

        /**
         * Offset and previous values both start at the current positions. With the view at x=0 and
         * the finger at y=300, offsetXPos and prevXPos become 0, offsetYPos and prevYPos become
         * 300, and both directions return to NONE.
         */
        public void reset(MotionEvent event)
        {
            DpsSystemWebView.this.getLocationOnScreen(DpsSystemWebView.this._viewLocation);
            _gestureMotionState.offsetXPos = DpsSystemWebView.this._viewLocation[0];
            _gestureMotionState.prevXPos = DpsSystemWebView.this._viewLocation[0];
            _gestureMotionState.offsetYPos = event.getRawY();
            _gestureMotionState.prevYPos = event.getRawY();
            xDirection = DpsAbstractWebView.Direction.NONE;
            yDirection = DpsAbstractWebView.Direction.NONE;
        }
    }

    /**
     * Notified on ACTION_UP when the page owned the gesture and moved vertically.
     */
    private ArrayList<DpsAbstractWebView.ScrollListener> _scrollListeners = new ArrayList<DpsAbstractWebView.ScrollListener>();

    public DpsSystemWebView(Context context)
    {
        super(context, null);
        DpsLog.d(DpsLogCategory.PERFORMANCE, "DpsSystemWebView Init");
        // Injection runs after the superclass constructor; fields that depend on context stay
        // unset until setContext and initEngine are called.
        MainApplication.getApplication()
            .getApplicationGraph()
            .inject(this);
    }

    /**
     * initEngine reads _contentElement, _context, _id and _isMigrated, so this must be called
     * first.
     */
    void setContext(DpsWebViewContext webViewContext)
    {
        _dpsWebViewContext = webViewContext;
        _dpsAbstractWebView = webViewContext.getDpsAbstractWebView();
        _context = webViewContext.getCollectionContext();
        _contentElement = webViewContext.getContentElement();
        _id = webViewContext.getId();
        _isMigrated = webViewContext.getIsMigrated();
        _lifecycleDelegate = webViewContext.getContentLifecycle();
        _scaleContentToFit = webViewContext.getScaleContentToFit();
        _useTransparentBackground = webViewContext.getUseTransparentBackground();
        _userInteractionEnabled = webViewContext.getUserInteractionEnabled();
    }


    public void initEngine(DpsSystemWebViewEngine engine)
    {
        _engine = engine;
        // The client is created before initViews because initViews installs it on the view.
        _webViewClient = new DpsSystemWebViewClient(engine, _contentElement, _context, false);

        initViews(_id);

        // The contract chosen here decides, through isViewerNavigationEnabled, whether
        // onTouchEvent uses routeEvent.
        if (_isMigrated)
        {
            _contract = new MigratedHtmlContract(this);
        }
        else
        {
            _contract = new JupiterHtmlContract(this, _context);
        }
    }

    public DpsWebViewContext getWebViewContext()
    {
        return _dpsWebViewContext;
    }

    @Override
    public boolean actingVisible()
    {
        // Falls back to false when the owner does not implement VisibilityOverrider; the listener
        // getters below return null in the same way.
        if (_dpsAbstractWebView instanceof VisibilityOverrider)
        {
            return ((VisibilityOverrider) _dpsAbstractWebView).actingVisible();
        }
        else
        {
            return false;
        }
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        if (_dpsAbstractWebView instanceof HasOnGestureListener)
        {
            return ((HasOnGestureListener) _dpsAbstractWebView).getOnGestureListener();
        }
        else
        {
            return null;
        }
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        if (_dpsAbstractWebView instanceof HasOnDoubleTapListener)
        {
            return ((HasOnDoubleTapListener) _dpsAbstractWebView).getOnDoubleTapListener();
        }
        else
        {
            return null;
        }
    }

    @Override
    public InputConnection onCreateInputConnection (EditorInfo outAttrs)
    {
        // Uses the lifecycle delegate from setContext, so an input connection requested before
        // setContext cannot complete here.
        if (IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState())
        {
            // this does not guarantee the target is our webview, but will be right in the vast majority of cases
            // it is important we do not wastefully activate/deactivate hardware acceleration

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                if (imm.isAcceptingText())
                {
                    DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                    // turn hardware acceleration off then on again
                    setLayerType(LAYER_TYPE_SOFTWARE, null);
                    setLayerType(LAYER_TYPE_HARDWARE, null);
                }
            }
        }

        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    public void scrollBy(int x, int y)
    {
        // ignore scrolling while a scale gesture is in progress
        if (!_centralGestureDetector.isScaling())
        {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(int x, int y)
    {
        // ignore scrolling while a scale gesture is in progress
        if (!_centralGestureDetector.isScaling())
        {
            super.scrollTo(x, y);
        }
    }

    /**
     *  this is the main webview touch event dispatcher this controls and routes the touch events
     *  that are sent to the webview.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Stays false unless the event is routed, passed to the central detector, or consumed by
        // the page.
        boolean handled = false;

        // The owner may veto an event; a rejected event changes no state here and returns false.
        if (!_dpsAbstractWebView.rejectOnTouchEvent(event))
        {
            // If userInteraction is disabled or the load is still in progress, stop processing this touch event
            if (!_userInteractionEnabled || !_loadCompleted)
            {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s",
                         _userInteractionEnabled,
                         _loadCompleted);

                return handled;
            }

            // current event action retrieved
            final int action = event.getActionMasked();

            // When the central detector already has a pointer claimed, a new ACTION_DOWN here is
            // dropped and returns false. Other actions are still processed.
            if (!_centralGestureDetector.isDpsHandlingPointer() || action != MotionEvent.ACTION_DOWN)
            {
                // screen location of this webview
                final int[] locationOnScreen = new int[2];
                getLocationOnScreen(locationOnScreen);

                // a second pointer on a webview at the left screen edge goes to the webview
                if (action == MotionEvent.ACTION_POINTER_DOWN && locationOnScreen[0] == 0)
                {
                    setGestureTarget(GestureTarget.WEBVIEW);
                }

                // see which element is achieving the action
                switch (action)
                {
                    // if it's the down event
                    case MotionEvent.ACTION_DOWN:
                        // set the central gesture as it's being handle by the dps
                        _centralGestureDetector.setDpsHandlingPointer(true);

                        // Starts a fresh gesture: copies the down event, clears the cancellation
                        // flags, sets the target to UNKNOWN and records starting positions.
                        resetGestureState(event, locationOnScreen);

                        break;

                    // if it's the up event
                    case MotionEvent.ACTION_UP:
                        // let the central gesture dispatcher know we've finished with it
                        _centralGestureDetector.setDpsHandlingPointer(false);

                        // Kept for retrieveLatestUpEventForConsumption; this assignment replaces
                        // any earlier up copy.
                        setLatestUpEvent(MotionEvent.obtain(event));
                        if (_gestureTarget == GestureTarget.WEBVIEW)
                        {
                            // yDirection is only set in the page branch of routeEvent, so NONE
                            // means the finger never moved vertically while the page held the
                            // gesture.
                            if (_gestureMotionState.yDirection != DpsAbstractWebView.Direction.NONE)
                            {
                                for (DpsAbstractWebView.ScrollListener listener : _scrollListeners)
                                {
                                    listener.onScrollEnd(_gestureMotionState.yDirection);
                                }
                            }
                        }

                        break;

                    // if it's a cancel event, set the central dispatcher flag to nil
                    case MotionEvent.ACTION_CANCEL:
                        _centralGestureDetector.setDpsHandlingPointer(false);

                        break;
                }

                // set the current local x,y location in this class
                _latestX = event.getRawX();
                _latestY = event.getRawY();

                DpsLog.d(DpsLogCategory.WEBVIEW,
                         "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s",
                         action,
                         event.getRawX(),
                         event.getRawY(),
                         _gestureTarget);

                // Nav enabled and not cancelled sends the event to routeEvent. Nav disabled and
                // not cancelled gives it straight to the page. Once cancelled, it goes to the
                // central detector whatever the contract says.
                if (_contract.isViewerNavigationEnabled() && !_webViewNavigationCancelled)
                {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Found navigation enabled && web view nav has not been relinquished.");
                    routeEvent(event);
                    handled = true;
                }
                else if (!_webViewNavigationCancelled)
                {
                    // not handled
                    DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav NOT canceled, so sending to web view");
                    handled = super.onTouchEvent(event);
                }
                else
                {
                    // handled
                    DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav canceled, so sending to central");

                    // The first event after cancellation also replays the saved down, so the
                    // central detector starts from a proper down.
                    if (!_hasSentDownToCentral)
                    {
                        _hasSentDownToCentral = true;
                        sendToCentral(_latestDownEvent);
                    }

                    sendToCentral(event);
                    handled = true;
                }
            }
        }

        return handled;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        // The owner is told about every scroll after the superclass has handled it.
        _dpsAbstractWebView.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean canGoBack()
    {
        // prevent loading of prior page
        return false;
    }

    /**
     * Hands the saved down copy to the caller and clears the field. From then on the caller owns
     * it and this view will not recycle it.
     */
    public MotionEvent retrieveLatestDownEventForConsumption()
    {
        MotionEvent latest = getLatestDownEvent();
        setLatestDownEvent(null);
        return latest;
    }

    public MotionEvent retrieveLatestUpEventForConsumption()
    {
        // before Lollipop, an active support action mode swallows the up event
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            Activity activity = _context.getActivity();
            if (activity instanceof CollectionActivity)
            {
                if (((CollectionActivity) activity).isSupportActionModeActive())
                {
                    return null;
                }
            }
        }

        MotionEvent latest = getLatestUpEvent();
        setLatestUpEvent(null);
        return latest;
    }

    public float getLatestX()
    {
        return _latestX;
    }

    public float getLatestY()
    {
        return _latestY;
    }

    /**
     * Gives the event straight to the page, bypassing routing and the cancellation flag; a null
     * event is only logged.
     */
    public void consumeTouchEvent(MotionEvent event)
    {
        if (event != null)
        {
            super.onTouchEvent(event);
        }
        else
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    // utility methods for determining if the webview has scrolled. used for determining pagination
    public boolean isOffsetX()
    {
        // A scroll offset above zero counts as offset; at exactly 0 the view is at the start.
        return (getScrollX() > 0);
    }

    public boolean isOffsetY()
    {
        return (getScrollY() > 0);
    }

    public DpsSystemWebViewClient getWebViewClient()
    {
        return _webViewClient;
    }

    public GestureTarget getGestureTarget()
    {
        return _gestureTarget;
    }

    public void setGestureTarget(GestureTarget newGestureTarget)
    {
        _gestureTarget = newGestureTarget;
    }

    /**
     * Always returns true. Zoom is enabled but the on-screen zoom buttons stay hidden. Overview
     * mode and a wide viewport apply only when content is scaled to fit.
     */
    public boolean loadContent(String url)
    {
        _uri = Uri.parse(url);
        // Saved so the layer type can be put back after loadUrl, which limits the software layer
        // for a transparent background to the span of the load call.
        int priorLayerType = getLayerType();

        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView loadContent: %s", DpsLog.getName(_contentElement));

        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);

        if (_scaleContentToFit)
        {
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
        }

        if (_useTransparentBackground)
        {
            setBackgroundColor(Color.TRANSPARENT);

            this.setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);

        super.loadUrl(url);

        setLayerType(priorLayerType, null);

        return true;
    }

    // unloads the content view by reloading about:blank in it
    public void unloadContent()
    {
        loadUrl("about:blank");
    }

    public void onPageFinished()
    {
        // From here on onTouchEvent accepts touches, provided user interaction is enabled.
        _loadCompleted = true;
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Load Complete: %s", DpsLog.getName(_contentElement));
        _dpsAbstractWebView.onPageFinished();
    }

    /**
     * Null listeners are ignored. Duplicates are allowed and get notified once per entry; remove
     * drops a single entry.
     */
    public void addScrollListener(DpsAbstractWebView.ScrollListener listener)
    {
        if (listener != null)
        {
            _scrollListeners.add(listener);
        }
    }

    public void removeScrollListener(DpsAbstractWebView.ScrollListener listener)
    {
        if (listener != null)
        {
            _scrollListeners.remove(listener);
        }
    }

    /**
     * Viewer config and universal file-URL access are applied once per instance. The JavaScript
     * interface and both clients are installed again on every call.
     */
    void initViews(String id)
    {
        if (!_hasInitializedViews)
        {
            _hasInitializedViews = true;
            DpsSystemWebView.this._webViewUtils.applyViewerConfig(this);
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
        // The page reaches this interface under the name "_adobedps_native_overlay"; gesture
        // events from the page are turned back toward this view through
        // JavascriptEventToViewerGesture.
        addJavascriptInterface(new DpsWebViewJavascriptInterface(_context,
                                                                 _contentElement,
                                                                 new JavascriptEventToViewerGesture(this),
                                                                 id),
                               "_adobedps_native_overlay");

        setWebViewClient(_webViewClient);
        // The chrome client is built from _engine, so initEngine must have stored it before this
        // call.
        setWebChromeClient(new DpsSystemWebChromeClient(_engine));
    }

    public boolean isViewerNavigationEnabled()
    {
        return _contract.isViewerNavigationEnabled();
    }

    /**
     * Marks the gesture as cancelled for the page and sends the page a cancel built from the saved
     * down, so it drops its own touch tracking. onTouchEvent then sends the remaining events to
     * the central detector.
     */
    public void cancelCurrentGestureForWebView()
    {
        _webViewNavigationCancelled = true;
        MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancelEvent);
    }

    public MotionEvent getLatestDownEvent()
    {
        return _latestDownEvent;
    }

    public void setLatestDownEvent(MotionEvent event)
    {
        _latestDownEvent = event;
    }

    public MotionEvent getLatestUpEvent()
    {
        return _latestUpEvent;
    }

    public void setLatestUpEvent(MotionEvent event)
    {
        _latestUpEvent = event;
    }

    /**
     * Used only when viewer navigation is enabled. Any target other than CENTRAL, including the
     * UNKNOWN set on down, takes the page branch. In CENTRAL mode the view's screen x decides
     * direction, and the page takes over once the view crosses back over its starting x and the
     * page can scroll that way. With offset 0, prev 40 and current -5 while moving LEFT, prev is
     * greater than offset and current is at or below it, so the target becomes WEBVIEW if the page
     * has content to the right.
     */
    private void routeEvent(MotionEvent event)
    {
        if (_gestureTarget == GestureTarget.CENTRAL)
        {
            // if it's a move event, set the direction
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
            {
                // Measures where the view sits, not where the finger is, because the central
                // detector moves the view during a drag.
                getLocationOnScreen(_viewLocation);

                // we're moving left
                if (_viewLocation[0] < _gestureMotionState.prevXPos)
                {
                    _gestureMotionState.xDirection = DpsAbstractWebView.Direction.LEFT;
                }
                // we're moving right
                else if (_viewLocation[0] > _gestureMotionState.prevXPos)
                {
                    _gestureMotionState.xDirection = DpsAbstractWebView.Direction.RIGHT;
                }

                // once the view crosses back over its starting position, hand the gesture to the webview
                if (_gestureMotionState.xDirection == DpsAbstractWebView.Direction.LEFT &&   // we're in a move left state
                    _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos &&   // the previous position was to the right
                    _viewLocation[0] <= _gestureMotionState.offsetXPos && // the current position is at or to the left
                    willWebViewScroll(_gestureMotionState))
                {                                                          // check if there is content to scroll to. If not, drop out of this gesture
                    // set the gesture target to the webview
                    setGestureTarget(GestureTarget.WEBVIEW);
                }
                // we're in a move right state
                else if (_gestureMotionState.xDirection == DpsAbstractWebView.Direction.RIGHT &&   // we're in a move right state
                         _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos &&   // the previous position was to the left
                         _viewLocation[0] >= _gestureMotionState.offsetXPos && // the current position is at or to the right
                         willWebViewScroll(_gestureMotionState))
                {                                                   // check if there is content to scroll to. If not, drop out of this gesture
                    // set the gesture target to the webview
                    setGestureTarget(GestureTarget.WEBVIEW);
                }

                // set the previous xPos
                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            // check again, cos it may have changed
            if (_gestureTarget == GestureTarget.CENTRAL)
            {
                // While the central detector owns the gesture, the page gets only UP or CANCEL so
                // its own touch sequence still ends.
                sendToCentral(event);

                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                {
                    // pass the event to the web view
                    super.onTouchEvent(event);
                }
            }
            else
            {
                // pass the event to the web view
                super.onTouchEvent(event);
            }
        }
        else
        {
            // WEBVIEW

            // y axis direction
            if (event.getRawY() < _gestureMotionState.prevYPos)
            {
                _gestureMotionState.yDirection = DpsAbstractWebView.Direction.UP;
            }
            else if (event.getRawY() > _gestureMotionState.prevYPos)
            {
                _gestureMotionState.yDirection = DpsAbstractWebView.Direction.DOWN;
            }

            // prevYPos is updated after each comparison, so the direction reflects only the latest
            // step.
            _gestureMotionState.prevYPos = event.getRawY();

            // pass the event to the web view
            super.onTouchEvent(event);
        }
    }

    private void sendToCentral(MotionEvent event)
    {
        // Changes the passed event itself, putting its coordinates in screen space so the central
        // detector sees the same frame whatever the view's position.
        event.setLocation(event.getRawX(), event.getRawY());
        _centralGestureDetector.onTouchEvent(event);
    }

    private void resetGestureState(MotionEvent event, int[] locationOnScreen)
    {
        // The previous gesture's up copy is recycled here, so consumers must have taken it before
        // the next down.
        MotionEvent lastUp = getLatestUpEvent();
        setLatestUpEvent(null);

        if (lastUp != null)
        {
            lastUp.recycle();
        }

        // keep a copy of the down event
        resetDownEvent(event);

        // has sent down to web view
        _hasSentDownToWebView = false;

        // set the gesture target to unknown
        setGestureTarget(GestureTarget.UNKNOWN);

        // reset toggle value for url scheme gesture cancellations
        _webViewNavigationCancelled = false;
        _hasSentDownToCentral = false;

        _gestureMotionState.reset(event);
    }

    /**
     * LEFT allows a scroll unless the visible right edge already equals the content width. With
     * content 2000, width 800 and scrollX 1200, the sum is 2000, so the result is false. RIGHT
     * allows a scroll unless scrollX is 0. NONE always returns false.
     */
    private boolean willWebViewScroll(GestureMotionState gestureMotionState)
    {
        boolean canScroll = false;
        // webview page dimensions and position
        int webContentWidth = computeHorizontalScrollRange();
        int webViewWidth = getWidth();
        int webViewScrollXPos = getScrollX();

        // we want to scroll left
        if (gestureMotionState.xDirection == DpsAbstractWebView.Direction.LEFT)
        {
            // check if there is content to scroll to. If not, drop out of this gesture
            if (webViewScrollXPos + webViewWidth != webContentWidth)
            {
                canScroll = true;
            }
        }
        // we want to scroll right
        else if (gestureMotionState.xDirection == DpsAbstractWebView.Direction.RIGHT)
        {
            // check if there is content to scroll to. If not, drop out of this gesture
            if (webViewScrollXPos != 0)
            {
                canScroll = true;
            }
        }

        return canScroll;
    }

    private void resetDownEvent(MotionEvent event)
    {
        MotionEvent lastDown = getLatestDownEvent();
        // The new copy is stored before the old one is recycled; the caller keeps ownership of the
        // event passed in.
        setLatestDownEvent(MotionEvent.obtain(event));

        if (lastDown != null)
        {
            lastDown.recycle();
        }
    }
}
