// Stand-in for the sign-in SDK's token service, which can't be had here: gives the token AdobeAuthManager holds
// (null unless a test set one); it fetches nothing.
package com.adobe.creativesdk.foundation.internal.auth;

public class AdobeAuthIdentityManagementService {
    private static final AdobeAuthIdentityManagementService _sharedInstance = new AdobeAuthIdentityManagementService();

    public static AdobeAuthIdentityManagementService getSharedInstance() {
        return _sharedInstance;
    }

    public String getAccessToken() {
        return AdobeAuthManager.sharedAuthManager().getAccessToken();
    }
}
