/*
 * Web view overlay data: a content uri and display flags, with user interaction on by default and
 * auto-start, transparency, fit-to-scale and trusted content off.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay {
    public Uri uri;
    public boolean hasSoftBottom = false;
    public boolean autoStart=false;
    public int autoStartDelay=0;
    public boolean useTransparentBackground=false;
    public boolean userInteractionEnabled = true;
    public boolean scaleContentToFit=false;
    public boolean isTrustedContent = false;
    public WebviewOverlay(String id) {
        super(id);
    }

}
