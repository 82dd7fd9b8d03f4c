// Stand-in for the PDF reader's application holder, which can't be had here: keeps the application context, which the
// app's object graph sets through static injection (ApplicationModule's staticInjections), for ARUtils.
package com.adobe.reader;

import android.content.Context;

import javax.inject.Inject;

public class ARApp {
    @Inject static Context _context;

    public static Context getAppContext() {
        return _context;
    }
}
