/*
 * Action data for opening a uri, with flags for asking confirmation and opening inside the app.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import android.net.Uri;

/**
 * Opens an external link
 */
final public class OpenLinkAction extends OverlayAction {
    public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp) {
        this.uri = uri;
        this.requestConfirmation = requestConfirmation;
        this.openInApp = openInApp;
    }

    /**
     * These initializers run before the constructor body, so the constructor's arguments always
     * replace them.
     */
    public Uri uri=null;
    public boolean requestConfirmation=false;
    public boolean openInApp=false;
}
