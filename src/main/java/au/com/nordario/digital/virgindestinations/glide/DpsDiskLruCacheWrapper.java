/*
 * Keeps one process-wide DiskLruCacheWrapper, so the cache handed to Glide through get(directory,
 * maxSize) is the same one that get() later returns to other code.
 */
package au.com.nordario.digital.virgindestinations.glide;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

import java.io.File;

/**
 * Glide's disk LRU cache, kept in a static so code outside Glide (pinning, notifications) can look
 * up files Glide has cached.
 */
public class DpsDiskLruCacheWrapper extends DiskLruCacheWrapper {
    private static DpsDiskLruCacheWrapper _wrapper = null;

    protected DpsDiskLruCacheWrapper(File directory, int maxSize) {
        super(directory, maxSize);
    }

    /**
     * @return the cache Glide built, or null before Glide's disk cache was first created
     */
    public static synchronized DiskCache get() {
        return _wrapper;
    }

    /**
     * Returns the one cache, creating it over the given directory and size on first call.
     */
    public static synchronized DiskCache get(File directory, int maxSize) {
        // The first call's directory and size win, and the arguments of later calls are ignored.
        if (_wrapper == null) {
            _wrapper = new DpsDiskLruCacheWrapper(directory, maxSize);
        }
        return _wrapper;
    }
}
