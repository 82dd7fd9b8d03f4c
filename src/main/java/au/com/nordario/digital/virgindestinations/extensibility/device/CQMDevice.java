/*
 * Cordova plugin that answers only the getDeviceInfo action, returning a JSON object whose class
 * field is Tablet or Phone according to MainApplication.isTablet().
 */
package au.com.nordario.digital.virgindestinations.extensibility.device;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.extensibility.CQMCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMDevice extends CQMCordovaPlugin {



    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean handled = false;
        if ("getDeviceInfo".equals(action)) {
            final JSONObject deviceInfo = new JSONObject();

            deviceInfo.put("class", MainApplication.isTablet() ? "Tablet" : "Phone");

            callbackContext.success(deviceInfo);

            handled = true;
        }

        // Returning false for any other action lets Cordova report it to the JavaScript caller as
        // an invalid action.
        return handled;
    }
}
