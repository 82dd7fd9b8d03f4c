/*
 * Glide data fetcher that serves an image from a collection's local folder when a file named by
 * the hashed cache key exists there, and otherwise downloads it. loadData tries the key for the
 * current URL first, then the key for the original URL, and opens a file stream on the first
 * match. Content elements that are not collections go straight to the network fetcher. cleanup
 * releases whichever source loadData opened, so it has to follow each loadData.
 */
package au.com.nordario.digital.virgindestinations.glide;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

public class DpsContentElementFetcher implements DataFetcher<InputStream> {

    @Inject
    DpsSafeKeyGenerator _safeKeyGenerator;

    private final DpsGlideUrl _url;
    private DpsOkHttpFetcher _okHttpFetcher = null;
    private InputStream _fileStream = null;

    public DpsContentElementFetcher(DpsGlideUrl url) {
        this._url = url;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {

        File result = null;
        // Hashes the URL's cache key with an empty signature to get the file name looked up under
        // the collection root.
        DpsOriginalKey cacheKey = new DpsOriginalKey(_url.getCacheKey(), EmptySignature.obtain());
        String safeKey = _safeKeyGenerator.getSafeKey(cacheKey);
        ContentElement contentElement = _url.getContentElement();
        if(contentElement instanceof Collection) {
            result = loadFromLocalStorage(contentElement, safeKey);
            // Fallback when the current URL has no local file: retry with the name derived from
            // the original URL, if one was given.
            if (result == null && _url.getOriginalCacheKey() != null) {
                DpsOriginalKey origCacheKey = new DpsOriginalKey(_url.getOriginalCacheKey(), EmptySignature.obtain());
                String origSafeKey = _safeKeyGenerator.getSafeKey(origCacheKey);
                result = loadFromLocalStorage(contentElement, origSafeKey);
            }
            if (result != null) {
                DpsLog.v(DpsLogCategory.PINNING, "DpsContentElementFetcher: contentElement is loaded from disk");
                // Kept in a field so cleanup can close it after Glide has read the data.
                _fileStream = new FileInputStream(result);
                return _fileStream;
            }
        } else {
            DpsLog.e(DpsLogCategory.PINNING,"DpsContentElementFetcher invalid contentElement type");
        }
        // Kept in a field so cleanup can release it; it stays null when the file came from disk,
        // and cleanup then closes the file stream instead.
        _okHttpFetcher = new DpsOkHttpFetcher(_url);
        // Also reached when a collection has no local file under either name.
        return _okHttpFetcher.loadData(priority);
    }

    @Override
    public void cleanup() {
        if (_okHttpFetcher != null) {
            _okHttpFetcher.cleanup();
        }
        if (_fileStream != null) {
            try {
                _fileStream.close();
            } catch (IOException e) {
                // Ignored; the stream is no longer needed.
            }
            _fileStream = null;
        }
    }

    @Override
    public String getId() {
        // The id is always the current URL's cache key, even when the file was found under the
        // original URL's name.
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {

    }

    private File loadFromLocalStorage(ContentElement contentElement, String fileName) {
        // Looks for fileName directly under the collection's root folder; a missing file yields
        // null, so the caller moves on to the next name or the network.
        File result = new File(((FilteredCollection)contentElement).getRoot(), fileName);
        if (!result.exists()) {
            result = null;
        }
        return result;
    }
}
