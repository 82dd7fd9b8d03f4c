/*
 * Cordova web view client for the web view that shows one content element; it decides how URL
 * loads and resource requests are handled and adds scripts as pages load. For articles, URLs are
 * first rewritten through the shared-resource conversion. Links with the navto or goto scheme are
 * posted to the collection's navigation controller on the UI thread and never loaded. Requests are
 * served from plugin JS assets when extensibility is on, and from converted local files for
 * articles. Page start and finish events inject event-bridge scripts read from the app assets.
 * Scale changes are recorded for callers.
 */
package au.com.nordario.digital.virgindestinations.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.controller.NavigationController;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.utils.ExtensibilityUtils;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.SharedResourceUtils;
import au.com.nordario.digital.virgindestinations.utils.UriUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebViewClient;

public class DpsSystemWebViewClient extends SystemWebViewClient {

    /**
     * Filled by the application graph inside the constructor; package-private so the generated
     * inject adapter can assign them.
     */
    @Inject NetworkUtils _networkUtils;
    @Inject SharedResourceUtils _sharedResourceUtils;
    @Inject DpsPluginJSInterceptor _dpsPluginJSInterceptor;
    @Inject ExtensibilityUtils _extensibilityUtils;
    @Inject ThreadUtils _threadUtils;

    /**
     * NaN means no scale change has been reported yet, so both getters return NaN until
     * onScaleChanged first runs.
     */
    private float _initialScaleFactor = Float.NaN;
    private float _scaleFactor = Float.NaN;

    private final ContentElement _contentElement;
    private final CollectionContext _context;
    private final boolean _isMigrated;
    private final boolean _extensibilityEnabled;

