/*
 * Adds a stored crop box to a RefCountedBitmap; BitmapPool.refCountPdfBitmap creates one only for
 * bitmaps with inSampleSize 1, and RefCountedBitmap.toPdf converts an existing wrapper.
 */
package au.com.nordario.digital.virgindestinations.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

public class RefCountedPdfBitmap extends RefCountedBitmap
{
	private Rect _cropBox = null;
	private long _renderedDur = 0L;

	public RefCountedPdfBitmap(Bitmap bitmap,
			Options options, BitmapPool pool) {
		super(bitmap, options, pool);
	}
	
	public synchronized void setCropBox(Rect cropBox) {
		_cropBox = cropBox;
	}
	
	public synchronized Rect getCropBox() { 
		return _cropBox; 
	}
}
