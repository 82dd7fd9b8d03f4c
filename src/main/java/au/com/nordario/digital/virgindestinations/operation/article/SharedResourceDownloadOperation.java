/*
 * Downloads every file listed in a shared resource's JSON manifest through the
 * FileListDownloadOperation machinery, passing the shared resource's temp root and root. On
 * success it marks JSON_RESOURCES as downloaded and persists the shared resource. startDownloads
 * takes the manifest resources from a priority queue, builds each delivery URL, records each
 * resource under its relative source path in _validResources, and starts one download per
 * resource. getOperationProgress then finds each pending task's source in _taskToSourceMap and
 * sums the lengths of the matching resources, so _validResources must be filled before progress is
 * computed. The operation cannot be cancelled or paused, and it accepts every source.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadTask;
import au.com.nordario.digital.virgindestinations.model.Purgeable;
import au.com.nordario.digital.virgindestinations.model.SharedResource;
import au.com.nordario.digital.virgindestinations.model.vo.Resource;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadProgress;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.apache.http.NameValuePair;

public class SharedResourceDownloadOperation extends FileListDownloadOperation {
	
	private final SharedResource _sharedResource;
	private final String _sharedResourceId;
    /**
     * Maps each relative source path to its manifest resource. startDownloads fills it and
     * getOperationProgress reads it.
     */
    private final Map<String, Resource> _validResources = new HashMap<String, Resource>();

	public SharedResourceDownloadOperation(SharedResource sharedResource, FileListDownloadOperation.DownloadTaskProgressListener progressListener, DpsDownloadManager downloadManager, BackgroundExecutor executor, ThreadUtils threadUtils, SettingsService settingsService) throws IOException {
		super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), progressListener, downloadManager, threadUtils, executor, settingsService);
		
        _isCancelable = false;
        _isPausable = false;
        
        _sharedResource = sharedResource;
        _sharedResourceId = sharedResource.getId();
	}

	@Override
	protected Purgeable getPurgeable() {
		return _sharedResource;
	}

	@Override
    protected void prepareDownloads()
            throws Exception
    {
    }

	@Override
    protected void startDownloads()
    	throws IOException
    {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Initializing download for shared resource: %s", _sharedResourceId);
        String sharedResourceRoot = _sharedResource.getManifestJsonHref();
        Collection<Resource> resources = _sharedResource.getManifestJson().resources.values();
        if (resources != null) {
        	// The same empty header list is passed for every download, so no extra headers are
        	// added.
        	List<NameValuePair> headers = new ArrayList<NameValuePair>();
            // The PriorityQueue orders resources by Resource's natural ordering. Polling returns
            // them in that order, so downloads start by priority; iterating the queue would not.
            PriorityQueue<Resource> prioritizedResources = new PriorityQueue<Resource>(resources);
            for (Resource resource = prioritizedResources.poll(); resource != null; resource = prioritizedResources.poll()) {
                String sharedResourceUrl = _settingsService.createDeliveryUrl(resource.href);
                // Strips the manifest href prefix but keeps its trailing slash. Example: root href
                // sr/abc/ has length 7, so substring(6) of sr/abc/images/x.png gives
                // /images/x.png.
                String source = resource.href.substring(sharedResourceRoot.length() - 1);
                _validResources.put(source, resource);
                prepareAndStartDownload(
                		sharedResourceUrl, _sharedResource.getTempRoot(),
                		_sharedResource.getRoot(), source, resource.md5, headers, true);
            }
        }
    }

    @Override
    protected boolean shouldDownload(String source) {
        // Every listed file is downloaded; no source is skipped.
        return true;
    }
    
    @Override
    public void doWork()
    	throws Throwable
    {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning download for shared resource: %s", _sharedResourceId);
        super.doWork();
    }

    @Override
    public boolean cancel() {
        // The request is logged before delegating, whatever super returns.
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Cancelling download for shared resource: %s", _sharedResourceId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Pausing download for shared resource: %s", _sharedResourceId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Resuming download for shared resource: %s", _sharedResourceId);
        return super.resume();
    }

	@Override
	protected void onOperationSuccess() {
    	// The flag is set first. If persist fails, the failure is logged and swallowed, so the
    	// operation still reports success even though the stored flag may stay unset.
    	_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON_RESOURCES);
        try {
            _sharedResource.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to persist resources download flag for shared resource: %s", _sharedResourceId);
        }

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful download for shared resource: %s", _sharedResourceId);
	}

	@Override
	protected void onOperationFailure() {
        // The downloaded flag is not set here, so JSON_RESOURCES still counts as not downloaded.
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed download for shared resource: %s", _sharedResourceId);
	}

	/**
	 * Maximum progress is the total manifest length of the resources for all pending tasks.
	 * Example: tasks for resources of 1000 and 2500 bytes give FileListDownloadProgress(3500). A
	 * task with no entry in _taskToSourceMap is skipped silently. A source with no matching
	 * resource is logged and adds nothing.
	 */
	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
		int maxProgress = 0;
		for (DpsDownloadTask task : pendingDownloads.values()) {
			String source = _taskToSourceMap.get(task);
			if (source != null) {
				Resource resource = _validResources.get(source);
				if (resource != null) {
					maxProgress += resource.length;
				} else {
					DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", source);
				}
			}
		}
		return new FileListDownloadProgress(maxProgress);
	}

	@Override
	public String getThreadDescription() {
		// The shared resource id serves as this operation's thread description.
		return _sharedResourceId;
	}

}