    public DpsSystemWebViewClient(DpsSystemWebViewEngine engine, ContentElement contentElement, CollectionContext context, boolean isMigrated) {
        super(engine);
        ((MainApplication)MainApplication.getAppContext()).getApplicationGraph().inject(this);
        _contentElement = contentElement;
        _context = context;
        _isMigrated = isMigrated;
        // Evaluated once per client, so later changes to the element's extensibility are not seen
        // by shouldInterceptRequest.
        _extensibilityEnabled = _extensibilityUtils.isExtensibilityEnabled(contentElement);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri newUri = Uri.parse(url);

        if (_contentElement instanceof Article) {
            // Only articles have their link converted; any other element keeps the parsed URL as
            // is.
            newUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article) _contentElement, Uri.parse(url));
        }

        // Returns true, meaning the WebView does not load the URL, when the converted URI cannot
        // be resolved; only otherwise is Cordova's base logic asked, with the converted URL.
        boolean res = !UriUtils.isResolvableUri(newUri, _networkUtils) || super.shouldOverrideUrlLoading(view, newUri.toString());
        final NavigationController navController = _context.getNavigationController();
        // The scheme checks below use the original URL, not the converted one.
        final Uri uriToOverride = Uri.parse(url);
        //use different scheme for navTo, and intercept here
        if ("navto".equalsIgnoreCase(uriToOverride.getScheme())) {
            // Navigation happens later on the UI thread; res is forced to true so the WebView does
            // not try to load the navto URL itself.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navController.handleNavToUri(uriToOverride);
                }
            });
            res = true;
        }
        //use different scheme for goTo, and intercept here
        if ("goto".equalsIgnoreCase(uriToOverride.getScheme())){
            // Same handling as navto: goto links are sent to the navigation controller and never
            // loaded by the WebView.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navController.handleGoToUri(uriToOverride);
                }
            });
            res = true;
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading %d for: %s", res, url);
        return res;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String request) {
        // Returning null lets the WebView load the request normally.
        WebResourceResponse response = null;

        if (_extensibilityEnabled) {
            // Cordova's own interception runs first, and a non-null answer from it wins.
            response = super.shouldInterceptRequest(view, request);
            if (response != null) {
                return response;
            }

            // serve plugin JS files from the app assets
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(request);

            // Matching ignores case, so a request ending in "app.JS" also counts as a plugin
            // script.
            if (fileExtension.equalsIgnoreCase("js")) {
                // A null asset path means the request is not a plugin script, and it falls through
                // to the shared-resource step.
                String assetPath = _dpsPluginJSInterceptor.getPluginJSAssetPath(request);
                if (assetPath != null) {
                    try {
                        String mimeType = _sharedResourceUtils.getMimeType(assetPath);
                        // The asset stream is handed to the response for the WebView to read and
                        // is not closed here.
                        InputStream is = view.getContext().getAssets().open(assetPath);
                        response = new WebResourceResponse(mimeType, "UTF-8", is);
                        return response;
                    } catch (IOException e) {
                        // On failure the error is logged and the request falls through to the
                        // shared-resource step.
                        DpsLog.e(DpsLogCategory.PLUGIN, "%s is NOT loaded", assetPath);
                    }
                }
            }

        }

        // fetch shared resources
        if (!(_contentElement instanceof Article)) {
            // Reaching this point means response is still null, so a non-article request gets null
            // after this log.
            DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest invalid ContentElement type.");
        } else  {
            Uri uri = Uri.parse(request);
            Uri newUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article) _contentElement, uri);
            // This is a reference comparison, so only a conversion that returns a different Uri
            // object is served from disk.
            if (newUri != uri) {
                String mimeType = _sharedResourceUtils.getMimeType(newUri.toString());
                try {
                    // The converted URI's path is used directly as a local file path.
                    File file = new File(newUri.getPath());
                    InputStream is = new BufferedInputStream(new FileInputStream(file));
                    if (is != null) {
                        response = new WebResourceResponse(mimeType, "UTF-8", is);
                    }
                } catch (FileNotFoundException e) {
                    // A missing file is logged and null is returned, so the WebView loads the
                    // request itself.
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
                }
            }
        }

        return response;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);

        // The error is logged before Cordova's handling runs.
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Cordova's handling runs first, even for about:blank.
        super.onPageStarted(view, url, favicon);

        // about:blank gets no logging and no script.
        if (url.equals("about:blank")) {
          return;
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);

        // Only migrated content gets the early event-bridge script, so the folder chosen here is
        // always "webview_migrated".
        if(_isMigrated) {
            String eventBridgeFolder = _isMigrated ? "webview_migrated" : "webview_jupiter";
            String eventBridgeEarlyJS = readFile(view, eventBridgeFolder + File.separator + "adobe_event_bridge_early.js");
            injectJavascript(view, eventBridgeEarlyJS);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Unlike onPageStarted, the finish of about:blank is still logged before returning.
        super.onPageFinished(view, url);

        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        if (url.equals("about:blank")) {
            return;
        }

        // For example, with _isMigrated false the first script is read from
        // "webview_jupiter/adobe_event_bridge.js".
        String eventBridgeFolder = _isMigrated ? "webview_migrated" : "webview_jupiter";
        String eventBridgeJS = readFile(view, eventBridgeFolder + File.separator + "adobe_event_bridge.js");
        // Scripts are injected in order: event bridge, DOM walker, then the shared new-window
        // script, each with no result callback.
        injectJavascript(view, eventBridgeJS);

        String walkDomElementsJS = readFile(view, eventBridgeFolder + File.separator + "adobedps_walk_dom_elements.js");
        injectJavascript(view, walkDomElementsJS);

        // This script comes from the shared folder for both migrated and non-migrated content.
        String openNewWindowsJS = readFile(view, "webview_shared/adobedps_new_windows.js");
        injectJavascript(view, openNewWindowsJS);

        ((DpsSystemWebView) view).onPageFinished();
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "DpsWebViewClient onScaleChanged(%s, %s) _initialScaleFactor = %s", oldScale, newScale, _initialScaleFactor);
        // The first reported scale is kept as the initial one, and later calls update only the
        // current one. For example, calls with 1.0, then 1.5, then 2.0 leave initial 1.0 and
        // current 2.0.
        if (Float.isNaN(_initialScaleFactor)) {
            _initialScaleFactor = newScale;
        }
        _scaleFactor = newScale;
    }

    public float getScaleFactor() {
        return _scaleFactor;
    }

    public float getInitialScaleFactor() {
        return _initialScaleFactor;
    }

    private void injectJavascript(WebView view, String js) {
        view.evaluateJavascript(js, null);
    }

    /**
     * Returns the asset decoded as UTF-8, or null when it cannot be opened or read; the Closer
     * closes the stream in the finally block, and errors from closing are ignored.
     */
    private String readFile(WebView view, String assetPath) {
        String fileAsString = null;
        Closer closer = Closer.create();

        try {
            try {
                InputStream in = closer.register(view.getContext().getAssets().open(assetPath));
                fileAsString = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", assetPath);
            }
        } finally {
            try {
                closer.close();
            } catch (IOException e) {
            }
        }

        return fileAsString;
    }
}
