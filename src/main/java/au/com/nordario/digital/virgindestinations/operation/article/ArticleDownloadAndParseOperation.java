package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.articlemodel.Asset;
import au.com.nordario.digital.virgindestinations.articlemodel.AudioOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ButtonOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.HyperlinkOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ImageOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ImagePanOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ImageSequenceOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.MultiStateOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ScrollableFrameOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.TileData;
import au.com.nordario.digital.virgindestinations.articlemodel.VideoOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.parser.ArticleReaderException;
import au.com.nordario.digital.virgindestinations.articlemodel.parser.ArticleXmlReader;
import au.com.nordario.digital.virgindestinations.articlemodel.parser.FolioXmlReader;
import au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadTask;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadTaskStatus;
import au.com.nordario.digital.virgindestinations.logging.LoggingService;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Tile;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleManifestDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.Resource;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * Downloads every manifest resource of an article and parses its article and overlay xml on a
 * background thread. The parsed descriptor is applied to the article only in doWork, after the
 * parse latch is released.
 */
public class ArticleDownloadAndParseOperation extends AbstractArticleDownloadOperation {

	@Inject BackgroundExecutor 			_executor;
	@Inject OperationFactory			_operationFactory;

	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final ArticleXmlReader _articleXmlReader;
	private final FolioXmlReader _folioXmlReader;
	private final String _articleId;
	private final boolean _isJupiterHtmlArticle;

	/**
	 * Working copy of the manifest resources; after parsing, whatever tiles and overlays do not
	 * reference ends up as shared resources.
	 */
	private final HashMap<String, Resource> _resources = new HashMap<String, Resource>();

	// article/overlay xml files
	private DpsDownloadTask _articleXmlDownloadTask = null;
	private DpsDownloadTask _overlaysXmlDownloadTask = null;
	/**
	 * Null until a parse is scheduled; set once under the lock on this, and doWork waits on it
	 * only when non-null.
	 */
	private volatile CountDownLatch _articleAndOverlaysXmlParseLatch = null;
	/**
	 * Written by the parse thread before the latch counts down, so doWork reads it only after
	 * await returns.
	 */
	private volatile Exception _articleAndOverlaysXmlParseException = null;
	private volatile ArticleDescriptor _parsedDescriptor = null;
	private final Runnable _articleAndOverlaysXmlParseRunnable = new Runnable(){
		@Override
		public void run() {
			try {
				parseArticleAndOverlaysXml();
			} catch(Exception e) {
				_articleAndOverlaysXmlParseException = e;
			} finally {
				// Counted down in finally so doWork never blocks forever, even when parsing
				// throws.
				_articleAndOverlaysXmlParseLatch.countDown();
			}
		}
	};

	public ArticleDownloadAndParseOperation(Article article, 						   // article data access object
			FileListDownloadOperation.DownloadTaskProgressListener listener, 			   // provides download progress updates
			DpsDownloadManager downloadManager,
			ThreadUtils threadUtils,
			SettingsService settingsService,
			FileUtils fileUtils,
			StreamFactory streamFactory,
			ArticleXmlReader articleXmlReader,
			FolioXmlReader folioXmlReader,
			ArticleViewUtils articleViewUtils) throws IOException {

        super(article, listener, downloadManager, threadUtils, null, settingsService);

		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		
		_articleXmlReader = articleXmlReader;
		_folioXmlReader = folioXmlReader;

        _isJupiterHtmlArticle = articleViewUtils.isJupiterHtmlArticle(_article);
        _articleId = _article.getId();
	}

