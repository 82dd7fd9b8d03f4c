/*
 * Holds the retained bitmaps for one BitmapPoolKey as a stack: returnBitmap clears a bitmap and
 * pushes it at index 0, and getBitmap pops from index 0, so the most recently returned bitmap is
 * reused first. Each successful get or return stamps the access time, which BitmapPool compares to
 * pick the least recently used list when trimming. trim and drain recycle bitmaps and return the
 * bytes freed.
 */
package au.com.nordario.digital.virgindestinations.image;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BitmapPoolList
{
	private Time _lastAccessTime = new Time();
	private List<Bitmap> _bitmaps = new ArrayList<Bitmap>();
	
	public BitmapPoolList() {
		_lastAccessTime.setToNow();
	}
	
	public synchronized Bitmap getBitmap()
	{
		Bitmap bitmap = _bitmaps.size() > 0 ? _bitmaps.remove(0) : null;
		
		if (bitmap != null) {
			_lastAccessTime.setToNow();
		}
		
		return bitmap;
	}
	public synchronized boolean returnBitmap(Bitmap bitmap) {
		boolean result = false;
		
		if (bitmap != null) {
			if (!bitmap.isMutable()) {
				throw new IllegalArgumentException("Bitmap must be mutable!");
			}
			
			// Clears old pixels so the next getBitmap caller receives a transparent bitmap.
			bitmap.eraseColor(Color.TRANSPARENT);
			
			/* always reuse the last bitmap */
			_bitmaps.add(0, bitmap);
			result = true;
			_lastAccessTime.setToNow();
		}
		
		return result;
	}
	
	public Time getLastAccessTime() {
		return _lastAccessTime;
	}
	
	/**
	 * Clear out all bitmaps
	 * @return bytes drained
	 */
	public synchronized int drain() {
		int bytesDrained = 0;
		Iterator<Bitmap> bitmapIter = _bitmaps.iterator();
		while (bitmapIter.hasNext()) {
			Bitmap bitmap = bitmapIter.next();
			bytesDrained += bitmap.getByteCount();
			bitmap.recycle();
			bitmapIter.remove();
		}
		
		_bitmaps.clear();
		
		return bytesDrained;
	}
	
	/**
	 * Free up memory
	 * @param bytes - number of bytes to be trimmed
	 * @return - bytes trimmed
	 */
	public synchronized int trim(int bytes)
	{
		int bytesTrimmed = 0;
		
		Iterator<Bitmap> bitmapIter = _bitmaps.iterator();
		
		while (bitmapIter.hasNext()) {
			Bitmap bitmap = bitmapIter.next();
			bytesTrimmed += bitmap.getByteCount();
			bitmap.recycle();
			bitmapIter.remove();
			
			// The check comes after removal, so at least one bitmap is recycled whenever the list
			// is not empty, and the total can overshoot: asking for 3 MB from 2 MB bitmaps frees
			// two and returns 4 MB.
			if (bytesTrimmed >= bytes) {
				break;
			}
		}
		
		return bytesTrimmed;
	}
	
	/**
	 * Get total bytes
	 * @return - bytes total
	 */
	public synchronized int getByteCount() {
		int bytesAvailable = 0;
		
		for (Bitmap bitmap : _bitmaps) {
			bytesAvailable += bitmap.getByteCount();
		}
		
		return bytesAvailable;
	}
	
	public synchronized boolean isEmpty() {
		return _bitmaps.isEmpty();
	}
}
