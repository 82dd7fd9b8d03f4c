/*
 * Cordova web view that sends content loading, lifecycle, layout, scroll-listener and client
 * lookups to a DPS engine. The same engine also goes to the Cordova superclass, so Cordova's own
 * engine calls and these forwarded calls reach one object.
 */
package au.com.nordario.digital.virgindestinations.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewImpl;

/**
 * Dps implementation of our Cordova Web View Object
 */
public class DpsCordovaWebViewImpl extends CordovaWebViewImpl implements DpsCordovaWebView {

    // Our implementation of the engine
    private final DpsCordovaWebViewEngine _dpsCordovaWebViewEngine;

    /**
     * The engine is typed as the DPS subtype so the DPS-only methods below can be called without
     * casting.
     */
    public DpsCordovaWebViewImpl(DpsCordovaWebViewEngine cordovaWebViewEngine) {
        // Cordova's base class keeps its own reference to this same engine.
        super(cordovaWebViewEngine);
        _dpsCordovaWebViewEngine = cordovaWebViewEngine;
    }

    /**
     * Loads content through the engine
     */
    @Override
    public boolean loadContent(String url) {
        // The boolean result comes straight from the engine.
        return _dpsCordovaWebViewEngine.loadContent(url);
    }

    /**
     * Unloads content through the engine
     */
    @Override
    public void unloadContent() {
        _dpsCordovaWebViewEngine.unloadContent();
    }

    @Override
    public void onResume() {
        // Goes straight to the engine and does not call any superclass logic.
        _dpsCordovaWebViewEngine.onResume();
    }

    @Override
    public void onPause() {
        // Like onResume, this is handled only by the engine.
        _dpsCordovaWebViewEngine.onPause();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Layout params go to the engine, not to this object.
        _dpsCordovaWebViewEngine.setLayoutParams(layoutParams);
    }

    @Override
    public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        // The engine keeps the listener list, so add and remove must reach the same engine.
        _dpsCordovaWebViewEngine.addScrollListener(scrollListener);
    }

    @Override
    public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        _dpsCordovaWebViewEngine.removeScrollListener(scrollListener);
    }

    /**
     * Simple getter for our custom WebViewClient
     */
    @Override
    public DpsSystemWebViewClient getWebViewClient() {
        // Returns the client the engine holds, typed as the DPS subclass.
        return _dpsCordovaWebViewEngine.getWebViewClient();
    }

}
