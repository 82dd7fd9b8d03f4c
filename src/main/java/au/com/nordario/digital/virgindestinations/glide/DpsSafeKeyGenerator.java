/*
 * Works out the disk cache file name for a DpsOriginalKey by feeding the key into SHA-256 and
 * hex-encoding the result. Results are memoized in a bounded LRU map, so repeated lookups skip the
 * hashing.
 */
package au.com.nordario.digital.virgindestinations.glide;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import com.bumptech.glide.util.LruCache;
import com.bumptech.glide.util.Util;

import java.security.MessageDigest;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns a DpsOriginalKey into the file-safe name Glide's disk cache uses for it (the hex SHA-256
 * of the key's digest input), so local copies and Glide's cache agree on file names.
 */
@Singleton
public class DpsSafeKeyGenerator {
    /**
     * This holds up to 1000 entries and relies on the equals and hashCode of DpsOriginalKey.
     */
    private final LruCache<DpsOriginalKey, String> _safeKeys = new LruCache<DpsOriginalKey, String>(1000);

    @Inject
    public DpsSafeKeyGenerator() {
    }

    public String getSafeKey(DpsOriginalKey key) {
        String safeKey;
        // The lock covers only map access, so hashing runs outside it. Two threads may hash the
        // same key at once, and both store the same value.
        synchronized (_safeKeys) {
            safeKey = _safeKeys.get(key);
        }
        if (safeKey == null) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                key.updateDiskCacheKey(messageDigest);
                safeKey = Util.sha256BytesToHex(messageDigest.digest());
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.PINNING, e, "DpsSafeKeyGenerator: failed to hash key");
                // Callers get null when hashing fails, and nothing is cached, so the next call
                // retries.
                return null;
            }
            synchronized (_safeKeys) {
                _safeKeys.put(key, safeKey);
            }
        }
        return safeKey;
    }
}
