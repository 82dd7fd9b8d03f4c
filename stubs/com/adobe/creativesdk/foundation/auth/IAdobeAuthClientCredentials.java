// Stand-in for the sign-in SDK's client credentials interface, which can't be had here (the app implements it).
package com.adobe.creativesdk.foundation.auth;

public interface IAdobeAuthClientCredentials {
    String getClientID();

    String getClientSecret();
}
