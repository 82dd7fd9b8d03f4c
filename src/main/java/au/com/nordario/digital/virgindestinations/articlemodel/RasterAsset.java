/*
 * Asset subtype for raster content, adding no fields to Asset.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import android.net.Uri;

public class RasterAsset extends Asset {
	public RasterAsset(Uri uri, String source, Dimension size) {
		super(uri, source, size);
	}

}
