/*
 * Gesture listener for a web view that loads its content on demand. A tap on a hidden view starts
 * loading. When that view is a WebOverlayView whose overlay URI is HTTP or file, the tap is also
 * tracked as a URL click opened in the web viewer. Scrolls are always allowed unchanged.
 */
package au.com.nordario.digital.virgindestinations.webview;

import android.view.MotionEvent;
import android.view.View;

import au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker;
import au.com.nordario.digital.virgindestinations.articlemodel.WebviewOverlay;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;
import au.com.nordario.digital.virgindestinations.content.overlays.web.WebOverlayView;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.UriUtils;

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

    private final DpsAbstractWebView _dpsWebView;

    public DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
        _dpsWebView = dpsWebView;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claims the gesture when the view is hidden, so a later tap can load it, or when user
        // interaction is enabled. It is declined only for a visible view with interaction
        // disabled.
        return _dpsWebView.getVisibility() != View.VISIBLE || _dpsWebView.isUserInteractionEnabled();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Stays false for a visible view, so taps on loaded content are not consumed here.
        boolean result = false;
        if (_dpsWebView.getVisibility() != View.VISIBLE) {
            // A URL click is tracked only if loadContent reports success.
            if (_dpsWebView.loadContent()) {
                if (_dpsWebView instanceof WebOverlayView) {
                    WebviewOverlay webOverlay = ((WebOverlayView) _dpsWebView).getArticleOverlay();
                    String uri;
                    // Overlays whose URI is neither HTTP nor file load without being tracked.
                    if (UriUtils.isHttpUri(webOverlay.uri) || UriUtils.isFileUri(webOverlay.uri)) {
                        uri = webOverlay.uri.toString();
                        ((WebOverlayView) _dpsWebView).getTracker().trackUrlClick(uri, AnalyticsTracker.UrlDestination.IN_WEB_VIEWER);
                    }
                }
            }
            // A tap on a hidden view is consumed even when loading fails.
            result = true;
        }
        return result;
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scrollDelta) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", scrollDelta.x, scrollDelta.y);
        // The delta is returned unchanged, so no scroll is ever limited.
        return scrollDelta;
    }
}
