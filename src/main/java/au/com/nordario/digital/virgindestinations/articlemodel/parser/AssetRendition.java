/*
 * One rendition of a page asset: its type, href, resolved uri, size and two flags that start
 * false.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import android.net.Uri;

import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;

/**
 * Tracks an asset rendition.
 * 
 */
class AssetRendition {
	public AssetType type;
	public String source;
	public Uri uri;
	public boolean includesOverlays = false;
	public boolean paginated = false;
	public Dimension size;
}
