/*
 * Glide cache key made of a string id and a signature key; equality, hash and digest each combine
 * both parts.
 */
package au.com.nordario.digital.virgindestinations.glide;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class DpsOriginalKey implements Key {
    private final String id;
    private final Key signature;

    public DpsOriginalKey(String id, Key signature) {
        this.id = id;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Requires exactly the same class, so an instance of a subclass is never equal.
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        DpsOriginalKey that = (DpsOriginalKey) o;

        if (!id.equals(that.id))
            return false;

        return signature.equals(that.signature);
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        // Combines the two hashes with a multiplier of 31: an id hash of 3 and a signature hash of
        // 5 give 3 × 31 + 5 = 98.
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
        // The id's UTF-8 bytes go into the digest before the signature's, and reversing that order
        // would change every derived key.
        messageDigest.update(id.getBytes("UTF-8"));
        signature.updateDiskCacheKey(messageDigest);
    }
}
