/*
 * Gives Cordova plugins access to the app's web-view context. On initialize it keeps the context
 * of the plugin's web view when that view is a DpsSystemWebView, and otherwise logs an error.
 */
package au.com.nordario.digital.virgindestinations.extensibility;

import android.view.View;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.webview.DpsSystemWebView;
import au.com.nordario.digital.virgindestinations.webview.DpsWebViewContext;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * A base class which provides context to extensions
 */
public class CQMCordovaPlugin extends CordovaPlugin {

    /**
     * Stays null when the web view is of another type, so subclasses must check it before use.
     */
    protected DpsWebViewContext _dpsWebViewContext = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        View v = webView.getView();
        if (v instanceof DpsSystemWebView) {
            this._dpsWebViewContext = ((DpsSystemWebView) v).getWebViewContext();
        }
        else {
            DpsLog.e(DpsLogCategory.PLUGIN, "Expected CordovaWebView.getView() to return a DpsSystemWebView. Instead it returned %s", v);
        }
    }
}
