/*
 * Deletes a shared resource's temp and destination directories and records its download state
 * around the deletion. The resource is marked purge-in-progress and persisted before deletion. It
 * is marked nothing once both directories are gone, or download-initiated if an exception occurs,
 * which is then rethrown. The finally block persists that final state. Bytes deleted from both
 * directories are summed for getBytesPurged.
 */
package au.com.nordario.digital.virgindestinations.operation.purge;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Purgeable;
import au.com.nordario.digital.virgindestinations.model.SharedResource;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

public class SharedResourcePurgeOperation extends AbstractPurgeOperation
{
	@Inject
	FileUtils _fileUtils;

	private long _bytesPurged = 0;

	private final SharedResource _sharedResource;

	public SharedResourcePurgeOperation(SharedResource sharedResource)
	{
		super(true);
		_sharedResource = sharedResource;
	}

	@Override
	Purgeable getPurgeable()
	{
		return _sharedResource;
	}

	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of shared resource %s", _sharedResource.getId());
		checkForInterruption();

		_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.PURGE_IN_PROGRESS);
		_sharedResource.persist();

		try
		{
			// Delete temp directory
			File tempRoot = _sharedResource.getTempRoot();
			if (tempRoot != null && tempRoot.exists())
			{
				// Assigned rather than added, so a missing temp directory leaves the total at zero
				// before the destination size is added.
				_bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
			}
			// If this throws between the two deletions, the destination directory stays on disk
			// and the catch block marks the resource download-initiated.
			checkForInterruption();

			// Delete dest directory
			File destRoot = _sharedResource.getRoot();
			if (destRoot != null && destRoot.exists())
				_bytesPurged += _fileUtils.recursiveDelete(destRoot, null);

			_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.NOTHING);
		}
		catch (Exception e)
		{ // An exception has occurred, revert to a state where the download can be restarted
			// The exception is rethrown after the state is reverted, so completion is not logged.
			_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.DOWNLOAD_INITIATED);
			throw e;
		}
		finally
		{
			// Runs after both success and failure, storing either the nothing state or the
			// download-initiated state.
			_sharedResource.persist();
		}

		DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of shared resource %s", _sharedResource.getId());
	}
	@Override
	public boolean cancel()
	{
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of shared resource %s", _sharedResource.getId());

		boolean result = super.cancel();

		return result;
	}

	@Override
	public String getThreadDescription()
	{
		return _sharedResource.getId();
	}

	@Override
	long getBytesPurged()
	{
		return _bytesPurged;
	}
}
