/*
 * Bridges a web page's JavaScript to viewer navigation. The constructor injects dependencies,
 * registers a NavigationHandler under a JavaScript global name, and wires its listener: relinquish
 * cancels the web view's gesture, toggle shows or hides the collection HUD, and navigation changes
 * are echoed back to the page. isViewerNavigationEnabled reads the flag the page last set.
 */
package au.com.nordario.digital.virgindestinations.webview;

import android.app.Activity;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Sets up the JavaScript <-> Java bridge to enable control of viewer navigation attributes
 *
 */
public class JupiterHtmlContract implements IHtmlContract {

	@Inject
	protected ThreadUtils _threadUtils;

	protected final NavigationHandler _navigationHandler = new NavigationHandler();

	protected final CollectionContext _context;

	private final DpsSystemWebView _webView;

	public JupiterHtmlContract(final DpsSystemWebView dpsAbstractWebView, CollectionContext context) {
		_webView = dpsAbstractWebView;
		// Injection must happen before the listener is wired, because two callbacks dereference
		// the injected thread helper.
		_context = context;

		// Inject dependencies
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_webView.addJavascriptInterface(_navigationHandler, "adobeDPSHTMLNative");

		// Hook up the listener
		_navigationHandler.setOnNavigationListener(new NavigationHandler.OnNavigationListener() {
			@Override
			public void onRelinquishCurrentGesture() {
				_webView.cancelCurrentGestureForWebView();
			}

			@Override
			public void onToggleNavigationUI() {
				// JavascriptInterface calls arrive off the UI thread, so activity and web view
				// work is posted to it.
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Activity activity = _context.getActivity();
						// Only a CollectionActivity has a HUD to toggle; any other activity, or
						// null, is ignored.
						if (activity instanceof CollectionActivity) {
							((CollectionActivity)activity).toggleHud();
						}
					}
				});
			}

			@Override
			public void onViewerNavigationChange(final boolean enable) {
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Tell the page about the new viewer navigation state
						_webView.evaluateJavascript(NavigationHandler.createNavigationChangedJavaScript(enable), null);
					}
				});
			}
		});
	}

	@Override
	public boolean isViewerNavigationEnabled() {
		return _navigationHandler.isViewerNavigationEnabled();
	}
}