	@Override
	protected void startDownloads() throws IOException {

		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Initializing full article download and parse for article: %s", _articleId);

		// Assets already on disk: nothing to download, only the parse may still be needed.
		if(_article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS)) {
			parseArticleAndOverlaysXmlIfNecessary();
		} else {

			// start a download task for each file in the list
			ArticleManifestDescriptor manifest = _article.getManifest();
			Collection<Resource> resources = manifest.resources.values();

			// if no resources to download - complete operation ok
			if (null==resources) {
				return;
			}

			/*
			 * holds downloadable files in an order of download priority
			 */
			PriorityQueue<Resource> prioritizedResources = new PriorityQueue<Resource>(resources);

			/*
			 * for html articles, the article and overlay xml files are not fast tracked
			 */
			if (!_isJupiterHtmlArticle) {
				/*
				 * fast track article xml and overlay xml downloading since they are required first
				 */
				// get overlay xml resource, remove from priority set and fast track it, then the article xml
				Resource overlaysXmlResource = manifest.resources.get(manifest.overlaysHRef);
				// Removed from the queue so the same file is not downloaded twice.
				if(overlaysXmlResource != null) {
					prioritizedResources.remove(overlaysXmlResource);
					_overlaysXmlDownloadTask = prepareAndStartDownload(overlaysXmlResource, true);
				}
				Resource articleXmlResource = manifest.resources.get(manifest.indexHRef);
				if(articleXmlResource != null) {
					prioritizedResources.remove(articleXmlResource);
					_articleXmlDownloadTask = prepareAndStartDownload(articleXmlResource, true);
				}
			}

			/*
			 * start parsing now if the article and overlay xml files need no download;
			 * otherwise parsing starts once their downloads succeed
			 */
			parseArticleAndOverlaysXmlIfNecessary();
			
			/*
			 * begin downloading all other assets, highest priority first
			 */
			Resource resource = prioritizedResources.poll();
			while(resource != null) {
				prepareAndStartDownload(resource, true);
				resource = prioritizedResources.poll();
			}			
		}
	}
	
	@Override
	public void doWork() throws Throwable {

		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning article download and parse for article: %s", _articleId);
		super.doWork();
		
		// attempt to resolve state if all download tasks have been completed
		switch(getState()) {
		case ACTIVE:
		case COMPLETED:
			// No latch means no parse was scheduled, for example because the article was already
			// parsed.
			if(_articleAndOverlaysXmlParseLatch != null) {
				// wait for article and overlays xml thread to complete
				_articleAndOverlaysXmlParseLatch.await();
				if(_articleAndOverlaysXmlParseException != null) {
					// fail operation if an exception occurred
					setState(OperationState.FAILED, _articleAndOverlaysXmlParseException);
	 			} else if (!_article.isParsed()) {
	 				// check that descriptor is not null
	 				if (_parsedDescriptor == null) {
	 					// if so, set parsed and notify
	 					_article.setParsed(_key, this, true);
	 				} else {
	 					// not null, so provide to article
	 					_article.updateWith(_key, this, _parsedDescriptor, false);
	 				}
				}
			}
			break;
		default:
			// nothing to resolve in other states
			break;
		}			
	}

	@Override
	public boolean cancel() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article download and parse Operation for article: %s", _articleId);
		return super.cancel();
	}

	@Override
	public boolean pause() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Pausing article download and parse Operation for article: %s", _articleId);
		return super.pause();
	}

	@Override
	public boolean resume() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Resuming article download and parse Operation for article: %s", _articleId);
		return super.resume();
	}

	@Override
	protected void onOperationSuccess() throws Throwable {
		// Notify for each tile set that is not yet installed
		List<Tile> tiles = _article.getTiles();
		
		// Runs each tile's installed-notification operation synchronously on this thread.
		for(Tile tile : tiles) {
			if(!tile.isInstalled()) {
				TileSetDownloadedOperation op = _operationFactory.createTileSetDownloadedOperation(_article, tile);
				op.run();
			}
		}
		// Set downloaded parts
		if(!_article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS, Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML)) {
			_article.setDownloaded(_key, this, Article.DownloadPart.PRE_DOWNLOADED_ASSETS, Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML);
			_article.persist();	
		}
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Successful article download and parse for article:%s", _articleId);
	}

	@Override
	protected void onOperationFailure() {
		// There is no separator between the text and the article id.
		String errorMessage = "Failed article download and parse for article" + _articleId;
		DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
        _loggingService.createLogBuilder()
            .setEntityId(_articleId)
            .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
            .setMessage(errorMessage)
            .send();
	}	

	/**
	 * Returns the thread description, which is the article id.
	 */
	@Override
	public String getThreadDescription() {
		return _articleId;
	}
	
	/**
	 * Called from startDownloads and from download callbacks on other threads. The latch check
	 * inside the lock guarantees at most one scheduled parse.
	 */
	private void parseArticleAndOverlaysXmlIfNecessary() {
		// check if results of parsing xml files has already been provided
		if (_article.isParsed() == false) {
			// synchronize so that only one parse is scheduled in the executor
			synchronized(this) {
				if (null==_articleAndOverlaysXmlParseLatch) {
					// if parse has not already been requested, check if download of article and overlay xml has completed
					if ((_articleXmlDownloadTask==null || _articleXmlDownloadTask.getStatus()==DpsDownloadTaskStatus.SUCCEEDED) &&
						(_overlaysXmlDownloadTask==null || _overlaysXmlDownloadTask.getStatus()==DpsDownloadTaskStatus.SUCCEEDED)) {
						// initialize latch, set to 1 to allow OP to wait on completion, and schedule Runnable
						_articleAndOverlaysXmlParseLatch = new CountDownLatch(1);
						_executor.execute(_articleAndOverlaysXmlParseRunnable);
					}	
				}
			}
		}		
	}
	
	private void parseArticleAndOverlaysXml() throws Exception {

		ArticleManifestDescriptor manifest = _article.getManifest();
		
		if (false == _article.isParsed()) {
			if (_article.isLegacyFolioFormat()) {
				parseLegacyFolioFormat();
			} else if ((null == manifest) || !manifest.isHtmlIndexType()) {
				try {
					parseJupiterArticleFormat();
				} catch(Exception e) {
					// log the parse error
					_loggingService.createLogBuilder()
						.setEntityId(_articleId)
						.setClientEvent(LoggingService.ClientEvent.ArticleParseError)
						.setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
						.setMessage("Error parsing Article or Overlay xml file")
						.send();
					// Rethrown so the runnable records it and doWork fails the operation.
					throw e;
				} 
			}
		}
	}
	
	@Override
	protected void onDownloadTaskSuccess(DpsDownloadTask task) {
		// Other asset completions cannot unblock parsing and are ignored.
		if (task == _articleXmlDownloadTask || task == _overlaysXmlDownloadTask) {
			parseArticleAndOverlaysXmlIfNecessary();
		}
	}

	private void parseJupiterArticleFormat() throws Exception {

		File root = _article.getRoot();
		DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Beginning jupiter format article parse for article %s at path %s", _articleId, root);
		ArticleManifestDescriptor manifest = _article.getManifest();

		// create article xml file input stream
		File file = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.indexHRef);
		InputStream isArticleXml = _streamFactory.createFileInputStream(file);

		// create overlays xml file input stream
		file = (manifest.overlaysHRef==null) ? null : _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.overlaysHRef);
		InputStream isOverlayXml = null;

		if (file != null) {
			isOverlayXml = _streamFactory.createFileInputStream(file);
		}

		// parse xml files
		ArticleDescriptor articleDescriptor = _articleXmlReader.readArticleXml(isArticleXml, isOverlayXml, root, false);

		// copy manifest resources into the local map, then drop those used by tiles and overlays
		_resources.putAll(manifest.resources);
		removeManifestAssetsFromResourceSet(articleDescriptor);

		// add the remaining resources to the manifest as shared resources
		manifest.sharedResources = _resources.values().toArray(new Resource[_resources.size()]);
		articleDescriptor.isParsed = true;
		// store descriptor in member variable
		_parsedDescriptor = articleDescriptor;
		DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Completed jupiter format article parse for article %s at path %s", _articleId, root);
	}

	private void parseLegacyFolioFormat() throws FileNotFoundException, ArticleReaderException {

		File root = _article.getRoot();
		DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Beginning legacy format article parse for article %s at path %s",  _articleId, root);
		
		// create article xml file input stream
		String articleFilePath = root.getAbsolutePath() + File.separatorChar + "Folio.xml";
		File articleXmlFile = _fileUtils.createFile(articleFilePath);
		InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);
		
		// parse article and overlay xml
		ArticleDescriptor parsedArticleDesc = _folioXmlReader.readArticleFolioXml(isArticleXml, root, false);
		parsedArticleDesc.isParsed = true;
		// Do not update the model here; store in member variable, the article is updated in doWork.
		_parsedDescriptor = parsedArticleDesc;
		DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Completed legacy format article parse for article %s at path %s",  _articleId, root);
	}

	private void removeManifestAssetsFromResourceSet(ArticleDescriptor parsedArticleDesc) {
		
		if (null != parsedArticleDesc.tileDatas) {
			// check each tile and remove from resource set
			for(TileData tile : parsedArticleDesc.tileDatas) {
				removeAssetFromResourceSet(tile.browseThumbnail);
				removeAssetFromResourceSet(tile.content);
			}
		}
		
		if (null != parsedArticleDesc.overlays) {
			for(Overlay overlay : parsedArticleDesc.overlays) {
				removeOverlaySourcesFromResourceSet(overlay);
			}
		}
	}
	
	private void removeOverlaySourcesFromResourceSet(Overlay overlay) {

		if (overlay instanceof ImageOverlay) {
			removeAssetFromResourceSet(((ImageOverlay)overlay).thumbnail);
			removeAssetFromResourceSet(((ImageOverlay)overlay).asset);

		} else if (overlay instanceof HyperlinkOverlay) {
			removeSourceFromResourceSet(((HyperlinkOverlay)overlay).downStateAssetSource);
			removeSourceFromResourceSet(((HyperlinkOverlay)overlay).upStateAssetSource);

		} else if (overlay instanceof MultiStateOverlay) {
			// Multi-state and scrollable overlays recurse so that nested children's assets are
			// also removed.
			for(MultiStateOverlay.State state : ((MultiStateOverlay)overlay).states.values()) {
				for(Overlay msoChild : state.children) {
					removeOverlaySourcesFromResourceSet(msoChild);
				}
			}

		} else if (overlay instanceof ButtonOverlay) {
			removeAssetFromResourceSet(((ButtonOverlay)overlay).downAsset);
			removeAssetFromResourceSet(((ButtonOverlay)overlay).normalAsset);
			removeAssetFromResourceSet(((ButtonOverlay)overlay).selectedAsset);

		} else if (overlay instanceof ScrollableFrameOverlay) {
			for(Overlay scrollChild : ((ScrollableFrameOverlay)overlay).children) {
				removeOverlaySourcesFromResourceSet(scrollChild);
			}
		} else if (overlay instanceof VideoOverlay) {
			removeSourceFromResourceSet(((VideoOverlay)overlay).source);
		} else if (overlay instanceof ImageSequenceOverlay) {
			removeAssetListFromResourceSet(((ImageSequenceOverlay)overlay).assets);
		} else if (overlay instanceof ImagePanOverlay) {
			removeAssetFromResourceSet(((ImagePanOverlay)overlay).asset);
		} else if (overlay instanceof AudioOverlay) {
			final AudioOverlay audioOverlay = (AudioOverlay)overlay;
			removeSourceFromResourceSet(audioOverlay.source);
			removeAssetListFromResourceSet(audioOverlay.pauseAssets);
			removeAssetListFromResourceSet(audioOverlay.playAssets);
		}
		
		
	}
	
	private void removeAssetListFromResourceSet(List<Asset> assets) {
		if(assets != null) {
			for(Asset asset : assets) {
				removeSourceFromResourceSet(asset.source);
			}
		}
	}
	
	private void removeAssetFromResourceSet(Asset asset) {
		if(asset != null) {
			removeSourceFromResourceSet(asset.source);
		}
	}
	
	private void removeSourceFromResourceSet(String source) {
		if(source != null) {
			_resources.remove(source);
		}
	}
}
