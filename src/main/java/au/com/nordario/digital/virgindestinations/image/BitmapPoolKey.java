/*
 * Identifies a group of interchangeable pooled bitmaps by size and color configuration, and serves
 * as the HashMap key under which BitmapPool keeps its lists of retained bitmaps.
 */
package au.com.nordario.digital.virgindestinations.image;

import android.graphics.Bitmap;

import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;

public class BitmapPoolKey
{
	private final Dimension _dimension;
	private final Bitmap.Config _config;
	
	public BitmapPoolKey(Dimension dimension, Bitmap.Config config) {
		_dimension = dimension;
		_config = config;
	}
	
	public Dimension getDimension() { return _dimension; }
	public Bitmap.Config getConfig() { return _config; }

	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		
		if (obj instanceof BitmapPoolKey) {
			BitmapPoolKey rhs = (BitmapPoolKey)obj;
			
			if (rhs == this) {
				/* same object - sure it has the same property values */
				result = true;
			}
			else if (this._config != rhs._config || !this._dimension.equals(rhs._dimension)) {
				result = false;
			}
		}
		else {
			result = false;
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		int result = 0;
		
		// Every ARGB_8888 key hashes to the same constant whatever its size, and other configs
		// hash by dimension. Equal keys share config and dimension, so they always hash alike, and
		// equals tells apart keys that land in the same bucket.
		if (_config == Bitmap.Config.ARGB_8888) {
			result = 74 * 74;
		}
		else {
			result = 37 * 74 + _dimension.hashCode();
		}
		
		return result;
	}
}
