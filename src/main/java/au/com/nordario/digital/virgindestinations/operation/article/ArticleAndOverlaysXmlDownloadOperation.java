/*
 * Downloads an article's index XML and, when the manifest names one, its overlays XML, then
 * records that part as downloaded and persists the article. startDownloads checks the manifest
 * before it queues any file, so an invalid or HTML-type manifest throws IllegalStateException
 * without starting a download. The success hook marks the ARTICLE_AND_OVERLAYS_XML part and saves
 * the article, while the failure hook only logs and reports to the logging service. The log lines
 * and the thread description both identify the work by article id.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadTask;
import au.com.nordario.digital.virgindestinations.logging.LoggingService;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleManifestDescriptor;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Operation that downloads an Article and its Overlays xml.
 */
public class ArticleAndOverlaysXmlDownloadOperation extends AbstractArticleDownloadOperation {
    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        return null;
    }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning article and overlays xml download for article:%s",
                _article.getId());
        ArticleManifestDescriptor manifest = _article.getManifest();

        // The three checks run in order, so a missing manifest is reported before a missing index
        // href. An HTML-type index is refused because it has no article or overlay XML to fetch.
        if (manifest == null) {
            throw new IllegalStateException("Manifest was null for article " + _article.getId());
        }

        if (manifest.indexHRef == null) {
            throw new IllegalStateException("Article href was null in the manifest. " + _article.getId());
        }

        if (manifest.isHtmlIndexType()) {
            throw new IllegalStateException("This is an html article. Don't download article or overlay xmls. " + _article.getId());
        }

        // Each file is queued with the MD5 that getMD5 returns for its href. The overlays file is
        // optional and is skipped when its href is null.
        String articleXMLMD5 = getMD5(manifest.indexHRef);
        prepareAndStartDownload(manifest.indexHRef, articleXMLMD5, true);

        if (manifest.overlaysHRef != null) {
            String overlayXMLMD5 = getMD5(manifest.overlaysHRef);
            prepareAndStartDownload(manifest.overlaysHRef, overlayXMLMD5, true);
        }
    }

    @Override
    protected void onOperationSuccess() {
        _article.setDownloaded(_key, this, Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML);
        // A persistence failure is logged and reported as ArticleDownloadError but not rethrown,
        // so the in-memory downloaded mark stays set and the success log below still runs.
        try {
            _article.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "Failed to persist article and overlays xml");
            _loggingService.createLogBuilder().setEntityId(_article.getId())
                    .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                    .setMessage("Failed to persist article and overlays xml").send();
        }
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Successful article and overlays xml download for article:%s",
                _article.getId());
    }

    @Override
    protected void onOperationFailure() {
        String errorMessage = "Failed article and overlays xml download for article: " + _article.getId();
        DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
        _loggingService.createLogBuilder().setEntityId(_article.getId())
                .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                .setMessage(errorMessage).send();
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }

    protected ArticleAndOverlaysXmlDownloadOperation() throws java.io.IOException {
        super(null, null, null, null, null, null);
    }
}
