/*
 * Cordova plugin that exposes the entitlement service's login state to web content. getUserInfo
 * answers once with isAuthenticated and, when true, the associated token. watchUserInfo stores its
 * callback and subscribes a handler to the service's change signal, so each later isAuthenticated
 * change pushes the same shape of object through that stored callback. The handler stays
 * subscribed until onDestroy removes it, and the service is injected in the constructor, so it is
 * set before any execute call.
 */
package au.com.nordario.digital.virgindestinations.extensibility.user;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationProvider;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.extensibility.CQMCordovaPlugin;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMUser extends CQMCordovaPlugin {

    @Inject
    EntitlementService _entitlementService;

    /**
     * Holds only the most recent watchUserInfo callback, and every pushed update goes to it alone.
     */
    private CallbackContext _watchCallbackContext;

    public CQMUser()
    {
        // Cordova builds plugins through the no-argument constructor, so field injection from the
        // application graph happens here.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Starts true so that only the unmatched-action branch has to clear it.
        boolean handled = true;
        if ("getUserInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "getUserInfo is called");

            final JSONObject userInfo = new JSONObject();

            if(_entitlementService.isAuthenticated()){
                userInfo.put("isAuthenticated", true);
                // The token is sent only when authenticated; an unauthenticated reply carries just
                // the false flag.
                userInfo.put("authToken", _entitlementService.getAssociatedToken());
            } else {
                userInfo.put("isAuthenticated", false);
            }
            callbackContext.success(userInfo);
        } else if ("watchUserInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "watchUserInfo is called");
            _watchCallbackContext = callbackContext;
            _entitlementService.getChangedSignal().add(_authenticationChangedHandler);

            // NO_RESULT with keepCallback holds the JavaScript callback open without firing it, so
            // the handler can later send OK results through the same context.
            final PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);

        } else {
            DpsLog.e(DpsLogCategory.PLUGIN_USER, "Unsupported method: %s", action);
            handled = false;
        }
        return handled;
    }

    @Override
    public void onDestroy(){
        // Unsubscribes so the signal stops calling into this plugin and its stored callback once
        // it is destroyed.
        _entitlementService.getChangedSignal().remove(_authenticationChangedHandler);
    }

    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler =
            new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
                @Override
                public void onDispatch(PropertyChange<AuthenticationProvider> change) {
                    // Changes to any other property are ignored and send nothing.
                    boolean isAuthenticatedChange = change.getPropertyName().equals("isAuthenticated");
                    try{
                        if(isAuthenticatedChange){
                            final JSONObject userInfo = new JSONObject();
                            // The flag comes from the change itself and is expected to be a
                            // Boolean, while the token is still read from the service.
                            if((Boolean)change.getNewValue()){
                                userInfo.put("isAuthenticated", true);
                                userInfo.put("authToken", _entitlementService.getAssociatedToken());
                            } else {
                                userInfo.put("isAuthenticated", false);
                            }
                            PluginResult result = new PluginResult(PluginResult.Status.OK, userInfo);
                            // keepCallback lets every later change reuse the same JavaScript
                            // callback.
                            result.setKeepCallback(true);
                            _watchCallbackContext.sendPluginResult(result);
                        }
                    }catch (JSONException e) {
                        // A failed put drops this one update; the handler stays subscribed for
                        // later changes.
                        DpsLog.w(DpsLogCategory.PLUGIN_USER, "JSONObject.put failed");
                    }
                }
            };
}
