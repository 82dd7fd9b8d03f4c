/*
 * Base class for content items shown in a Cordova web view inside a collection. The constructor
 * injects dependencies and keeps the context and content element; postConstructInitialize then
 * builds the web view through the injected factory, whitelists a served article's host, wires
 * gesture listeners and a fragment-destroyed handler, and hides the item behind a visibility
 * blocker. loadContent loads the URI once, registers pause and resume handlers and lifts the
 * blocker; unloadContent reverses that, and releaseWebView returns the web view to the factory.
 * Many other methods delegate to the DpsCordovaWebView.
 */
package au.com.nordario.digital.virgindestinations.webview;

import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnDoubleTapListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.VisibilityOverrider;
import au.com.nordario.digital.virgindestinations.content.IContent;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.UriUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.apache.cordova.Whitelist;
import org.apache.cordova.whitelist.WhitelistPlugin;

public abstract class DpsAbstractWebView implements HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider, IContent {
	public enum Direction {
		NONE, LEFT, RIGHT, UP, DOWN;
	}

	public interface ScrollListener {
		/**
		 * Callback used when a scroll has ended
		 *
		 * @param direction The direction the scroll took place.
		 */
		public void onScrollEnd(Direction direction);
	}

	@Inject protected BackgroundExecutor _backgroundExecutor;
    @Inject protected DpsCordovaWebViewFactory _dpsCordovaWebViewFactory;
	@Inject protected NetworkUtils _networkUtils;
	@Inject protected SignalFactory _signalFactory;
	@Inject protected ThreadUtils _threadUtils;

	protected final CollectionContext _context;
	protected final ContentElement _contentElement;
	protected final String _id;
	protected final boolean _isMigrated;

	protected DpsWebViewGestureListener _localGestureListener = null;
	protected IContentLifecycle _lifecycleDelegate = null;
	protected boolean _scaleContentToFit = true;

	protected boolean _useTransparentBackground = false;

	protected boolean _userInteractionEnabled = true;

