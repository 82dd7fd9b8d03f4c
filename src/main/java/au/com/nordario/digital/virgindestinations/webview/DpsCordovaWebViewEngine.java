/*
 * Extends Cordova's web view engine with the same load, unload, pause, resume, layout and
 * scroll-listener methods as DpsCordovaWebView, giving engine implementations a matching contract.
 */
package au.com.nordario.digital.virgindestinations.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewEngine;

public interface DpsCordovaWebViewEngine extends CordovaWebViewEngine {
    public boolean loadContent(String uri);
    public DpsSystemWebViewClient getWebViewClient();
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams);
    public void onResume();
    public void onPause();
    public void addScrollListener(DpsAbstractWebView.ScrollListener listener);
    public void removeScrollListener(DpsAbstractWebView.ScrollListener listener);
    public void unloadContent();
}
