/*
 * Downloads one file for an article through the AbstractArticleDownloadOperation flow; subclasses
 * may change the file name, the URL and the success handling. doWork first loads the entitlement
 * content headers into _headers and then hands over to the parent's work. startDownloads removes
 * the old copy and starts a single download into the temp root, bound for the article root. On
 * success the MANIFEST_XML part is flagged and the article persisted. Failure is logged and
 * reported as an ArticleDownloadError event.
 */
package au.com.nordario.digital.virgindestinations.operation.article;


import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadTask;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.logging.LoggingService;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;


import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.apache.http.NameValuePair;

/**
 * Downloads an article's manifest.xml from its articleFolio href into the article root. Protected
 * articles send the entitlement that grants access, as SharedResourceJsonDownloadOperation does.
 * It reports no progress.
 */
public class ManifestXmlDownloadOperation extends AbstractArticleDownloadOperation
{
    protected final Collection _collection;

    @Inject
    EntitlementService _entitlementService;

    /**
     * Set only in doWork, so it is null until then; startDownloads relies on doWork having run
     * first.
     */
    private List<NameValuePair> _headers = null;

    /**
     * @param article     The article whose manifest is downloaded.
     * @param collection  The collection the article was opened from, used for entitlement headers.
     */
    public ManifestXmlDownloadOperation(Article article, Collection collection, DpsDownloadManager downloadManager,
                                        ThreadUtils threadUtils, BackgroundExecutor executor, SettingsService settingsService) throws IOException
    {
        // The collection is not passed up; it is kept here for the entitlement lookup in doWork.
        super(article, null, downloadManager, threadUtils, executor, settingsService);
        _collection = collection;
    }

    /**
     * @return the name of the file under the article root
     */
    protected String getFileName()
    {
        return "manifest.xml";
    }

    /**
     * @return the absolute URL of the file to download
     */
    protected String getDownloadUrl() throws IOException
    {
        // Subclasses build on this value, as the JSON download does when it resolves its own file
        // name against it.
        return _settingsService.createDeliveryUrl(_article.getManifestHref());
    }

    @Override
    public void doWork() throws Throwable
    {
        // Loaded before super.doWork() so that the headers exist when startDownloads builds the
        // request.
        _headers = _entitlementService.getContentHeaders(_collection, _article);
        super.doWork();
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
    {
        // The manifest is not known yet, so there is no total to report.
        return null;
    }

    @Override
    protected void updateProgress(OperationProgress progress) { }

    @Override
    protected void startDownloads() throws Exception
    {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning %s download for article:%s", getFileName(), _article.getId());
        // This step only runs for a missing or outdated manifest. The download manager keeps any
        // file already at the destination, so an outdated one is removed first.
        new File(_article.getRoot(), getFileName()).delete();
        // Downloads into the article's temp root with the article root as destination, under the
        // same file name that was just deleted.
        prepareAndStartDownload(getDownloadUrl(), _article.getTempRoot(), _article.getRoot(), getFileName(), null, _headers, true);
    }

    @Override
    protected void onOperationSuccess()
    {
        // Only the manifest.xml part is flagged here; a subclass that overrides this method, such
        // as the JSON download, skips both the flag and the persist.
        _article.setDownloaded(_key, this, Article.DownloadPart.MANIFEST_XML);
        try
        {
            // A failed persist is logged and reported, but the operation still counts as a
            // success, so the flag may be set in memory without being stored.
            _article.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "Failed to persist manifest download flag");
            _loggingService.createLogBuilder().setEntityId(_article.getId())
                    .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                    .setMessage("Failed to persist manifest download flag").send();
        }
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Successful manifest download for article:%s", _article.getId());
    }

    @Override
    protected void onOperationFailure()
    {
        // Built from getFileName(), so a subclass that keeps this handler reports its own file
        // name under the same ArticleDownloadError event.
        String errorMessage = "Failed " + getFileName() + " download for article: " + _article.getId();
        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
        _loggingService.createLogBuilder().setEntityId(_article.getId())
                .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                .setMessage(errorMessage).send();
    }
}
