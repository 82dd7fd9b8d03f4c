/*
 * Parses the downloaded XML describing an article into an ArticleDescriptor and applies it to the
 * Article, choosing the parser by format. doWork skips articles already marked parsed, reads
 * Folio.xml for the legacy format, only marks HTML-index articles parsed, and otherwise reads the
 * index XML plus the optional overlays XML. In that last path the manifest's resources are copied
 * into _resources, and a recursive walk removes every source that the parsed tiles and overlays
 * reference. What remains is stored as the manifest's shared resources. _loggingService arrives by
 * field injection, and the other collaborators arrive through the constructor.
 */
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
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.logging.LoggingService;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleManifestDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.Resource;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

/**
 * Operation to parse the xml files describing an article.
 */
public class ArticleAndOverlaysXmlParseOperation extends Operation<OperationProgress> {
    /**
     * The injection adapter fills this after construction, so it is null until injected; only the
     * Jupiter parse path uses it.
     */
    @Inject LoggingService _loggingService;

    private Article _article;
    private ArticleXmlReader _articleXmlReader;
    private StreamFactory _streamFactory;
    private FileUtils _fileUtils;
    /**
     * Working map from resource source to Resource, shared by parseJupiterArticleFormat and the
     * removal helpers; it starts empty for each operation instance.
     */
    private HashMap<String, Resource> _resources;
    private FolioXmlReader _folioXmlReader;

