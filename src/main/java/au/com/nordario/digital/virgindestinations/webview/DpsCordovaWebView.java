/*
 * Extends Cordova's web view with the load, unload, pause, resume, layout and scroll-listener
 * calls that DpsAbstractWebView makes on the instance its factory creates.
 */
package au.com.nordario.digital.virgindestinations.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebView;

public interface DpsCordovaWebView extends CordovaWebView {
    public boolean loadContent(String uri);
    public DpsSystemWebViewClient getWebViewClient();
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams);
    public void onResume();
    public void onPause();
    public void addScrollListener(DpsAbstractWebView.ScrollListener listener);
    public void removeScrollListener(DpsAbstractWebView.ScrollListener listener);
    public void unloadContent();
}
