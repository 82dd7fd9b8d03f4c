package au.com.nordario.digital.virgindestinations.webview;

import android.content.Context;

import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.utils.ExtensibilityUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;

/**
 * Cordova WebView Factory
 */
@Singleton
public class DpsCordovaWebViewFactory {

    // Pool, used as the lock for WebView creation and release
    private final Stack<DpsSystemWebView> _webViewPool = new Stack<>();

    // Number of active WebViews
    private int _activeWebViews = 0;

    @Inject
    ExtensibilityUtils _extensibilityUtils;

    @Inject
    public DpsCordovaWebViewFactory(BackgroundExecutor executor) {
    }

    /**
     * Does nothing
     */
    public void prime(Context context) {
    }

    /**
     * Creates a new Cordova WebView for a Collection
     */
    public DpsCordovaWebView createDpsCordovaWebView(DpsWebViewContext ctx) {

	    CordovaPreferences cordovaPrefs = new CordovaPreferences();
	    ArrayList<PluginEntry> pluginEntries = new ArrayList<>();
    	CollectionContext collectionContext = ctx.getCollectionContext();
    	CollectionActivity activity = collectionContext.getActivity();
    	ContentElement currentElement = ctx.getContentElement();

	    // The interface is built before the config is parsed so it exists even when extensibility
	    // is off.
	    CordovaInterfaceImpl cordovaInterface = new DpsCordovaInterfaceImpl(activity);
	    // When false, the engine gets default preferences and an empty plugin list, so no Cordova
	    // plugins are registered.
	    final boolean extensibilityEnabled = _extensibilityUtils.isExtensibilityEnabled(currentElement);

	    // Only parse the Cordova config if Extensibility is enabled for this ContentElement
	    if (extensibilityEnabled) {

		    // Copy all of the cordova config preferences out of the main app config
		    ConfigXmlParser parser = new ConfigXmlParser();
		    parser.parse(activity);
		    cordovaPrefs = parser.getPreferences();
		    // Intent extras are layered over the parsed config.xml preferences.
		    cordovaPrefs.setPreferencesBundle(activity.getIntent().getExtras());
		    pluginEntries = parser.getPluginEntries();
	    }

	    // Every call creates a fresh WebView through getWebView; nothing is taken from the pool.
	    DpsCordovaWebViewEngine cordovaWebViewEngine = new DpsSystemWebViewEngine(getWebView(ctx), cordovaPrefs);
    	DpsCordovaWebView cordovaWebView = new DpsCordovaWebViewImpl(cordovaWebViewEngine);

	    // Init runs only on a view that is not yet initialized; a new DpsCordovaWebViewImpl is
	    // expected to pass this check.
	    if(!cordovaWebView.isInitialized()) {
		    cordovaWebView.init(cordovaInterface, pluginEntries, cordovaPrefs);
	    }

	    // The plugin manager exists only after init, so this call must follow it.
	    cordovaInterface.onCordovaInit(cordovaWebView.getPluginManager());

    	return cordovaWebView;
    }

    /**
     * Releases a WebView, decrementing the number of active WebViews
     */
    public void releaseWebView(DpsCordovaWebView webView) {
    	synchronized(_webViewPool) {
    		DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Released");
    		((DpsSystemWebViewEngine) webView.getEngine()).getWebView();
    		// Decremented under the pool lock so it pairs with the increment made in
    		// createWebView.
    		_activeWebViews--;
    	}
    }

    /**
     * Creates a new WebView and sets its context
     */
    private DpsSystemWebView getWebView(DpsWebViewContext ctx) {
    	// The pool lock guards _activeWebViews; the pool itself is never read or filled here.
    	synchronized(_webViewPool) {
    		DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Created - Pool Exhausted");
    		DpsSystemWebView webView = createWebView(ctx.getCollectionContext().getActivity());
    		webView.setContext(ctx);
    		return webView;
    	}

    }

    /**
     * Creates a new WebView
     */
    private DpsSystemWebView createWebView(Context context) {
    	// Callers must hold the _webViewPool lock; getWebView does.
    	_activeWebViews++;
    	return new DpsSystemWebView(context);
    }

}
