/*
 * Base for operations that download an article's files from the delivery URL of the article's
 * manifest. The constructors capture the manifest's resource map, which then drives three things:
 * which sources are downloaded, which MD5 each file is checked against, and how many bytes count
 * toward progress. Subclasses queue files through the prepareAndStartDownload overloads. Each
 * overload narrows its input to a source path and hash, then reaches the inherited four-argument
 * form with the manifest URL.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.articlemodel.Asset;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadTask;
import au.com.nordario.digital.virgindestinations.logging.LoggingService;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Purgeable;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleManifestDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.Resource;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadProgress;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public abstract class AbstractArticleDownloadOperation extends FileListDownloadOperation {

    protected final Article _article;
    /**
     * Resource map keyed by source path, taken from the manifest. It is null when the article has
     * no manifest, which switches off both filtering and MD5 lookup.
     */
    private final Map<String, Resource> _validResources;

    private final String _manifestDownloadUrl;

    @Inject
    LoggingService _loggingService;

    /**
     * Temp root and final root both come from the article. The inherited _settingsService must
     * already be usable here, because it turns the manifest href into the base URL for every later
     * download.
     */
    public AbstractArticleDownloadOperation(Article article, DownloadTaskProgressListener listener, DpsDownloadManager downloadManager,
                                            ThreadUtils threadUtils,
                                            BackgroundExecutor executor,
                                            SettingsService settingsService,
                                            boolean isStateChanging)
            throws IOException {
        super(isStateChanging, article.getTempRoot(), article.getRoot(), listener, downloadManager, threadUtils, executor,
                settingsService);
        _article = article;

        ArticleManifestDescriptor manifest = _article.getManifest();
        _validResources = manifest == null ? null : manifest.resources;
        _manifestDownloadUrl = _settingsService.createDeliveryUrl(_article.getManifestHref());
    }

    /**
     * Same setup as the other constructor, but with the state-changing flag fixed to true.
     */
    public AbstractArticleDownloadOperation(Article article, DownloadTaskProgressListener listener, DpsDownloadManager downloadManager,
                                            ThreadUtils threadUtils,
                                            BackgroundExecutor executor,
                                            SettingsService settingsService)
            throws IOException {
        // Always state changing
        super(true, article.getTempRoot(), article.getRoot(), listener, downloadManager, threadUtils, executor,
                settingsService);
        _article = article;

        ArticleManifestDescriptor manifest = _article.getManifest();
        _validResources = manifest == null ? null : manifest.resources;
        _manifestDownloadUrl = _settingsService.createDeliveryUrl(_article.getManifestHref());
    }

    @Override
    protected Purgeable getPurgeable() {
        return _article;
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // Legacy folio downloads report no total, so null is returned. Otherwise the total is the
        // sum of manifest lengths of the still-pending tasks. For example, two pending tasks
        // mapped to resources of length 1000 and 2500 give a FileListDownloadProgress of 3500.
        if (_article.isLegacyFolioFormat()) {
            // No totals on this download mode
            return null;
        } else {
            // Sum the manifest lengths of all pending downloads
            int totalSize = 0;

            HashMap<String, Resource> resources = _article.getManifest().resources;
            for (DpsDownloadTask dpsDownloadTask: pendingDownloads.values()) {
                // A task with no recorded source is skipped silently. A source missing from the
                // manifest is logged and adds nothing, so the total can fall short of the real
                // bytes.
                String file = _taskToSourceMap.get(dpsDownloadTask);
                if (file != null) {
                    Resource resource = resources.get(file);
                    if (resource != null) {
                        totalSize += resource.length;
                    } else {
                        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD,
                                "Failed to find a matching resource in the manifest resource list. " +
                                        "This resource will not contribute to maximum download progress. %s", file );
                    }
                }
            }

            return new FileListDownloadProgress(totalSize);
        }

    }

    @Override
    protected void prepareDownloads() throws Exception {
    }

    /**
     * Resource overload: uses the resource's href and the manifest MD5 stored on it. A null
     * resource returns null without starting anything.
     */
    protected final DpsDownloadTask prepareAndStartDownload(Resource resource, boolean startImmediately) throws IOException {
        return resource == null ? null : prepareAndStartDownload(resource.href, resource.md5, startImmediately);
    }

    protected final void prepareAndStartDownload(final List<Asset> assets, boolean startImmediately) throws IOException {
        if (assets != null) {
            for(Asset asset : assets) {
                prepareAndStartDownload(asset, startImmediately);
            }
        }
    }

    /**
     * Asset overload: looks up the MD5 for the asset's source in the manifest and discards the
     * returned task. A null asset, or a null list in the list overload, is a no-op.
     */
    protected final void prepareAndStartDownload(final Asset asset, boolean startImmediately) throws IOException {
        if (asset != null) {
            prepareAndStartDownload(asset.source, getMD5(asset.source), startImmediately);
        }
    }

    /**
     * All overloads end here. A null source returns null; otherwise the source is resolved against
     * the manifest URL captured at construction.
     */
    protected final DpsDownloadTask prepareAndStartDownload(String source, String md5, boolean startImmediately) throws IOException {
        return source == null ? null : prepareAndStartDownload(_manifestDownloadUrl, source, md5, startImmediately);
    }

    @Override
    protected boolean shouldDownload(String source) {
        // With no manifest every source is allowed. With a manifest, only sources listed as keys
        // in its resource map are downloaded.
        return _validResources == null || _validResources.containsKey(source);
    }

    /**
     * Returns null when there is no manifest or the file is not listed, so the download then has
     * no hash to check against.
     */
    protected String getMD5(String file) {
        String md5 = null;
        if (_validResources != null) {
            Resource resource = _validResources.get(file);
            if (resource != null) {
                md5 = resource.md5;
            }
        }
        return md5;
    }

    @Override
    public String getThreadDescription() {
        // Labels the worker thread with the article id.
        return _article.getId();
    }
}
