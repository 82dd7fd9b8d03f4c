/*
 * Pins a collection's browse page by storing its background image and each element's card
 * thumbnail under the collection's root. doWork marks the collection DOWNLOAD_INITIATED, then
 * builds a delivery URL for each image. When the file is already in the Glide disk cache it copies
 * it, and otherwise it queues a DownloadRequest. It then hands over to FileListDownloadOperation,
 * whose startDownloads override starts every queued request. On success the collection is marked
 * BROWSE_PAGE and persisted.
 */
package au.com.nordario.digital.virgindestinations.operation.pinning;

import android.util.SparseArray;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadTask;
import au.com.nordario.digital.virgindestinations.glide.DpsDiskLruCacheWrapper;
import au.com.nordario.digital.virgindestinations.glide.DpsGlideUrl;
import au.com.nordario.digital.virgindestinations.glide.DpsOriginalKey;
import au.com.nordario.digital.virgindestinations.glide.DpsSafeKeyGenerator;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.CardMatrix;
import au.com.nordario.digital.virgindestinations.model.CardTemplate;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.DistilledCardTemplate;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.Layout;
import au.com.nordario.digital.virgindestinations.model.Purgeable;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.LayoutCardTemplate;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import com.bumptech.glide.signature.EmptySignature;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class PinCollectionBrowsePageOperation extends FileListDownloadOperation {

    /**
     * Static, so directory creation is serialized across all instances that write into collection
     * roots at the same time.
     */
    private static final Object DIRECTORY_LOCK_FINAL = new Object();

    @Inject
    PurgeManager _purgeManager;
    @Inject
    DpsSafeKeyGenerator _safeKeyGenerator;

    private final FilteredCollection _collection;
    private final String _collectionId;
    private final DeviceUtils _deviceUtils;

    /**
     * Filled only by doWork before super.doWork() runs and read by startDownloads;
     * prepareDownloads adds nothing to it.
     */
    private final ArrayList<DownloadRequest> _downloadRequests = new ArrayList<DownloadRequest>();

    public PinCollectionBrowsePageOperation(FilteredCollection collection, DownloadTaskProgressListener progressListener,
            DpsDownloadManager downloadManager, BackgroundExecutor backgroundExecutor, ThreadUtils threadUtils, SettingsService settingsService,
            DeviceUtils deviceUtils) throws IOException
    {
        // The collection's temp root and root become the file-list operation's working and
        // destination folders.
        super(true, collection.getTempRoot(), collection.getRoot(), progressListener, downloadManager, threadUtils, backgroundExecutor, settingsService);
        _collection = collection;
        _collectionId = collection.getId();
        _deviceUtils = deviceUtils;
    }

    @Override
    protected Purgeable getPurgeable() {
        return _collection;
    }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Initializing download for browse page: %s", _collectionId);
        for (DownloadRequest request : _downloadRequests) {
            DpsLog.v(DpsLogCategory.PINNING, "PinCollectionBrowsePageOperation: initiate download %s", request.url);
            // Each request passes its own temp root, destination root and cache-derived file name,
            // with true as the last flag.
            prepareAndStartDownload(request.url, request.tempRoot, request.destRoot, request.fileName, null, null, true);
        }
    }

    @Override
    protected boolean shouldDownload(String destFile) {
        // No destination file is skipped by this check; every queued request is fetched.
        return true;
    }

    @Override
    protected void prepareDownloads() throws Exception {
        // do nothing - downloads prepared in doWork()
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Beginning download for browse page: %s", _collectionId);
        // The collection is shielded from purging and marked as started, and that flag is
        // persisted before any image is fetched.
        _purgeManager.registerPurgeBlocker(_collection, _collection, true);
        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
        _collection.persist();

        Layout layout = _collection.getLayout();
        // A background image is only fetched when the layout uses one and the collection has an
        // href for it.
        if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null) {

            String fileUrl = _settingsService.createDeliveryUrl(_collection.getId(), _collection.getBackgroundHref());
            DpsGlideUrl glideUrl = new DpsGlideUrl(_collection, fileUrl, null);

            DpsOriginalKey originalKey = new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature.obtain());
            // The file name comes from the same cache key Glide uses, so the pinned file and the
            // cache entry share a name.
            String newFileName = _safeKeyGenerator.getSafeKey(originalKey);

            boolean existsInGlide = getImageFromGlide(originalKey, newFileName);

            if (!existsInGlide) {
                DownloadRequest request = new DownloadRequest();
                request.url = fileUrl;
                request.tempRoot = _collection.getTempRoot();
                request.destRoot = _collection.getRoot();
                request.fileName = newFileName;
                _downloadRequests.add(request);
            }

        }

        // Maps each card template index to its distilled template for the current orientation, or
        // to null when the template has none.
        SparseArray<DistilledCardTemplate> distilledTemplates = new SparseArray<DistilledCardTemplate>();
        CardMatrix matrix = _collection.getMatrix();

        for (LayoutCardTemplate lct : _collection.getLayout().getCardTemplates()) {
            CardTemplate template = lct.getCardTemplate();
            if (template.hasDistilled(matrix, _deviceUtils.getCurrentOrientation())) {
                distilledTemplates.put(template.getIndex(), template.getDistilled(matrix, _deviceUtils.getCurrentOrientation()));
            } else {
                distilledTemplates.put(template.getIndex(), null);
            }
        }

        final List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
        for (ISignalingPagedChunk chunk : chunks) {
            List<CollectionElement> elements = chunk.getElementsClone();
            for (CollectionElement element : elements) {
                checkForInterruption();
                ContentElement contentElement = element.getContentElement();
                // Only articles hidden from the browse page are skipped; every other element,
                // including non-articles, gets a thumbnail.
                if (contentElement instanceof Article && ((Article) contentElement).hideFromBrowsePage()) {
                    continue;
                }
                // SparseArray.get also returns null for an index that was never put, so elements
                // whose template is absent from the layout fall back to the default href as well.
                DistilledCardTemplate distilledCardTemplate = distilledTemplates.get(element.getCardTemplate().getIndex());
                String fileUrl = null;
                if (distilledCardTemplate != null)
                {
                    int width = distilledCardTemplate.image.width;
                    int height = distilledCardTemplate.image.height;
                    // A distilled template fixes the requested size; for example, a 300 by 200
                    // image asks getHrefForSize(300, 200) for its href.
                    fileUrl = _settingsService.createDeliveryUrl(contentElement.getId(), contentElement.getDynamicThumbnailHref().getHrefForSize(width, height));
                }
                else {
                    fileUrl = _settingsService.createDeliveryUrl(contentElement.getId(),contentElement.getDynamicThumbnailHref().getDefaultHref());
                }
                DpsGlideUrl glideUrl = new DpsGlideUrl(contentElement, fileUrl, null);

                DpsOriginalKey originalKey = new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature.obtain());
                String newFileName = _safeKeyGenerator.getSafeKey(originalKey);

                boolean existsInGlide = getImageFromGlide(originalKey, newFileName);

                if (!existsInGlide) {
                    DownloadRequest request = new DownloadRequest();
                    request.url = fileUrl;
                    request.tempRoot = _collection.getTempRoot();
                    request.destRoot = _collection.getRoot();
                    request.fileName = newFileName;
                    _downloadRequests.add(request);
                }
            }
        }
        // All requests are queued by now; the base class runs the downloads from here.
        super.doWork();
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Cancelling download for browse page: %s", _collectionId);

        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Pausing download for browse page: %s", _collectionId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Resuming download for browse page: %s", _collectionId);
        return super.resume();
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

    @Override
    protected void onOperationSuccess() {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Successful download for browse page: %s", _collectionId);
        // A persist failure is only logged, so the operation still counts as successful with the
        // flag set in memory.
        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.BROWSE_PAGE);
        try {
            _collection.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PINNING, e, "Failed to persist Collection changes");
        }
    }

    @Override
    protected void onOperationFailure() {
        DpsLog.w(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Failed download for browse page: %s", _collectionId);
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // Returns no progress object for any pending downloads.
        return null;
    }

    /**
     * Returns true only when the image was found in the Glide disk cache and copied to the
     * collection root under newFileName. Otherwise it returns false and the caller queues a
     * download.
     */
    private boolean getImageFromGlide(DpsOriginalKey originalKey, String newFileName) {
        boolean success = false;
        try {
            File cachedResource = null;
            // With no disk cache wrapper available, the image is always downloaded.
            if (DpsDiskLruCacheWrapper.get() != null) {
                cachedResource = DpsDiskLruCacheWrapper.get().get(originalKey);
            }
            if (cachedResource != null) {
                File destFile = new File(_collection.getRoot(), newFileName);
                synchronized (DIRECTORY_LOCK_FINAL) {
                    // Only directory creation is locked; the copy itself runs outside the lock.
                    destFile.getParentFile().mkdirs();
                }
                Files.copy(cachedResource, destFile);
                success = true;
                DpsLog.v(DpsLogCategory.PINNING, "PinCollectionBrowsePageOperation: retrieved from Glide %s", originalKey);
            }
        }
        catch(Exception e) {
            // do nothing
        }
        return success;
    }

    /**
     * Holds one pending file download; doWork always fills the roots with the collection's temp
     * root and root.
     */
    private class DownloadRequest {
        public String url;
        public File tempRoot;
        public File destRoot;
        public String fileName;
    }
}
