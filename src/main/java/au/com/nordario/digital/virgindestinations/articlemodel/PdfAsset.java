/*
 * Asset for one page of a PDF, storing the page index apart from the source.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import android.net.Uri;

import au.com.nordario.digital.virgindestinations.utils.PdfUtils;

public class PdfAsset extends Asset {
	public PdfAsset(Uri uri, String source, int pageIndex, Dimension size) {
		super(uri, PdfUtils.getSourceWithoutPageIndex(source), size);
		this.pageIndex = pageIndex;
	}

	/**
	 * The initializer runs before the constructor body, which then sets the argument's value.
	 */
	public int pageIndex=0;
}
