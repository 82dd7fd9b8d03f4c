/*
 * Cordova system web view engine that wraps one DpsSystemWebView and exposes it through
 * DpsCordovaWebViewEngine. The constructor hands itself to the view through initEngine and then
 * keeps the view. Content loading, pause and resume, layout, scroll listeners and client lookup
 * are all passed straight to that view.
 */
package au.com.nordario.digital.virgindestinations.webview;

import android.view.ViewGroup;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

public class DpsSystemWebViewEngine extends SystemWebViewEngine implements DpsCordovaWebViewEngine {

    private final DpsSystemWebView _dpsSystemWebView;

    public DpsSystemWebViewEngine(DpsSystemWebView webView, CordovaPreferences preferences) {
        super(webView, preferences);
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init");
        // initEngine runs before _dpsSystemWebView is assigned, so any delegating method called
        // back during it would find the field null.
        webView.initEngine(this);
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init Done");
        _dpsSystemWebView = webView;
    }

    @Override
    public boolean loadContent(String url) {
        // Passes through the view's result unchanged.
        return _dpsSystemWebView.loadContent(url);
    }

    @Override
    public void unloadContent() {
        _dpsSystemWebView.unloadContent();
    }

    @Override
    public void onResume() {
        _dpsSystemWebView.onResume();

    }

    @Override
    public void onPause() {
        _dpsSystemWebView.onPause();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        _dpsSystemWebView.setLayoutParams(params);
    }

    @Override
    public void addScrollListener(DpsAbstractWebView.ScrollListener listener) {
        _dpsSystemWebView.addScrollListener(listener);
    }

    @Override
    public void removeScrollListener(DpsAbstractWebView.ScrollListener listener) {
        _dpsSystemWebView.removeScrollListener(listener);
    }

    @Override
    public DpsSystemWebViewClient getWebViewClient() {
        // Returns the view's client already typed as DpsSystemWebViewClient.
        return _dpsSystemWebView.getWebViewClient();
    }

    public DpsSystemWebView getWebView() {
        return _dpsSystemWebView;
    }

}
