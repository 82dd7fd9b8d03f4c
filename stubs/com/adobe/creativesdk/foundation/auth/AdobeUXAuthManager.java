// Stand-in for the sign-in SDK's UI-facing manager, which can't be had here: hands on to AdobeAuthManager, where nobody
// is signed in unless a test calls AdobeAuthManager.setUserProfile; it grants nothing.
package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

public class AdobeUXAuthManager {
    private static final AdobeUXAuthManager _sharedAuthManager = new AdobeUXAuthManager();

    public static AdobeUXAuthManager getSharedAuthManager() {
        return _sharedAuthManager;
    }

    public AdobeAuthUserProfile getUserProfile() {
        return AdobeAuthManager.sharedAuthManager().getUserProfile();
    }

    public void logout() {
        AdobeAuthManager.sharedAuthManager().logout();
    }
}
