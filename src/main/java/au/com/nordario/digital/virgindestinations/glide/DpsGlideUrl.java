/*
 * GlideUrl that also carries its content element and an optional original URL, so the fetcher can
 * look for a local file under either URL's key.
 */
package au.com.nordario.digital.virgindestinations.glide;

import au.com.nordario.digital.virgindestinations.model.ContentElement;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;

public class DpsGlideUrl extends GlideUrl {
    private final ContentElement _contentElement;
    private final String _originalUrl;

    public DpsGlideUrl(ContentElement contentElement, String url, String originalUrl) {
        super(url, Headers.DEFAULT);
        this._contentElement = contentElement;
        this._originalUrl = originalUrl;
    }

    public ContentElement getContentElement() {
        return this._contentElement;
    }

    /**
     * Returns null when no original URL was given; otherwise it builds a throwaway GlideUrl on
     * each call and returns that URL's cache key.
     */
    public String getOriginalCacheKey() {
        String cacheKey = null;
        if (_originalUrl != null) {
            GlideUrl origGlideUrl = new GlideUrl(_originalUrl, Headers.DEFAULT);
            cacheKey = origGlideUrl.getCacheKey();
        }
        return cacheKey;
    }
}
