package au.com.nordario.digital.virgindestinations.image;

import static au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory.BITMAP_POOLING;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.BitmapUtils;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;

import com.adobe.reader.ARUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reference counting bitmap reuse pool that helps with bitmap loading. It allows recycling of bitmaps,
 * and also provides a drain function that can be used when loading any large bitmaps on memory constraint environment (Android). 
 * 
 * This class is thread-safe.
 * 
 */
@Singleton
public class BitmapPool
{
	/** Injected dependencies **/
	@Inject
	DeviceUtils _deviceUtils;
	
	@Inject
	BitmapUtils _bitmapUtils;
	
	/**
	 * Holds only bitmaps that no caller is using, keyed by size and config; _curMemoryRetained
	 * tracks their total bytes.
	 */
	private Map<BitmapPoolKey, BitmapPoolList> _retainedBitmapMap = new HashMap<BitmapPoolKey, BitmapPoolList>();	/* retained or recycled bitmaps */
	/**
	 * In-use bitmaps are tracked weakly so an unreleased bitmap can still be garbage collected;
	 * the set exists for byte counting and dumping.
	 */
	private final Set<Bitmap> _weakReferencedBitmapSet = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());	/* in use bitmaps held by weak reference */
	private int _maxMemoryUsage = 0;
	private int _curMemoryRetained = 0;	/* bytes */
	private final int _maxMemoryBeforeBitmapPoolDrain;
	
	@Inject
	public BitmapPool()
	{
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// Both budgets are derived from getMaxMemory() taken as megabytes; e.g. 64 gives a drain
		// threshold of 53687091 bytes (80%) and a retained-pool cap of 33554432 bytes (half).
		_maxMemoryBeforeBitmapPoolDrain = (int)((_deviceUtils.getMaxMemory() * 1024 * 1024) * 0.8f);
		_maxMemoryUsage = _deviceUtils.getMaxMemory() * 1024 * 1024 / 2;
	}
	
	/**
	 * Get a bitmap from the pool
	 * @param dimension - dimension of the desired bitmap
	 * @param config - desired bitmap color configuration
	 * @param enforceMaxMemoryBeforeDrain - only valid when there are no recycled bitmaps available and a new bitmap needs to be created.
	 * If true, then this function will not crate a new bitmap if the maximum allowed memory usage has been reached.
	 * @return a bitmap or null if a bitmap cannot be obtained
	 */
	public synchronized RefCountedBitmap getBitmap(Dimension dimension, Bitmap.Config config, boolean enforceMaxMemoryBeforeDrain)
	{
		RefCountedBitmap ref = null;
		
		final BitmapPoolKey key = new BitmapPoolKey(dimension, config);
		
		// Reuse needs an exact match of width, height and config.
		final BitmapPoolList bmpList = _retainedBitmapMap.get(key);
	
		Bitmap bitmap = null;
		
		if (bmpList != null) {
			bitmap = bmpList.getBitmap();
		}
		
		if (bitmap != null) {
			// The bitmap leaves the retained pool, so its bytes no longer count toward the
			// retained total.
			_curMemoryRetained -= bitmap.getByteCount();
		    DpsLog.v(BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return existing bitmap", dimension.width, dimension.height, enforceMaxMemoryBeforeDrain, config);
			ref = createRefCountedBitmap(bitmap, null, false);;
		}
		else if (canCreateBitmap(dimension, config)) {
		    DpsLog.v(BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", dimension.width, dimension.height, enforceMaxMemoryBeforeDrain, config);
		    ref = createBitmap(dimension, config);
		}
		else {
			/* This is where big bitmaps can cause memory warnings or crashes (on phone) */
			drain();
			// With enforcement off, a bitmap is created even past the threshold, which can fail
			// with an out-of-memory error.
			if (enforceMaxMemoryBeforeDrain) {
				if (canCreateBitmap(dimension, config)) {
					DpsLog.v(BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", dimension.width, dimension.height, enforceMaxMemoryBeforeDrain, config);
					ref = createBitmap(dimension, config);
				}
			}
			else {
				ref = createBitmap(dimension, config);
			}
		}
		
		return ref;
	}
	
	/**
	 * Return true, if a bitmap (of the specified kind) is readily available.
	 */
	public synchronized boolean canGetBitmap(Dimension dimension, Bitmap.Config config) {
		boolean canGetBitmap = false;
		
		final BitmapPoolKey bitmapKey = new BitmapPoolKey(dimension, config);
		
		final BitmapPoolList bitmapList = _retainedBitmapMap.get(bitmapKey);
		if (bitmapList != null && !bitmapList.isEmpty()) {
			canGetBitmap = true;
		}
		
		return canGetBitmap;
	}

	/**
	 * Check if a new bitmap can be created.
	 */
	public synchronized boolean canCreateBitmap(Dimension dimension, Bitmap.Config config) {
		boolean retval = false;

		int currentMemoryUsage = _deviceUtils.getCurrentMemoryUsage();
		int estimatedSize = _bitmapUtils.getEstimatedBitmapSizeInBytes(dimension.width, dimension.height, config);
		// Compares process memory usage plus this bitmap's estimate against the 80% drain
		// threshold, not against the retained-pool cap.
		if (currentMemoryUsage + estimatedSize <= _maxMemoryBeforeBitmapPoolDrain) {
			retval = true;
		}
		
		DpsLog.v(BITMAP_POOLING, "BitmapPool.canCreateBitmap returns %b %d/%d/%d/%d", retval, currentMemoryUsage, _maxMemoryBeforeBitmapPoolDrain, getInUseBitmapByteCount(), getRetainedBitmapByteCount());
		
		return retval;
	}
	
	/**
	 * Check if a new bitmap can be created.
	 */	
	public synchronized boolean canCreateBitmap(int width, int height, Bitmap.Config config) {
		return canCreateBitmap(new Dimension(width, height), config);
	}

	/**
	 * Create reference counted bitmap. 
	 * This always goes through the pool even if it is a one-off bitmap
	 */
	public synchronized RefCountedBitmap refCountBitmap(Bitmap bitmap, BitmapFactory.Options options) {
		// Any non-null bitmap is wrapped here, whatever its inSampleSize; null options are
		// replaced by createRefCountedBitmap.
		return (bitmap != null) ? createRefCountedBitmap(bitmap, options, false) : null;
	}
	
	public synchronized RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, BitmapFactory.Options options) {
		// The cast holds because isPdf=true always builds a RefCountedPdfBitmap.
		return (bitmap != null && options.inSampleSize == 1) ? (RefCountedPdfBitmap)createRefCountedBitmap(bitmap, options, true) : null;
	}
	
	/**
	 * Return the bitmap to the pool for recycling. Don't reuse the bitmap that you have just passed 
	 * to this function, and it will handle the memory allocation and recycling for you.
	 */
	public synchronized boolean returnBitmap(Bitmap bitmap, BitmapFactory.Options options) {
		boolean returned = true;

		if (bitmap == null || !bitmap.isMutable()) {
		    throw new IllegalArgumentException("BitmapPool.returnBitmap bitmap is null or is not mutable!");
		}
		
		Dimension bitmapDimension = new Dimension(bitmap.getWidth(), bitmap.getHeight());
		
		// A bitmap that was not handed out by this pool is still accepted; the warning is the only
		// effect.
		if (!removeWeakReferencedBitmap(bitmap)) {
		    DpsLog.w(BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s) bitmap is NOT weak referenced by BitmapPool", bitmapDimension.width, bitmapDimension.height, bitmap.getConfig());
		}
		
		/* can only recycle full width height bitmaps (as opposed to partial bitmaps) */
		if (options != null && options.inSampleSize == 1) {
			BitmapPoolKey bitmapKey = new BitmapPoolKey(bitmapDimension, bitmap.getConfig());
			BitmapPoolList bitmapList = _retainedBitmapMap.get(bitmapKey);
			if (bitmapList == null) {
				bitmapList = new BitmapPoolList();
				_retainedBitmapMap.put(bitmapKey, bitmapList);
			}
			bitmapList.returnBitmap(bitmap);
			
			_curMemoryRetained += bitmap.getByteCount();
			// Trimming runs after the bytes are added, so the newly returned bitmap may itself be
			// recycled if its list is the oldest.
			trim();
			
			DpsLog.v(BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s)", bitmapDimension.width, bitmapDimension.height, bitmap.getConfig());
		}
		else {
		    /* if not recyclable returned, then destroy it */
		    bitmap.recycle();		    
			// False tells RefCountedBitmap that the pool did not keep the bitmap.
			returned = false;
		}
		
		return returned;
	}
	
	/**
	 * Get rid of all reusable bitmaps
	 * @return bytes drained
	 */
	public synchronized int drain() {
		int bytesDrained = 0;
		
		for (Map.Entry<BitmapPoolKey, BitmapPoolList> entry : _retainedBitmapMap.entrySet()) {
			BitmapPoolKey key = entry.getKey();
			BitmapPoolList list = entry.getValue();
			DpsLog.v(BITMAP_POOLING, "BitmapPool.drain((%d, %d), %s)", key.getDimension().width, key.getDimension().height, key.getConfig());
			bytesDrained += list.drain();
		}
		
		if (bytesDrained > 0) {
		    // Collection is requested only when something was actually recycled.
		    System.gc();
		}
		
		_retainedBitmapMap.clear();
		_curMemoryRetained = 0;
		
		DpsLog.v(BITMAP_POOLING, "BitmapPool.drain byteDrained=%d", bytesDrained);
		
		return bytesDrained;
	}

	/**
	 * Get total number of recycled bitmap bytes
	 * @return bytes
	 */
	public synchronized int getRetainedBitmapByteCount() {
		int bytesRetained = 0;
		for (BitmapPoolList list : _retainedBitmapMap.values()) {
			bytesRetained += list.getByteCount();
		}
		
		return bytesRetained;
	}
	
	/**
	 * Workaround to control and investigate garbage collection. Note that when garbage is collected 
	 * the cost is actually suffered by the benefiting thread.
	 */
	public synchronized void releaseResources(boolean dumpWeakReferenceBitmaps) {
		// Collection is forced even when nothing was drained.
		int drained = drain();
		if (drained == 0) {
			System.gc();
		}
		
		int weakReferencedBytes = 0;
		for (Bitmap bitmap : _weakReferencedBitmapSet) {
			weakReferencedBytes += bitmap.getByteCount();
		}
		
		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.ReleaseResource drained=%d, weakReferencedBytes=%d", drained, weakReferencedBytes);
		
		if (dumpWeakReferenceBitmaps) {
			dumpWeakReferencedBitmaps();
		}
	}

	private synchronized RefCountedBitmap createRefCountedBitmap(Bitmap bitmap, BitmapFactory.Options options, boolean isPdf) {
		RefCountedBitmap ref = null;
		if (isPdf) {
			// Without caller options, options with a sample size of 1 are made so that the bitmap
			// counts as recyclable on return.
			ref = new RefCountedPdfBitmap(bitmap, (options == null) ? _bitmapUtils.createOptionsToRecycle(bitmap, 1) : options, this);
		}
		else {
			ref = new RefCountedBitmap(bitmap, (options == null) ? _bitmapUtils.createOptionsToRecycle(bitmap, 1) : options, this);
		}
		
		// Registered even when the caller supplied the bitmap, so the in-use byte count covers it.
		_weakReferencedBitmapSet.add(bitmap);
		
		return ref;
	}
	
	private synchronized boolean removeWeakReferencedBitmap(Bitmap bmp) {
		return _weakReferencedBitmapSet.remove(bmp);
	}
	
	private synchronized RefCountedBitmap createBitmap(Dimension dimension, Bitmap.Config config) {
		RefCountedBitmap ref = null;
		
		if (!dimension.isValid()) {
		    DpsLog.w(BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dimension.width, dimension.height, config);
			return null;
		}
		
		Bitmap bitmap = Bitmap.createBitmap(dimension.width, dimension.height, config);
		
		if (bitmap != null) {
			DpsLog.v(BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return bitmap", dimension.width, dimension.height, config);
			ref = createRefCountedBitmap(bitmap, null, false);
		}
		else {
			DpsLog.e(BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dimension.width, dimension.height, config);			
		}
		
		return ref;
	}
	
	private synchronized void trim() {
		// Retained bytes are cut back toward half of max memory, taking whole lists in order of
		// oldest access.
		if (_curMemoryRetained >= _maxMemoryUsage) {
			DpsLog.v(BITMAP_POOLING, "BitmapPool.trim _curMemoryRetained=%d _maxMemoryUsage=%d)", _curMemoryRetained, _maxMemoryUsage);
			do {
				final BitmapPoolList bitmapList = getBitmapListToBeTrimmed();
				if (bitmapList != null) {
					// Requests only the excess, but a list recycles whole bitmaps, so more than
					// this may be freed.
					final int bytesToBeTrimmed = _curMemoryRetained - _maxMemoryUsage;
					_curMemoryRetained -= bitmapList.trim(bytesToBeTrimmed);
				}
				else {
					break;
				}
			} while (_curMemoryRetained > _maxMemoryUsage);
			
			// Recounted from the lists so the running total cannot drift from what the loop
			// subtracted.
			_curMemoryRetained = getRetainedBitmapByteCount();
		}
	}
	
	private synchronized BitmapPoolList getBitmapListToBeTrimmed() {
		BitmapPoolList res = null;
		
		for (BitmapPoolList list : _retainedBitmapMap.values()) {
			if (res == null && !list.isEmpty()) {
				res = list;
			}
			else if (!list.isEmpty() && list.getLastAccessTime().before(res.getLastAccessTime())) {
				res = list;
			}
		}
		
		return res;
	}
	
	private synchronized int getInUseBitmapByteCount() {
		int bytesInUse = 0;
		
		for (Bitmap bitmap : _weakReferencedBitmapSet) {
			bytesInUse += bitmap.getByteCount();
		}
		
		return bytesInUse;
	}

	/**
	 * Store the current weak referenced bitmap to the sdcard for analysis
	 */
	private synchronized void dumpWeakReferencedBitmaps() {
		int index = 0;
		for (Bitmap bitmap : _weakReferencedBitmapSet) {
			// Filenames are the index in iteration order, which a weak set does not keep stable
			// between calls.
			ARUtils.saveBitmapToSdCard(index++, bitmap);
		}
	}
}
