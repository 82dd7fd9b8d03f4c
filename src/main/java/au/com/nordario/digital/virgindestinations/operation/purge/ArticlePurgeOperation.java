/*
 * Deletes an article's downloaded files and keeps its stored download state in step with the
 * deletion. doWork marks the article as purge-in-progress and unparsed, then removes its tiles,
 * its temp directory and its destination directory, and finally marks it as holding nothing. If
 * any step throws, the article is instead marked download-initiated and the exception is rethrown.
 * The article is persisted once before deletion starts and again in the finally block, so both
 * outcomes are stored.
 */
package au.com.nordario.digital.virgindestinations.operation.purge;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Purgeable;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

public class ArticlePurgeOperation extends AbstractPurgeOperation
{
	@Inject
	FileUtils _fileUtils;

	private long _bytesPurged = 0;

	private final Article _article;

	public ArticlePurgeOperation(Article article)
	{
		super(true);
		_article = article;
	}

	@Override
	Purgeable getPurgeable()
	{
		return _article;
	}

	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of article %s", _article.getId());
		checkForInterruption();

		_article.setDownloaded(_key, this, Article.DownloadPart.PURGE_IN_PROGRESS);
		_article.setParsed(_key, this, false);
		// Persisted before any file is touched, so the stored state shows a purge under way if the
		// work stops partway.
		_article.persist();

		try
		{
			// Delete all tiles
			_article.purgeTiles(_key, this);

			// Delete temp directory
			File tempRoot = _article.getTempRoot();
			if (tempRoot != null && tempRoot.exists())
			{
				// Assigned rather than added, so the count starts with the temp directory; if it
				// is absent the count stays at zero and the destination total is added to that.
				_bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
			}
			// Checked between the two directory deletions; if this throws, the destination
			// directory is left in place and the catch block marks the article download-initiated.
			checkForInterruption();

			// Delete dest directory
			File destRoot = _article.getRoot();
			if (destRoot != null && destRoot.exists())
				_bytesPurged += _fileUtils.recursiveDelete(destRoot, null);

			_article.setDownloaded(_key, this, Article.DownloadPart.NOTHING);
		}
		catch (Exception e)
		{ // An exception has occured, revert to a state where the download can be restarted
			// The exception is rethrown after the state is reverted, so completion is not logged.
			_article.setDownloaded(_key, this, Article.DownloadPart.DOWNLOAD_INITIATED);
			// Rethrown after the state change, so the completion line below is not logged.
			throw e;
		}
		finally
		{
			_article.persist();
		}

		DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of article %s", _article.getId());
	}

	@Override
	public boolean cancel()
	{
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of article %s", _article.getId());

		boolean result = super.cancel();

		return result;
	}

	@Override
	public String getThreadDescription()
	{
		return _article.getId();
	}

	@Override
	long getBytesPurged()
	{
		return _bytesPurged;
	}
}
