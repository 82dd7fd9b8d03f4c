/*
 * Wraps a pool bitmap with a count that starts at 1. release lowers it and, at zero, hands the
 * bitmap back to the pool, which keeps it for reuse only when the options have inSampleSize 1. The
 * viewport and scaling factor are stored for callers and carried over by toPdf.
 */
package au.com.nordario.digital.virgindestinations.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

public class RefCountedBitmap
{
	private int _referenceCount = 1;
	private Bitmap _bitmap;
	private BitmapFactory.Options _options;
	private Rect _viewport = null;
	private float _scalingFactor = 1.0f;

	/* reference to the pool that created this instance */
	private final BitmapPool _pool;
	
	public RefCountedBitmap(Bitmap bitmap, BitmapFactory.Options options, BitmapPool pool) {
		if (bitmap == null) {
			throw new NullPointerException("Must pass in a non-null bitmap!");
		}
		_bitmap = bitmap;
		_options = options;
		_pool = pool;
	}

	public synchronized Bitmap getBitmap() { 
		return _bitmap; 
	}
	
	public synchronized void release() { 
		if (_referenceCount == 0) {
			throw new IllegalStateException("Cannot release a bitmap that has already reached a reference count of 0!");
		}
		
		--_referenceCount;
		
		if ((_referenceCount == 0) && _bitmap != null) {
			boolean bitmapCanBeRecycled = true;
			
			if (_pool != null) {
				// returnBitmap answers true when the pool kept the bitmap, so it is not recycled
				// here; it throws if the bitmap is immutable.
				bitmapCanBeRecycled = !_pool.returnBitmap(_bitmap, _options);
			}
			
			if (bitmapCanBeRecycled) {
				_bitmap.recycle();
			}
			
			// After the last release, getBitmap returns null.
			_bitmap = null;
		}
	}

	public void setOptions(BitmapFactory.Options options) { 
		_options = options; 
	}
	
	public void setViewport(Rect viewport) {
		_viewport = viewport;
	}
	
	public Rect getViewport() {
		return _viewport;
	}
	
	public void setScalingFactor(float scalingFactor) {
		_scalingFactor = scalingFactor;
	}
	
	public float getScalingFactor() {
		return _scalingFactor;
	}
	
	public RefCountedPdfBitmap toPdf() {
		RefCountedPdfBitmap refPdfBitmap = new RefCountedPdfBitmap(_bitmap, _options, _pool);
		refPdfBitmap.setScalingFactor(_scalingFactor);
		refPdfBitmap.setViewport(_viewport);
		
		// Hands ownership to the new wrapper, whose count starts fresh at 1; releasing this one
		// afterwards reaches no bitmap, so the pool receives it only once.
		_bitmap = null;
		
		return refPdfBitmap;
	}
}