	/** The URI associated with this item. */
    protected Uri _uri = null;
    /** The optional named anchor Url. When non-null it is consumed on use.  */
    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);

    /** Whether or not we've actually successfully loaded content; used to avoid reloading content. */
    protected boolean _hasLoaded = false;

    protected DpsCordovaWebView _dpsCordovaWebView = null;

	public DpsAbstractWebView(CollectionContext context, ContentElement contentElement, String id, boolean isMigrated) {
	    // Injection runs first so the injected fields are ready for postConstructInitialize; the
	    // constructor itself builds no web view.
	    MainApplication.getApplication().getApplicationGraph().inject(this);

        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Initialized: %s", DpsLog.getName(contentElement));

		_context = context;
		_contentElement = contentElement;
		_id = id;
		_isMigrated = isMigrated;
	}

	/**
	 * Must be called after construction, once _lifecycleDelegate and the other protected settings
	 * are assigned, because they are copied into the DpsWebViewContext and the delegate is used at
	 * the end.
	 */
	protected void postConstructInitialize() {
        DpsWebViewContext dpsWebViewContext = new DpsWebViewContext(this, _context, _contentElement, _id, _isMigrated, _lifecycleDelegate, _scaleContentToFit, _useTransparentBackground, _userInteractionEnabled);
        _dpsCordovaWebView = _dpsCordovaWebViewFactory.createDpsCordovaWebView(dpsWebViewContext);

        // Only articles served from PhoneGap get a whitelist entry; if the Whitelist plugin is
        // missing nothing is added.
        if (_contentElement instanceof Article && ((Article)_contentElement).isServedFromPhoneGap()) {
            WhitelistPlugin whitelistPlugin = (WhitelistPlugin)_dpsCordovaWebView.getPluginManager().getPlugin("Whitelist");

            if (whitelistPlugin != null) {
                try {
                    // The authority of the article's content href is whitelisted for navigation
                    // with subdomains allowed, creating the whitelist when the plugin has none; an
                    // unparsable href is only logged.
                    URI uri = new URI(((Article)_contentElement).getContentHref());
                    Whitelist whiteList = whitelistPlugin.getAllowedNavigations();
                    if (whiteList == null) {
                        Whitelist newWhiteList = new Whitelist();
                        newWhiteList.addWhiteListEntry(uri.getAuthority(), true);
                        whitelistPlugin.setAllowedNavigations(newWhiteList);
                    } else
                        whiteList.addWhiteListEntry(uri.getAuthority(), true);
                } catch (URISyntaxException e) {
                    DpsLog.e(DpsLogCategory.PLUGIN, "addWhiteListEntry failed: invalid ContentHref");
                }
            }
        }

        // The web view fills its RelativeLayout parent in both directions.
        RelativeLayout.LayoutParams wvlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _dpsCordovaWebView.setLayoutParams(wvlp);

        _localGestureListener = new DpsWebViewGestureListener(this);

        // The destroyed handler stays registered for the fragment's life; pause and resume
        // handlers are added only in loadContent.
        _context.getFragment().getDestroyedSignal().add(_fragmentDestroyedHandler);

        // Keeps the item hidden until makeVisible removes this blocker after loading.
        _lifecycleDelegate.addVisibilityBlocker(this);
	}

	// HasOnGestureListener
    @Override
	public OnGestureListener getOnGestureListener() {
		return _localGestureListener;
	}

	// HasOnDoubleTapListener
	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _localGestureListener;
	}

	// IContent
	@Override
	public View getView() {
		return _dpsCordovaWebView.getView();
	}

	// IContent
	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	// IContent
	@Override
	public boolean setLayerType(int layerType) {
		boolean result = true;

		// Only hardware and software layers are applied; any other value, including
		// LAYER_TYPE_NONE, is refused and false is returned.
		if (layerType == View.LAYER_TYPE_HARDWARE || layerType == View.LAYER_TYPE_SOFTWARE)
			_dpsCordovaWebView.getView().setLayerType(layerType, null);
		else
			result = false;

		return result;
	}

	// IContent
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState Lifecyclestate) {
        return 0;
    }

	// VisibilityOverrider
	@Override
	public boolean actingVisible() {
		// Always claims to act visible, whatever the view's own visibility is.
		return true;
	}

    public int getVisibility() {
        return _dpsCordovaWebView.getView().getVisibility();
    }

	public boolean isUserInteractionEnabled() {
	    return _userInteractionEnabled;
	}

    public DpsSystemWebViewClient getWebViewClient() {
        return _dpsCordovaWebView.getWebViewClient();
    }

    public void loadUrl(String url) {
        _dpsCordovaWebView.loadUrl(url);
    }

    public boolean loadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractCordovaWebView: %s", _hasLoaded, _uri);

        // An earlier successful load short-circuits to just making the view visible again.
        if (!_hasLoaded) {

            // An unresolvable URI skips loading and leaves _hasLoaded false, but the handlers are
            // still registered and the blocker still lifted.
            if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
                Uri.Builder builder = _uri.buildUpon();
                // The pending named anchor becomes the URI fragment and is cleared in the same
                // step, so it applies to one load only; for example anchor sec2 makes the loaded
                // URI end in #sec2.
                builder.encodedFragment(_namedAnchor.getAndSet(null));
                String uri = builder.build().toString();

                DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", uri);
                // The flag follows the web view's own result, so a failed load lets the next call
                // try again.
                _hasLoaded = _dpsCordovaWebView.loadContent(uri);
            }

            _context.getFragment().getPausedSignal().add(_fragmentPausedHandler);
            _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
        }

        // Runs whatever the load result, so a blocked item becomes visible either way.
        makeVisible();

        return _hasLoaded;
    }

    public void reloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "reloadContent(). hasLoaded=%s for DpsAbstractCordovaWebView: %s", _hasLoaded, _uri);
        // Clearing the flag first forces loadContent past its already-loaded check.
        forceNextReload();
        loadContent();
    }

    public void forceNextReload() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractCordovaWebView: %s", _hasLoaded, _uri);
        _hasLoaded = false;
    }

    public void unloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractCordovaWebView: %s", _hasLoaded, _uri);
        // The blocker is re-added before unloading so the item stays hidden until the next
        // loadContent; the pause and resume handlers are removed to match their registration
        // there.
        _lifecycleDelegate.addVisibilityBlocker(this);
        _dpsCordovaWebView.unloadContent();
        _hasLoaded = false;
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        _context.getFragment().getPausedSignal().remove(_fragmentPausedHandler);
        _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
    }

    public void releaseWebView() {
        // Afterwards only the fragment handlers, which check for null, may touch the web view;
        // delegating methods such as getView need it unreleased.
        _dpsCordovaWebViewFactory.releaseWebView(_dpsCordovaWebView);
        _dpsCordovaWebView = null;
    }

    public void addScrollListener(ScrollListener listener) {
        _dpsCordovaWebView.addScrollListener(listener);
    }

    public void removeScrollListener(ScrollListener listener) {
        _dpsCordovaWebView.removeScrollListener(listener);
    }

    public void onPageFinished() {
        // Marks the content fully ready once the page has finished loading.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    /**
     * Empty hook that subclasses may override to react to scrolling.
     */
    public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {}

    public void scrollTo(int x, int y) {
        _dpsCordovaWebView.getView().scrollTo(x, y);
    }

	public boolean rejectOnTouchEvent(MotionEvent ev) {
	    // By default no touch event is rejected; subclasses may override this.
	    return false;
	}

	void makeVisible() {
        // Lifts the blocker added in postConstructInitialize or unloadContent.
        _lifecycleDelegate.removeVisibilityBlocker(this);
	}

    private final Signal.Handler<Void> _fragmentResumedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // Skipped during configuration changes such as rotation, so the web view is not
            // resumed just because the activity is recreated, and skipped once the web view is
            // released.
            if (!_context.getActivity().isChangingConfigurations() && _dpsCordovaWebView != null)
                _dpsCordovaWebView.onResume();
        }
    };

    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // Mirrors the resume handler: the web view is paused only for real pauses and only
            // while one is held.
            if (!_context.getActivity().isChangingConfigurations() && _dpsCordovaWebView != null)
                _dpsCordovaWebView.onPause();
        }
    };

    private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // Lets the web view clean up when the hosting fragment is destroyed, unless it has
            // already been released.
            if (_dpsCordovaWebView != null)
                _dpsCordovaWebView.handleDestroy();
        }
    };
}
