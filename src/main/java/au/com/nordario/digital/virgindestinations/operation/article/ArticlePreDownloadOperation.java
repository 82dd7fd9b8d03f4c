/*
 * Downloads the assets an article needs early: each tile's browse thumbnail and the shared
 * resources listed in its manifest, started through prepareAndStartDownload from
 * AbstractArticleDownloadOperation. On success it marks PRE_DOWNLOADED_ASSETS and persists the
 * article. A persist failure, or failure of the operation itself, is logged locally and reported
 * through the logging service. startDownloads reads the manifest without a null check, so the
 * article must already have one. The list that creates this operation only runs it when a manifest
 * is present.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager;
import au.com.nordario.digital.virgindestinations.logging.LoggingService;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Tile;
import au.com.nordario.digital.virgindestinations.model.vo.Resource;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.io.IOException;
import java.sql.SQLException;

public class ArticlePreDownloadOperation extends AbstractArticleDownloadOperation
{
	
	public ArticlePreDownloadOperation(Article article, FileListDownloadOperation.DownloadTaskProgressListener progressListener, DpsDownloadManager downloadManager, ThreadUtils threadUtils, SettingsService settingsService) throws IOException
	{
		// One base constructor argument is passed as null; the rest are forwarded unchanged.
		super(article, progressListener, downloadManager, threadUtils, null, settingsService);
	}	
	
	@Override
	protected void startDownloads() throws IOException
	{
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning article pre-download for article:%s", _article.getId());			
		
		// Queues one download per tile before any shared resource. An article with no tiles goes
		// straight on to the resources.
		for (Tile tile : _article.getTiles())
		{
			// download their tile data
			prepareAndStartDownload(tile.getTileData().browseThumbnail, true);
		}
		
		Resource[] resources = _article.getManifest().sharedResources;
		// A manifest without shared resources skips this loop, leaving only the thumbnail
		// downloads.
		if (resources != null)
		{
			// download the shared resources
			for (Resource resource : resources)
			{
				prepareAndStartDownload(resource, true);
			}
		}
	}
	
	@Override
	public boolean cancel()
	{
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article pre-download for article:%s", _article.getId());		
		// The return value comes from the base operation; these overrides only add logging.
		return super.cancel();		
	}

	@Override
	public boolean pause()
	{
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Pausing article pre-download for article:%s", _article.getId());			
		return super.pause();
	}

	@Override
	public boolean resume()
	{
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Resuming article pre-download for article:%s", _article.getId());			
		return super.resume();		
	}	
	
	@Override
	protected void onOperationSuccess()
	{
		// The flag is set in memory before persisting, so it stays set even if the save below
		// fails.
		_article.setDownloaded(_key, this, Article.DownloadPart.PRE_DOWNLOADED_ASSETS);
		try
		{
			_article.persist();
		}
		catch (SQLException e)
		{
			// The failure is logged and reported but not rethrown, so the success path still
			// finishes with its log line.
			DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "Failed to persist Article changes");
			
			_loggingService.createLogBuilder()
				.setEntityId(_article.getId())
				.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
				.setMessage("Failed to persist Article changes").send();
		}
		
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Successful article pre-download for article:%s", _article.getId());
	}
	
	@Override
	protected void onOperationFailure()
	{
		// The message text is used both for the local warning and for the logging-service event.
		String errorMessage = "Failed article pre-download for article" + _article.getId();
		DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
		
		_loggingService.createLogBuilder()
			.setEntityId(_article.getId())
			.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
			.setMessage(errorMessage).send();
	}
}
