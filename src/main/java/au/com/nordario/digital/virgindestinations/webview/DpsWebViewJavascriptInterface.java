/*
 * Object exposed to a page's JavaScript inside a WebView. It routes link opens from the page
 * either to the collection's NavigationController or to an external intent, and it forwards scroll
 * and gesture events to a JavascriptEventHandler. The constructor first injects its own fields
 * from the application graph and then requires a non-null handler. Methods marked
 * @JavascriptInterface are invoked on the WebView's bridge thread, not the UI thread, so the navto
 * and goto navigations are posted through ThreadUtils.
 */
package au.com.nordario.digital.virgindestinations.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.articlemodel.parser.OverlayType;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.controller.NavigationController;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.utils.ExternalIntentHandler;
import au.com.nordario.digital.virgindestinations.utils.UriUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import com.google.common.base.Strings;

import javax.inject.Inject;

public class DpsWebViewJavascriptInterface
{
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    
    @Inject
    ThreadUtils _threadUtils;
    
    private JavascriptEventHandler _handler;
    private final ContentElement _contentElement;
    private final CollectionContext _context;
    /**
     * Passed along as the overlay id when a link is handed to an external app with analytics.
     */
    private String _webOverlayId;
    
    public DpsWebViewJavascriptInterface(final CollectionContext context, final ContentElement contentElement, final JavascriptEventHandler handler, final String webOverlayId)
    {
    	// Sets _externalIntentHandler and _threadUtils through the generated adapter;
    	// openInNewWindow relies on both.
    	MainApplication.getApplication().getApplicationGraph().inject(this);
        // The handler is required because jsEvent and api15CanScroll call it without checking.
        // context and contentElement are not checked here.
        if (handler == null)
        {
            throw new IllegalArgumentException("Handler cannot be null.");
        }

        _context = context;
        _contentElement = contentElement;
        _handler = handler;
        _webOverlayId = webOverlayId;
    }

    @JavascriptInterface
    public void openInNewWindow(final String href)
    {
        // blank href invalid
        if (!Strings.isNullOrEmpty(href))
        {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", href);
            // Scheme checks ignore case, so "NAVTO:..." takes the navto branch.
            final Uri uri = Uri.parse(href);
            // Held in a final local so the posted Runnables can capture it.
            final NavigationController navController = _context.getNavigationController();

            if ("navto".equalsIgnoreCase(uri.getScheme()))
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        navController.handleNavToUri(uri);
                    }
                });
            }
            else if ("goto".equalsIgnoreCase(uri.getScheme()))
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        navController.handleGoToUri(uri);
                    }
                });
            }
            else
            {
                // File and web links are handled in-app, anything else externally
                if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri))
                {
                    // File and http(s) links go to the navigation controller with this element,
                    // called directly on the bridge thread.
                    navController.handleUri(_contentElement, uri, true);
                }
                else if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW))
                {
                    // Only a false return from the external handler is logged; no fallback is
                    // attempted.
                    DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", href);
                }
            }
        }
    }

    @JavascriptInterface
    public void jsEvent(final String eventType, final int scrollX, int scrollY, int dX, int dY, boolean consumed)
    {
        // The log line omits dX and dY, which are still forwarded.
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", eventType, scrollX, scrollY, consumed);

        // Delivered on the bridge thread; the handler must post any UI work itself.
        _handler.onJSEvent(eventType, scrollX, scrollY, dX, dY, consumed);
    }

    @JavascriptInterface
    public boolean api15CanScroll(int dX, int dY, int scrollX, int scrollY)
    {
        // The boolean is returned to the calling JavaScript synchronously.
        return _handler.canScroll(dX, dY, scrollX, scrollY);
    }
}
