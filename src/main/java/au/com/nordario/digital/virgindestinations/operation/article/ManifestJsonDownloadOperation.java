/*
 * Fetches an article's manifest.json by reusing the manifest.xml download flow with a different
 * file name and URL. The parent's doWork loads entitlement headers, and its startDownloads then
 * deletes any old copy and downloads getFileName() from getDownloadUrl() into the article root. On
 * success this class only logs: it sets no download flag and persists nothing.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.io.IOException;

/**
 * Downloads an article's manifest.json, which lists its shared resources, into the article root.
 * The file sits beside manifest.xml, so its URL is resolved against the articleFolio href. No
 * download flag is kept for it: ArticleSharedResourcesDownloadOperationList decides from
 * SHARED_RESOURCE_OBJECTS.
 */
public class ManifestJsonDownloadOperation extends ManifestXmlDownloadOperation
{
    public ManifestJsonDownloadOperation(Article article, Collection collection, DpsDownloadManager downloadManager,
                                         ThreadUtils threadUtils, BackgroundExecutor executor, SettingsService settingsService) throws IOException
    {
        super(article, collection, downloadManager, threadUtils, executor, settingsService);
    }

    @Override
    protected String getFileName()
    {
        return "manifest.json";
    }

    /**
     * Starts from the parent's resolved manifest.xml URL and passes it to createDeliveryUrl
     * together with "manifest.json", so the JSON location is derived from the XML one.
     */
    @Override
    protected String getDownloadUrl() throws IOException
    {
        return _settingsService.createDeliveryUrl(super.getDownloadUrl(), getFileName());
    }

    /**
     * Replaces the parent's success handler entirely, so the MANIFEST_XML flag is not set and the
     * article is not persisted by this download.
     */
    @Override
    protected void onOperationSuccess()
    {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful manifest json download for article:%s", _article.getId());
    }
}
