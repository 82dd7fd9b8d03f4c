/*
 * Deletes a filtered collection's temp and destination directories and tracks its download state
 * around the deletion. The state is set to purge-in-progress and persisted first; on success it
 * becomes nothing, while an exception sets it to download-initiated and is rethrown. The finally
 * block persists whichever state was set last. The deleted byte count is kept for getBytesPurged.
 * Unlike the article purge, no tiles are removed and no parsed flag is cleared.
 */
package au.com.nordario.digital.virgindestinations.operation.purge;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.Purgeable;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

public class CollectionPurgeOperation extends AbstractPurgeOperation
{
	@Inject
	FileUtils _fileUtils;

	private long _bytesPurged = 0;

	private final FilteredCollection _collection;

	public CollectionPurgeOperation(FilteredCollection collection)
	{
		super(true);
		_collection = collection;
	}

	@Override
	Purgeable getPurgeable()
	{
		return _collection;
	}

	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of collection %s", _collection.getId());
		checkForInterruption();

		// This setDownloaded takes only the key, without the operation as a second argument.
		_collection.setDownloaded(_key, FilteredCollection.DownloadPart.PURGE_IN_PROGRESS);
		_collection.persist();

		try
		{
			// Delete temp directory
			File tempRoot = _collection.getTempRoot();
			if (tempRoot != null && tempRoot.exists())
			{
				// Example: if the temp delete returns 300 and the destination delete returns 700,
				// the total becomes 300 and then 1000.
				_bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
			}
			checkForInterruption();

			// Delete dest directory
			File destRoot = _collection.getRoot();
			if (destRoot != null && destRoot.exists())
				_bytesPurged += _fileUtils.recursiveDelete(destRoot, null);

			_collection.setDownloaded(_key, FilteredCollection.DownloadPart.NOTHING);
		}
		catch (Exception e)
		{ // An exception has occured, revert to a state where the download can be restarted
			// Failure leaves the collection restartable as a download. The exception is
			// rethrown after that.
			_collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
			throw e;
		}
		finally
		{
			// Runs on both the success and failure paths, so the state last set by setDownloaded
			// is what gets stored.
			_collection.persist();
		}

		DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of collection %s", _collection.getId());
	}
	@Override
	public boolean cancel()
	{
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of collection %s", _collection.getId());

		boolean result = super.cancel();

		return result;
	}

	@Override
	public String getThreadDescription()
	{
		return _collection.getId();
	}

	@Override
	long getBytesPurged()
	{
		return _bytesPurged;
	}
}