    @Override
    public void doWork() throws Throwable {
        ArticleManifestDescriptor manifest = _article.getManifest();
        // The branches are checked in this order, so an already-parsed article is left alone even
        // if it is legacy or HTML-type, and a null manifest falls through to the Jupiter parse.
        if (_article.isParsed()) {
            // No-op
        } else if (_article.isLegacyFolioFormat()) {
            parseLegacyFolioFormat();
        } else if (manifest != null && manifest.isHtmlIndexType()) {
            // For html method we don't need to parse anything
            _article.setParsed(_key, this, true);
        } else {
            try {
                // Only this path reports failures to the logging service. The event is tagged
                // ArticleParseError with the xmlParse error type, then the exception is rethrown
                // unchanged so the operation still fails. Errors that are not Exceptions skip the
                // report.
                parseJupiterArticleFormat();
            } catch (Exception e){
                _loggingService.createLogBuilder().setEntityId(_article.getId())
                        .setClientEvent(LoggingService.ClientEvent.ArticleParseError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
                        .setMessage("Error parsing Article or Overlay xml file").send();
                throw e;
            }
        }
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }

    /**
     * Requires a non-null manifest with an index href. Each file path is the article root's
     * absolute path joined to a manifest href, so root /a/b and href index.xml give
     * /a/b/index.xml.
     */
    private void parseJupiterArticleFormat() throws Exception {
        File root = _article.getRoot();
        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Beginning jupiter format article parse for article %s at path %s",
                _article.getId(), root);
        ArticleDescriptor articleDesc;
        ArticleManifestDescriptor manifest = _article.getManifest();

        // Parse article xml files
        File articleXmlFile = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.indexHRef);
        InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);

        File file;
        if (manifest.overlaysHRef == null) {
            file = null;
        } else {
            file = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.overlaysHRef);
        }

        // The overlays stream stays null when the manifest has no overlays href, and that null is
        // passed straight to the reader.
        InputStream isOverlayXml = null;
        if (file != null) {
            isOverlayXml = _streamFactory.createFileInputStream(file);
        }

        articleDesc = _articleXmlReader.readArticleXml(isArticleXml, isOverlayXml, root, false);

        // Shared resources are the manifest resources that are not referenced directly by the xml
        _resources.putAll(manifest.resources);
        // The copy must come before the removal walk, and the array is built only after the walk,
        // so removals change only this copy and not manifest.resources. For example, manifest
        // resources a.jpg, b.jpg and c.mp4, with a.jpg used as a tile thumbnail and c.mp4 as a
        // video source, leave only b.jpg shared. Array order follows HashMap iteration and is
        // unspecified.
        removeManifestAssetsFromResourceSet(articleDesc);
        manifest.sharedResources = _resources.values().toArray(new Resource[_resources.size()]);

        // The parsed flag is set on the descriptor before updateWith, so the article receives it
        // in the same update.
        articleDesc.isParsed = true;
        _article.updateWith(_key, this, articleDesc, false);
        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Completed jupiter format article parse for article %s at path %s",
                _article.getId(), root);
    }

    /**
     * Legacy articles are always read from a file named Folio.xml in the article root, with no
     * manifest lookup and no shared-resource computation.
     */
    private void parseLegacyFolioFormat() throws FileNotFoundException, ArticleReaderException {
        File root = _article.getRoot();
        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Beginning legacy format article parse for article %s at path %s",
                _article.getId(), root);
        String articleFilePath = root.getAbsolutePath() + File.separatorChar + "Folio.xml";
        File articleXmlFile = _fileUtils.createFile(articleFilePath);
        InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);
        ArticleDescriptor parsedArticleDesc = _folioXmlReader.readArticleFolioXml(isArticleXml, root, false);

        parsedArticleDesc.isParsed = true;
        _article.updateWith(_key, this, parsedArticleDesc, false);
        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Completed legacy format article parse for article %s at path %s",
                _article.getId(), root);
    }

    /**
     *  We included all manifest asset sources as potential resources. If they are used directly in the xml file,
     *  then there is no need for them to be kept in the shared list.
     *
     *  Remove any sources used directly in the xml file.
     *
     * @param parsedArticleDesc - the parsed ArticleDesc to remove any manifest assets that were used directly in the xml file
     */
    private void removeManifestAssetsFromResourceSet(ArticleDescriptor parsedArticleDesc) {
        // The tile and overlay lists are each optional, and a null list removes nothing. Every
        // tile removes both its browse thumbnail and its content asset.
        if (parsedArticleDesc.tileDatas != null) {
            for (TileData td : parsedArticleDesc.tileDatas) {
                removeAssetFromResourceSet(td.browseThumbnail);
                removeAssetFromResourceSet(td.content);
            }
        }

        if (parsedArticleDesc.overlays != null) {
            for (Overlay overlay : parsedArticleDesc.overlays) {
                removeOverlaySourcesFromResourceSet(overlay);
            }
        }
    }

    /**
     * The instanceof chain stops at the first matching type, and overlay types not listed remove
     * nothing. Multi-state and scrollable-frame overlays recurse into their children, so sources
     * nested at any depth are removed, and the children of every state of a multi-state overlay
     * are walked. Hyperlink, video and audio overlays name raw source strings, while the rest hold
     * Asset objects.
     */
    private void removeOverlaySourcesFromResourceSet(Overlay overlay) {
        if (overlay instanceof ImageOverlay) {
            ImageOverlay ivOverlay = (ImageOverlay) overlay;
            removeAssetFromResourceSet(ivOverlay.thumbnail);
            removeAssetFromResourceSet(ivOverlay.asset);
        } else if (overlay instanceof HyperlinkOverlay) {
            HyperlinkOverlay hlOverlay = (HyperlinkOverlay) overlay;
            removeSourceFromResourceSet(hlOverlay.downStateAssetSource);
            removeSourceFromResourceSet(hlOverlay.upStateAssetSource);
        } else if (overlay instanceof MultiStateOverlay) {
            MultiStateOverlay msOverlay = (MultiStateOverlay) overlay;
            for (MultiStateOverlay.State state : msOverlay.states.values()) {
                for (Overlay msoChild : state.children) {
                    removeOverlaySourcesFromResourceSet(msoChild);
                }
            }
        } else if (overlay instanceof ButtonOverlay) {
            ButtonOverlay buttonOverlay = (ButtonOverlay) overlay;
            removeAssetFromResourceSet(buttonOverlay.downAsset);
            removeAssetFromResourceSet(buttonOverlay.normalAsset);
            removeAssetFromResourceSet(buttonOverlay.selectedAsset);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            ScrollableFrameOverlay scrollOverlay = (ScrollableFrameOverlay) overlay;
            for (Overlay scrollChild : scrollOverlay.children) {
                removeOverlaySourcesFromResourceSet(scrollChild);
            }
        } else if (overlay instanceof VideoOverlay) {
            VideoOverlay videoOverlay = (VideoOverlay) overlay;
            removeSourceFromResourceSet(videoOverlay.source);
        } else if (overlay instanceof ImageSequenceOverlay) {
            ImageSequenceOverlay imageSequenceOverlay = (ImageSequenceOverlay) overlay;
            removeAssetListFromResourceSet(imageSequenceOverlay.assets);
        } else if (overlay instanceof ImagePanOverlay) {
            ImagePanOverlay imgPanOverlay = (ImagePanOverlay) overlay;
            removeAssetFromResourceSet(imgPanOverlay.asset);
        } else if (overlay instanceof AudioOverlay) {
            AudioOverlay audioOverlay = (AudioOverlay) overlay;
            removeSourceFromResourceSet(audioOverlay.source);
            removeAssetListFromResourceSet(audioOverlay.pauseAssets);
            removeAssetListFromResourceSet(audioOverlay.playAssets);
        }
    }

    /**
     * A null list is skipped; otherwise each asset's source is removed directly.
     */
    private void removeAssetListFromResourceSet(List<Asset> assets) {
        if (assets != null) {
            for (Asset asset : assets) {
                removeSourceFromResourceSet(asset.source);
            }
        }
    }

    private void removeAssetFromResourceSet(Asset asset) {
        if (asset != null) {
            removeSourceFromResourceSet(asset.source);
        }
    }

    /**
     * Null sources are ignored. Removing a source that is absent or already removed does nothing,
     * so a source referenced several times causes no error.
     */
    private void removeSourceFromResourceSet(String source) {
        if (source != null) {
            _resources.remove(source);
        }
    }

    /**
     * Creates the empty _resources map that parseJupiterArticleFormat fills. _loggingService is
     * not set here and comes from field injection.
     */
    protected ArticleAndOverlaysXmlParseOperation(Article article, ArticleXmlReader articleXmlReader, FolioXmlReader folioXmlReader,
                                                  StreamFactory streamFactory, FileUtils fileUtils) {
        super(false);
        _article = article;
        _articleXmlReader = articleXmlReader;
        _folioXmlReader = folioXmlReader;
        _streamFactory = streamFactory;
        _fileUtils = fileUtils;
        _resources = new HashMap<String, Resource>();
    }
}
