// Stand-in for the sign-in SDK's session keeper, which can't be had here: nobody is signed in (null profile, null token)
// unless a test sets one with setUserProfile; logout clears it and tells the registered observers. It grants nothing.
package com.adobe.creativesdk.foundation.internal.auth;

import android.util.Log;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;

import java.util.ArrayList;
import java.util.List;

public class AdobeAuthManager {
    private static final AdobeAuthManager _sharedAuthManager = new AdobeAuthManager();

    private AdobeAuthUserProfile _userProfile;
    private String _accessToken;
    private final List<IAdobeAuthLogoutObserver> _logoutClients = new ArrayList<>();

    public static AdobeAuthManager sharedAuthManager() {
        return _sharedAuthManager;
    }

    /** For tests: signs in the given profile with the given token (null, null signs out without telling anyone). */
    public static void setUserProfile(AdobeAuthUserProfile profile, String accessToken) {
        synchronized (_sharedAuthManager) {
            _sharedAuthManager._userProfile = profile;
            _sharedAuthManager._accessToken = accessToken;
        }
    }

    public synchronized boolean isAuthenticated() {
        return _userProfile != null;
    }

    public synchronized AdobeAuthUserProfile getUserProfile() {
        return _userProfile;
    }

    synchronized String getAccessToken() {
        return _accessToken;
    }

    public synchronized void registerLogoutClient(IAdobeAuthLogoutObserver client) {
        if (client != null && !_logoutClients.contains(client)) {
            _logoutClients.add(client);
        }
    }

    public synchronized void unregisterLogoutClient(IAdobeAuthLogoutObserver client) {
        _logoutClients.remove(client);
    }

    public void logout() {
        List<IAdobeAuthLogoutObserver> clients;
        synchronized (this) {
            Log.d("AdobeCSDK", "logout: " + (_userProfile == null ? null : _userProfile.getAdobeID()));
            _userProfile = null;
            _accessToken = null;
            clients = new ArrayList<>(_logoutClients);
        }
        // Observers are told on the calling thread, from a copy taken under the lock, and only
        // through onSuccess; this stub never calls onError, which the SDK's observer interface has
        // for failed logouts.
        for (IAdobeAuthLogoutObserver client : clients) {
            client.onSuccess();
        }
    }
}
