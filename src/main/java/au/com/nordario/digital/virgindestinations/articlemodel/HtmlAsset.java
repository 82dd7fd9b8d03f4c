/*
 * Asset subtype for HTML content, adding nothing to the base fields.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import android.net.Uri;

public class HtmlAsset extends Asset {

    public HtmlAsset(Uri uri, String source, Dimension size) {
        super(uri, source, size);
    }

}
