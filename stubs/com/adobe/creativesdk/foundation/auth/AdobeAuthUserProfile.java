// Stand-in for the sign-in SDK's user profile, which can't be had here: a plain holder a test fills.
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthUserProfile {
    private final String _adobeID;
    private final String _displayName;

    public AdobeAuthUserProfile(String adobeID, String displayName) {
        _adobeID = adobeID;
        _displayName = displayName;
    }

    public String getAdobeID() {
        return _adobeID;
    }

    public String getDisplayName() {
        return _displayName;
    }
}
