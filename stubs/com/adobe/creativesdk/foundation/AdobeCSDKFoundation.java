// Stand-in for the sign-in SDK's entry point, which can't be had here: it only keeps the context and logs; nobody is signed in.
package com.adobe.creativesdk.foundation;

import android.content.Context;
import android.util.Log;

public final class AdobeCSDKFoundation {
    private static Context _context;

    private AdobeCSDKFoundation() {
    }

    public static void initializeCSDKFoundation(Context context) {
        _context = context;
        Log.d("AdobeCSDK", "initializeCSDKFoundation: " + context);
    }
}
