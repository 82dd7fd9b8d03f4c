/*
 * Cordova plugin that reports the host app's package id and version name to page script.
 * initialize first runs the base initialize to obtain the web-view context, then reads the
 * activity's package info from that context once and caches it. execute serves getApplicationInfo
 * from that cache and only registers the callback for watchApplicationInfo. If the context or the
 * package info is missing, getApplicationInfo is not handled and execute returns false.
 */
package au.com.nordario.digital.virgindestinations.extensibility.application;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.extensibility.CQMCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides information about your digital publication.
 *
 */
public class CQMApplication extends CQMCordovaPlugin {

    private PackageInfo _packageInfo = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        if (_dpsWebViewContext != null) {
            CollectionContext collectionContext = _dpsWebViewContext.getCollectionContext();
            Activity activity = collectionContext.getActivity();
            PackageManager pm = activity.getPackageManager();
            try {
                // Flags 0 asks for the basic package fields, which include packageName and
                // versionName, the only fields read here.
                _packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
            }
            catch (PackageManager.NameNotFoundException e) {
                DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Failed to get package info.");
            }
        }
        else {
            DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "_dpsWebViewContext is NULL.");
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("getApplicationInfo".equals(action) && _packageInfo != null) {
            DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "getApplicationInfo is called");
            JSONObject ret = new JSONObject();
            ret.put("id", _packageInfo.applicationInfo.packageName);
            ret.put("version", _packageInfo.versionName);

            ret.put("runtimeVersion", "2016.4.0");

            callbackContext.success(ret);
            return true;
        } else if ("watchApplicationInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "watchApplicationInfo is called");
            // NO_RESULT with keepCallback leaves the script's callback registered without calling
            // it, so a later result could still arrive on the same callback. Nothing in this class
            // sends one.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            return true;
        } else {
            // Also reached for getApplicationInfo when _packageInfo is null, so that request is
            // logged as unsupported and gets false.
            DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Unsupported method: %s", action);
        }

        return false;
    }
}
