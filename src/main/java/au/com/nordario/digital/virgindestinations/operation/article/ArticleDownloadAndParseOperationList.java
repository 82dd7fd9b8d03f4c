/*
 * Builds the ordered steps that fetch and prepare one article: download the manifest XML, parse
 * it, optionally pre-download assets, then download and parse the full article. The
 * EnableTileDownloadUi preference, read once in the constructor, decides whether the pre-download
 * step exists and whether uninstalled tiles force the full download. A prefetch never runs the
 * pre-download or the full download, so it stops after the manifest. Each step decides from the
 * article's current state whether it is needed, and starts its operation through the shared
 * factory. cancel, pause and resume log the article id and then defer to OperationList.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Tile;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleManifestDescriptor;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationList;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;

import java.io.IOException;

public class ArticleDownloadAndParseOperationList extends OperationList
{
	private final CollectionElement _collectionElement;
	private final Article _article;
	/**
	 * Cached so the log lines in cancel, pause and resume need no further call on the article.
	 */
	private final String _articleId;
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
	private final boolean _isPrefetch;
	private final PreferencesService _preferencesService;
	private final OperationFactory _operationFactory;
	private final boolean _enableTileDownloadUi;

    public ArticleDownloadAndParseOperationList(Article article, CollectionElement collectionElement, FileListDownloadOperation.DownloadTaskProgressListener progressListener,
			boolean isPrefetch, PreferencesService preferencesService, OperationFactory operationFactory)
	{
		_collectionElement = collectionElement;
		_article = article;
		_articleId = article.getId();
		_progressListener = progressListener;
		_isPrefetch = isPrefetch;
		_preferencesService = preferencesService;
		_operationFactory = operationFactory;
		// Read once, so a later change to the preference does not affect a list that already
		// exists.
		_enableTileDownloadUi = _preferencesService.getBoolean("EnableTileDownloadUi", false);
	}
	
	@Override
	protected OperationListItem[] getItems()
	{
		OperationListItem manifestDownload = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// A pending upgrade forces a fresh manifest download even when one is already
				// stored.
				return _article.isUpgradePending() || !_article.isDownloaded(Article.DownloadPart.MANIFEST_XML);
			}
			
			@Override
			public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException
			{
				Operation op = _operationFactory.createManifestXmlDownload(_article, _collectionElement.getCollection());
				op.start();
				return op;
			}
		};

		OperationListItem manifestParse = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// With a null manifest the parse is still skipped for legacy folio articles. A
				// pending upgrade forces a reparse whatever the manifest's state.
				return _article.isUpgradePending() || (_article.getManifest() == null && !_article.isLegacyFolioFormat());
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException
			{
				Operation op = _operationFactory.createManifestXmlParse(_article);
				op.start();
				return op;
			}
		};

		OperationListItem articleAndOverlaysAndTilesDownload = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// Prefetch stops at the manifest, so this step never runs for it.
				if (_isPrefetch)
				{
					return false;
				}

				boolean needsOperation = false;
				// For example, assets downloaded but the article unparsed gives true here, and no
				// tile is checked.
				if (!_article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS) || !_article.isParsed())
				{
					// the article hasn't been downloaded or parsed
					needsOperation = true;
				}
				else if (_enableTileDownloadUi)
				{
					// With the tile download UI on, tile state never triggers this step.
					needsOperation = false;
				}
				else
				{
					// though the article may have been completely downloaded,
					// the tiles might not. Check they have been
					for (Tile tile : _article.getTiles())
					{
						// The first uninstalled tile is enough, so the loop stops there. An
						// article with no tiles gives false.
						if (!tile.isInstalled())
						{
							needsOperation = true;
							break;
						}
					}
				}

				return needsOperation;
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException
			{
				Operation op = _operationFactory.createArticleDownloadAndParse(_article, _progressListener);
				op.start();
				return op;
			}
		};

		// Stays null when the flag is off. The array built for that case leaves it out, so no null
		// item is ever returned.
		OperationListItem articleDownload = null;
		if (_enableTileDownloadUi)
		{
			articleDownload = new OperationListItem()
			{
				@Override
				public boolean needsToPerformOperation()
				{
					boolean needsOperation = false;

					if (!_isPrefetch)
					{
						ArticleManifestDescriptor manifest = _article.getManifest();
						// Skipped when the XML is already present, when there is no manifest to
						// describe it, or when the manifest is of HTML index type. Example: no XML
						// yet and a non-HTML manifest gives true.
						if (_article.isDownloaded(Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML) || manifest == null || manifest.isHtmlIndexType())
						{
							needsOperation = false;
						}
						else
						{
							// don't have the article and overlays XML, but the
							// manifest does define them
							needsOperation = true;
						}
					}

					return needsOperation;
				}

				@Override
				public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException
				{
					// Factory-built pre-download operation, which shares this list's progress
					// listener.
					Operation op = _operationFactory.createArticlePreDownload(_article, _progressListener);
					op.start();
					return op;
				}
			};
		}

		OperationListItem[] operations = null;

		if (!_enableTileDownloadUi)
		{
			// Flag off: three steps, with manifest download before parse before the full download.
			operations = new OperationListItem[] { manifestDownload, manifestParse, articleAndOverlaysAndTilesDownload };
		}
		else
		{
			// Flag on: four steps, with the pre-download running before the full
			// download-and-parse.
			operations = new OperationListItem[] { manifestDownload, manifestParse, articleDownload, articleAndOverlaysAndTilesDownload };
		}

		return operations;
	}
	
	@Override
	public boolean cancel()
	{
		DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article download and parse OperationList for article: %s", _articleId);
		// The return value comes from OperationList; this override only adds logging.
		return super.cancel();		
	}

	@Override
	public boolean pause()
	{
		DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Pausing article download and parse OperationList for article: %s", _articleId);
		return super.pause();		
	}

	@Override
	public boolean resume()
	{
		DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Resuming article download and parse OperationList for article: %s", _articleId);
		return super.resume();		
	}	

	@Override
	public String getThreadDescription()
	{
		// The article id labels the thread that runs this list.
		return _article.getId();
	}
}
