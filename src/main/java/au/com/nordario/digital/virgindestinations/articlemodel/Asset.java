/*
 * Abstract base for assets, each pairing a URI with a source string and a size.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import android.net.Uri;

public abstract class Asset {
	public Uri uri;
    public String source;
    public Dimension size;

	public Asset(Uri uri, String source, Dimension size) {
		// This check runs only when assertions are enabled.
		assert uri!=null;
		this.uri=uri; this.source = source; this.size = size;
	}
}
