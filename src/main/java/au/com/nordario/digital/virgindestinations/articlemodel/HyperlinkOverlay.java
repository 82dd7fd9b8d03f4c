/*
 * Hyperlink overlay data: a target uri with its description, confirmation and in-app flags, and
 * uri and source pairs for up and down state assets.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay {
    public Uri uri;
    public String uriDescription;
    public boolean requestNavigationConfirmation = false;
    public boolean openInApplication = false;
    public Uri upStateAssetUri;
    public String upStateAssetSource;
    public Uri downStateAssetUri;
    public String downStateAssetSource;

    public HyperlinkOverlay(String id) {
        super(id);
    }
}
