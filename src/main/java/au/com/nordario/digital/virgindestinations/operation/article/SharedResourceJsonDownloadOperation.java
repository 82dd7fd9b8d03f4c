/*
 * Downloads the single manifest.json of a shared resource into its root directory, using the
 * file-list download machinery of FileListDownloadOperation with one file. doWork first collects
 * entitlement headers and the delivery URL, and startDownloads then queues the one download with
 * those values. On success the JSON part is flagged downloaded on the shared resource and
 * persisted; on failure the event is only logged. Progress reporting is switched off:
 * getOperationProgress returns null and updateProgress ignores its input.
 */
package au.com.nordario.digital.virgindestinations.operation.article;


import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadTask;
import au.com.nordario.digital.virgindestinations.entitlement.Entitlement;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.Purgeable;
import au.com.nordario.digital.virgindestinations.model.SharedResource;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation;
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

public class SharedResourceJsonDownloadOperation extends FileListDownloadOperation
{
    private final Collection _collection;
    private final Article _article;
    private final SharedResource _sharedResource;
    /**
     * The id is cached at construction and used in every log message.
     */
    private final String _sharedResourceId;

    /**
     * Set by the Dagger adapter after construction, so it is still null in the constructor and is
     * first read in doWork.
     */
    @Inject
    EntitlementService _entitlementService;

    /**
     * Both stay null until doWork runs.
     */
    private List<NameValuePair> _headers = null;
    private String _sharedResourceJsonUrl = null;

    /**
     * @param collection      The collection that the article was downloaded from.
     * @param article         The article that owns the shared resource.
     * @param sharedResource  The shared resource to be downloaded
     */
    public SharedResourceJsonDownloadOperation(final Collection collection,
                                               final Article article,
                                               final SharedResource sharedResource,
                                               DpsDownloadManager downloadManager,
                                               ThreadUtils threadUtils,
                                               BackgroundExecutor executor,
                                               SettingsService settingsService) throws IOException
    {
        // The temp and final directories both come from the shared resource; startDownloads passes
        // the same pair again.
        super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), null, downloadManager, threadUtils, executor, settingsService);
        // This operation can be neither cancelled nor paused.
        _isCancelable = false;
        _isPausable = false;
        _collection = collection;
        _article = article;
        _sharedResource = sharedResource;
        _sharedResourceId = _sharedResource.getId();
    }

    @Override
    protected Purgeable getPurgeable()
    {
        return _sharedResource;
    }

    @Override
    public void doWork() throws Throwable
    {
        // Retrieve headers for the request and record the json URL
        // Entitlement headers are sent only for PROTECTED articles. Otherwise, or when no matching
        // entitlement exists, the request goes out with an empty header list.
        _headers = _entitlementService.getContentHeaders(_collection, _article);
        // The manifest href is turned into a full delivery URL by the settings service.
        _sharedResourceJsonUrl = _settingsService.createDeliveryUrl(_sharedResource.getManifestJsonHref());

        // Called only after both fields are set, because startDownloads reads them.
        super.doWork();
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
    {
        // No progress object is built for this one-file step.
        return null;
    }

    @Override
    protected void updateProgress(OperationProgress progress) { }

    @Override
    protected boolean shouldDownload(String href)
    {
        // Every href is accepted; the only file queued is manifest.json.
        return true;
    }

    /**
     * Nothing needs preparing, because the single target is already known from doWork.
     */
    @Override
    protected void prepareDownloads() throws Exception { }

    @Override
    protected void startDownloads() throws Exception
    {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning json download for shared resource: %s", _sharedResourceId);
        // Saved as manifest.json under the shared resource root, the exact path that
        // SharedResourceJsonParseOperation reads.
        prepareAndStartDownload(_sharedResourceJsonUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(), "manifest.json", null, _headers, true);
    }

    @Override
    protected void onOperationSuccess() {
        // The inherited _key is passed along with the JSON flag;
        // SharedResourceDownloadOperationList checks this flag to skip the download step.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON);
        try
        {
            // A SQLException is logged and not rethrown, so the in-memory flag stays set even when
            // the database write fails.
            _sharedResource.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to persist json download flag for shared resource: %s", _sharedResourceId);
        }
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful json download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected void onOperationFailure()
    {
        // No download flag is set on failure.
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed json download for shared resource: %s", _sharedResourceId);
    }

}
