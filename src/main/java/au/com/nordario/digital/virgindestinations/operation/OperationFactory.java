/*
 * Builds every background operation the model runs: article and shared resource downloads and
 * parses, collection loading, refreshes, update checks, purchases, pinning and purging. Each
 * create method constructs the operation with the collaborators it takes. It then hands the
 * operation to init, which injects it, postConstructs it and sets its owner, the model object it
 * will modify. Whether registration may block depends on the calling thread, so one factory serves
 * both UI and background callers. A few methods skip init: sign-in and sign-out get no owner, and
 * the articles JSON operation comes straight from the graph.
 */
package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.articlemodel.parser.ArticleManifestXmlReader;
import au.com.nordario.digital.virgindestinations.articlemodel.parser.ArticleXmlReader;
import au.com.nordario.digital.virgindestinations.articlemodel.parser.FolioXmlReader;
import au.com.nordario.digital.virgindestinations.articlemodel.parser.ManifestJsonReader;
import au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils;
import au.com.nordario.digital.virgindestinations.collectionview.controller.LoadAtTarget;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Card;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.Entity;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.Layout;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.model.Purgeable;
import au.com.nordario.digital.virgindestinations.model.SharedResource;
import au.com.nordario.digital.virgindestinations.model.Tile;
import au.com.nordario.digital.virgindestinations.model.joins.ArticleSharedResource;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation.DownloadTaskProgressListener;
import au.com.nordario.digital.virgindestinations.operation.article.ArticleDownloadAndParseOperation;
import au.com.nordario.digital.virgindestinations.operation.article.ArticleDownloadAndParseOperationBucket;
import au.com.nordario.digital.virgindestinations.operation.article.ArticleDownloadAndParseOperationList;
import au.com.nordario.digital.virgindestinations.operation.article.ArticlePreDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.article.ArticleSharedResourcesDownloadOperationList;
import au.com.nordario.digital.virgindestinations.operation.article.ArticleUpdateAndDownloadOperationList;
import au.com.nordario.digital.virgindestinations.operation.article.ArticleUpdateOperationList;
import au.com.nordario.digital.virgindestinations.operation.article.ManifestJsonDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.article.ManifestJsonParseOperation;
import au.com.nordario.digital.virgindestinations.operation.article.ManifestXmlDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.article.ManifestXmlParseOperation;
import au.com.nordario.digital.virgindestinations.operation.article.RefreshProductIdsOperation;
import au.com.nordario.digital.virgindestinations.operation.article.SetArticleSharedResourcesOperation;
import au.com.nordario.digital.virgindestinations.operation.article.SharedResourceDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.article.SharedResourceDownloadOperationList;
import au.com.nordario.digital.virgindestinations.operation.article.SharedResourceJsonDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.article.SharedResourceJsonParseOperation;
import au.com.nordario.digital.virgindestinations.operation.article.SharedResourcesDownloadOperationBucket;
import au.com.nordario.digital.virgindestinations.operation.article.TileDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.article.TileSetDownloadedOperation;
import au.com.nordario.digital.virgindestinations.operation.collection.CollectionElementsDownloadOperationBucket;
import au.com.nordario.digital.virgindestinations.operation.collection.CollectionLoadElementsOperation;
import au.com.nordario.digital.virgindestinations.operation.collection.CollectionLoadMoreElementsOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.ClearPinFlagsOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionArticlesOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionBrowsePageOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionOperationList;
import au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionPagedChunksOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.SetPinInProgressOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.SetPinnedOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.SetPinnedWithErrorOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.UnpinCollectionOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.UpdatePinnedCollectionOperationList;
import au.com.nordario.digital.virgindestinations.operation.prefetch.PrefetchCardOperationList;
import au.com.nordario.digital.virgindestinations.operation.purge.AbstractPurgeOperation;
import au.com.nordario.digital.virgindestinations.operation.purge.ArticlePurgeOperation;
import au.com.nordario.digital.virgindestinations.operation.purge.CollectionPurgeOperation;
import au.com.nordario.digital.virgindestinations.operation.purge.SharedResourcePurgeOperation;
import au.com.nordario.digital.virgindestinations.operation.purge.UpdateAccessedTimeOperation;
import au.com.nordario.digital.virgindestinations.operation.refresh.CollectionRefreshOperation;
import au.com.nordario.digital.virgindestinations.operation.refresh.EntityRefreshOperation;
import au.com.nordario.digital.virgindestinations.operation.refresh.LayoutRefreshOperation;
import au.com.nordario.digital.virgindestinations.operation.refresh.SearchRefreshOperation;
import au.com.nordario.digital.virgindestinations.operation.update.CollectionUpdateCheckOperation;
import au.com.nordario.digital.virgindestinations.operation.update.CollectionVisibilityCheckOperation;
import au.com.nordario.digital.virgindestinations.operation.update.EntityUpdateCheckOperation;
import au.com.nordario.digital.virgindestinations.operation.update.PublicationUpdateCheckOperation;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;
import au.com.nordario.digital.virgindestinations.utils.DatabaseUtils;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.DownloadAndParseArticlesJsonOperation;
import au.com.nordario.digital.virgindestinations.utils.DpsActivity;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.StreamFactory;

import dagger.ObjectGraph;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance builds every operation. Each one is constructed, injected through the
 * application graph, postConstructed (which gives it its id and signals) and then registered with
 * the model object it changes, whose modification key it receives. Off the main thread the
 * registration waits for the owner's current state-changing operation to finish; on the main
 * thread it does not block.
 */
@Singleton
public class OperationFactory {

    /**
     * Every operation is injected through this graph, which is also where
     * DownloadAndParseArticlesJsonOperation comes from.
     */
    @Inject ObjectGraph _applicationGraph;
    /**
     * These collaborators are passed to the constructors of the operations that take them as
     * arguments; those operations are still injected through the graph afterwards in init.
     */
    @Inject DpsDownloadManager _downloadManager;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject SettingsService _settingsService;
    @Inject SignalFactory _signalFactory;
    @Inject FileUtils _fileUtils;
    @Inject DatabaseUtils _databaseUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject StreamFactory _streamFactory;
    @Inject PreferencesService _preferencesService;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject ArticleXmlReader _articleXmlReader;
    @Inject FolioXmlReader _folioXmlReader;
    @Inject ArticleManifestXmlReader _articleManifestXmlReader;
    @Inject ManifestJsonReader _manifestJsonReader;

    @Inject
    public OperationFactory() {
    }

    /**
     * Construct, inject, postConstruct, then register with the owner, in that order.
     */
    private <O extends Operation<?>> O init(O operation, OperationOwner owner) {
        // Injection comes first, so injected fields are set when postConstruct runs. postConstruct
        // comes before setOwner, so the operation's id and signals exist by the time the owner
        // registers it.
        _applicationGraph.inject(operation);
        operation.postConstruct();
        // Passes true off the main thread, so registration may wait for the owner's current
        // state-changing operation; on the main thread it passes false and does not block.
        operation.setOwner(owner, !_threadUtils.isMainThread());
        // Returns the same object with its concrete type, so every create method can return it
        // directly.
        return operation;
    }

    // Articles and shared resources

    public ArticleDownloadAndParseOperation createArticleDownloadAndParse(Article article, DownloadTaskProgressListener listener) throws IOException {
        // Owned by the article. The IOException can only come from the operation's constructor,
        // because init throws no checked exceptions; the same holds for every create method below
        // that declares it.
        return init(new ArticleDownloadAndParseOperation(article, listener, _downloadManager, _threadUtils, _settingsService, _fileUtils,
                _streamFactory, _articleXmlReader, _folioXmlReader, _articleViewUtils), article);
    }

    public ArticleDownloadAndParseOperationBucket createArticleDownloadAndParseOperationBucket(Article article, CollectionElement collectionElement, boolean isPrefetch) {
        // Takes no listener and no injected collaborators of its own. It is owned by the article,
        // not by the collection element it is given.
        return init(new ArticleDownloadAndParseOperationBucket(collectionElement, article, isPrefetch), article);
    }

    public ArticleDownloadAndParseOperationList createArticleDownloadAndParseOperationList(Article article, CollectionElement collectionElement,
            DownloadTaskProgressListener listener, boolean isPrefetch) {
        // Receives this factory, so any further operations it creates are built, injected and
        // registered the same way.
        return init(new ArticleDownloadAndParseOperationList(article, collectionElement, listener, isPrefetch, _preferencesService, this), article);
    }

    public ArticlePreDownloadOperation createArticlePreDownload(Article article, DownloadTaskProgressListener listener) throws IOException {
        // Takes only the download collaborators, not the file, stream or XML reader helpers the
        // full download and parse needs.
        return init(new ArticlePreDownloadOperation(article, listener, _downloadManager, _threadUtils, _settingsService), article);
    }

    public ArticleSharedResourcesDownloadOperationList createArticleSharedResourcesDownloadOperationList(Article article, CollectionElement collectionElement,
            DownloadTaskProgressListener listener, boolean isPrefetch) {
        // Owned by the article. The per-resource operations further down are owned by the shared
        // resource or its join row, so keys from this list are not the ones they accept.
        return init(new ArticleSharedResourcesDownloadOperationList(article, collectionElement, listener, isPrefetch), article);
    }

    public ArticleUpdateAndDownloadOperationList createArticleUpdateAndDownloadOperationList(Collection collection, CollectionElement collectionElement,
            Article article, boolean isPrefetch) {
        // Takes the collection and the collection element as arguments, but only the article is
        // the owner.
        return init(new ArticleUpdateAndDownloadOperationList(collection, collectionElement, article, isPrefetch), article);
    }

    public ArticleUpdateOperationList createArticleUpdateOperationList(Article article, Collection collection) {
        // Argument order here is article then collection, while the method above takes the
        // collection first.
        return init(new ArticleUpdateOperationList(article, collection), article);
    }

    public ManifestXmlDownloadOperation createManifestXmlDownload(Article article, Collection collection) throws IOException {
        // Gets the background executor besides the download manager. The collection is an argument
        // only; ownership stays with the article.
        return init(new ManifestXmlDownloadOperation(article, collection, _downloadManager, _threadUtils, _executor, _settingsService), article);
    }

    public ManifestXmlParseOperation createManifestXmlParse(Article article) {
        // Parses a manifest that is already on disk, so it takes file, stream and database helpers
        // and the manifest XML reader instead of the download manager.
        return init(new ManifestXmlParseOperation(article, _fileUtils, _databaseUtils, _streamFactory, _articleManifestXmlReader), article);
    }

    public ManifestJsonDownloadOperation createManifestJsonDownloadOperation(Article article, Collection collection) throws IOException {
        // The JSON counterpart of the XML manifest download, with the same collaborators and the
        // same article owner.
        return init(new ManifestJsonDownloadOperation(article, collection, _downloadManager, _threadUtils, _executor, _settingsService), article);
    }

    public ManifestJsonParseOperation createManifestJsonParseOperation(Article article) {
        // Uses the same injected ManifestJsonReader as the shared resource JSON parse below.
        return init(new ManifestJsonParseOperation(article, _fileUtils, _streamFactory, _manifestJsonReader), article);
    }

    public RefreshProductIdsOperation createRefreshProductIdsOperation(Article article) {
        // Owned by the article whose product ids it refreshes.
        return init(new RefreshProductIdsOperation(article), article);
    }

    public SetArticleSharedResourcesOperation createSetArticleSharedResourcesOperation(Article article) {
        // Owned by the article whose shared resource links it sets.
        return init(new SetArticleSharedResourcesOperation(article), article);
    }

    public SharedResourcesDownloadOperationBucket createSharedResourcesDownloadOperationBucket(Collection collection, Article article,
            DownloadTaskProgressListener listener) {
        // Owned by the article; the collection is passed along only as an argument.
        return init(new SharedResourcesDownloadOperationBucket(collection, article, listener), article);
    }

    public SharedResourceDownloadOperationList createSharedResourceDownloadOperationList(Collection collection, ArticleSharedResource articleSharedResource,
            DownloadTaskProgressListener listener) {
        // Owned by the ArticleSharedResource join row rather than by the article or the resource,
        // so only that join's key is handed to it.
        return init(new SharedResourceDownloadOperationList(collection, articleSharedResource, listener), articleSharedResource);
    }

    public SharedResourceJsonDownloadOperation createSharedResourceJsonDownloadOperation(Collection collection, Article article,
            SharedResource sharedResource) throws IOException {
        // Owned by the shared resource. The collection and article are arguments only, so changing
        // the article still needs an operation the article accepts.
        return init(new SharedResourceJsonDownloadOperation(collection, article, sharedResource, _downloadManager, _threadUtils, _executor,
                _settingsService), sharedResource);
    }

    public SharedResourceJsonParseOperation createSharedResourceJsonParseOperation(SharedResource sharedResource) {
        // Owned by the shared resource whose downloaded JSON it parses, with the same reader as
        // the article manifest JSON parse.
        return init(new SharedResourceJsonParseOperation(sharedResource, _fileUtils, _streamFactory, _manifestJsonReader), sharedResource);
    }

    public SharedResourceDownloadOperation createSharedResourceDownloadOperation(SharedResource sharedResource, DownloadTaskProgressListener listener)
            throws IOException {
        // Owned by the shared resource it downloads, which is also the owner of the JSON download
        // and parse above.
        return init(new SharedResourceDownloadOperation(sharedResource, listener, _downloadManager, _executor, _threadUtils, _settingsService),
                sharedResource);
    }

    /**
     * Owned by the tile, so it can run beside a download of the whole article.
     */
    public TileDownloadOperation createTileDownload(Article article, Tile tile, DownloadTaskProgressListener listener) throws IOException {
        return init(new TileDownloadOperation(article, tile, listener, _downloadManager, _threadUtils, _executor, _settingsService), tile);
    }

    /**
     * Owned by the tile: it runs inline inside the article's own state-changing download.
     */
    public TileSetDownloadedOperation createTileSetDownloadedOperation(Article article, Tile tile) {
        // Tile.validateKey also accepts keys its article accepts, so the tile's setters take this
        // operation's key as well as one from the article's download.
        return init(new TileSetDownloadedOperation(article, tile), tile);
    }

    public DownloadAndParseArticlesJsonOperation createDownloadAndParseArticlesJsonOperation() {
        // Fetched from the graph instead of built here, so this method neither postConstructs it
        // nor gives it an owner.
        return _applicationGraph.get(DownloadAndParseArticlesJsonOperation.class);
    }

    // Collections and entities

    public CollectionLoadElementsOperation createCollectionLoadElementsOperation(Collection collection, LoadAtTarget target) {
        // Owned by the collection. The refresh and search refresh below share that owner, so off
        // the main thread each registration waits for whichever of them is the collection's
        // current state-changing operation.
        return init(new CollectionLoadElementsOperation(collection, target), collection);
    }

    public CollectionLoadMoreElementsOperation createCollectionLoadMoreElementsOperation(ISignalingPagedChunk elements,
            ISignalingPagedChunk.LoadMoreOption option) {
        // Owned by the paged chunk it loads into rather than by a collection.
        return init(new CollectionLoadMoreElementsOperation(elements, option), elements);
    }

    public CollectionRefreshOperation createCollectionRefreshOperation(Collection collection) {
        // Owned by the collection it refreshes.
        return init(new CollectionRefreshOperation(collection), collection);
    }

    public SearchRefreshOperation createSearchRefreshOperation(Collection collection) {
        // Owned by the collection, the same owner as the plain collection refresh above.
        return init(new SearchRefreshOperation(collection), collection);
    }

    public EntityRefreshOperation createEntityRefreshOperation(Entity<?> entity) {
        // Works for an entity of any type; the entity is its own owner.
        return init(new EntityRefreshOperation(entity), entity);
    }

    public LayoutRefreshOperation createLayoutRefreshOperation(Layout layout) {
        // Owned by the layout it refreshes.
        return init(new LayoutRefreshOperation(layout), layout);
    }

    public <T extends Entity> EntityUpdateCheckOperation<T> createEntityUpdateCheckOperation(UnversionedReference<T> reference) {
        // Owned by the unversioned reference, not by the entity it points at.
        return init(new EntityUpdateCheckOperation<T>(reference), reference);
    }

    public PublicationUpdateCheckOperation createPublicationUpdateCheckOperation(UnversionedReference<Publication> reference) {
        // Owned by the reference to the publication, like the generic entity check above.
        return init(new PublicationUpdateCheckOperation(reference), reference);
    }

    public CollectionUpdateCheckOperation createCollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> reference,
            boolean isTopLevelCollection, boolean forceVisibilityCheck) {
        // The two flags are passed through unchanged; the owner is the FilteredCollection
        // reference.
        return init(new CollectionUpdateCheckOperation(reference, isTopLevelCollection, forceVisibilityCheck), reference);
    }

    public CollectionVisibilityCheckOperation createCollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> reference) {
        // Owned by the same kind of reference as the collection update check above.
        return init(new CollectionVisibilityCheckOperation(reference), reference);
    }

    public PrefetchCardOperationList createPrefetchCardOperationsList(Card card) {
        // Owned by the card's content element. Card.getContentElement reaches it through
        // getCollectionElement, which first reloads the element from the database for a card that
        // was deserialized.
        return init(new PrefetchCardOperationList(card, this), card.getContentElement());
    }

    // Entitlements and purchases

    public PurchaseOperation createPurchaseOperation(ContentElement<?> element, String productId, DpsActivity activity) {
        // Owned by the content element being bought. The product id and the activity the purchase
        // starts from are passed through unchanged.
        return init(new PurchaseOperation(element, productId, activity), element);
    }

    public RefreshEntitlementsOperation createRefreshEntitlementsOperation(ContentElement<?> element) {
        // Owned by the element whose entitlements it refreshes.
        return init(new RefreshEntitlementsOperation(element), element);
    }

    public RefreshOffersOperation createRefreshOffersOperation(ContentElement<?> element) {
        // Owned by the element, the same owner as the entitlement refresh above.
        return init(new RefreshOffersOperation(element), element);
    }

    // Sign-in: AuthenticationModel owns and starts these

    public SignInOperation createSignInOperation(String username, String password, String token) {
        // Injected and postConstructed in the same order as init, but no owner is set, so nothing
        // blocks here and no model object hands out a key.
        SignInOperation operation = new SignInOperation(username, password, token);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        return operation;
    }

    public SignOutOperation createSignOutOperation() {
        // Same steps as sign-in: it is injected and postConstructed, and gets no owner.
        SignOutOperation operation = new SignOutOperation();
        _applicationGraph.inject(operation);
        operation.postConstruct();
        return operation;
    }

    // Pinning

    public PinCollectionOperationList createPinCollectionOperationList(CollectionElement collectionElement, FilteredCollection collection) {
        // Owned by the collection being pinned; the collection element that points at it is an
        // argument only.
        return init(new PinCollectionOperationList(collectionElement, collection), collection);
    }

    public CollectionElementsDownloadOperationBucket createCollectionElementsDownloadOperationBucket(CollectionElement collectionElement,
            FilteredCollection collection) {
        // Owned by the collection whose elements it downloads, like the rest of the pinning
        // operations.
        return init(new CollectionElementsDownloadOperationBucket(collectionElement, collection), collection);
    }

    public PinCollectionArticlesOperation createPinCollectionArticlesOperation(CollectionElement collectionElement, FilteredCollection collection) {
        // The only pinning operation given the SignalFactory as an argument.
        return init(new PinCollectionArticlesOperation(collectionElement, collection, _signalFactory), collection);
    }

    public PinCollectionBrowsePageOperation createPinCollectionBrowsePageOperation(FilteredCollection collection, DownloadTaskProgressListener listener)
            throws IOException {
        // Downloads the browse page, so it takes the download collaborators plus DeviceUtils.
        return init(new PinCollectionBrowsePageOperation(collection, listener, _downloadManager, _executor, _threadUtils, _settingsService,
                _deviceUtils), collection);
    }

    public PinCollectionPagedChunksOperation createPinCollectionPagedChunksOperation(FilteredCollection collection) {
        // Owned by the collection whose paged chunks it pins.
        return init(new PinCollectionPagedChunksOperation(collection), collection);
    }

    public SetPinInProgressOperation createSetCollectionPinInProgressOperation(FilteredCollection collection) {
        // This and the next three operations each change one pin state of the collection. As
        // operations owned by the collection, off the main thread each waits for the collection's
        // current state-changing operation.
        return init(new SetPinInProgressOperation(collection), collection);
    }

    public SetPinnedOperation createSetCollectionPinnedOperation(FilteredCollection collection) {
        return init(new SetPinnedOperation(collection), collection);
    }

    public SetPinnedWithErrorOperation createSetCollectionPinnedWithErrorOperation(FilteredCollection collection) {
        return init(new SetPinnedWithErrorOperation(collection), collection);
    }

    public ClearPinFlagsOperation createClearPinFlagsOperation(FilteredCollection collection) {
        return init(new ClearPinFlagsOperation(collection), collection);
    }

    public UnpinCollectionOperation createUnpinCollectionOperation(FilteredCollection collection) {
        // Owned by the collection being unpinned.
        return init(new UnpinCollectionOperation(collection), collection);
    }

    public UpdatePinnedCollectionOperationList createUpdatePinnedCollectionOperation(CollectionElement collectionElement,
            FilteredCollection newCollection, FilteredCollection oldCollection) {
        // Owned by the new collection. The old one is passed only as an argument, so changing it
        // needs an operation that the old collection accepts.
        return init(new UpdatePinnedCollectionOperationList(collectionElement, newCollection, oldCollection), newCollection);
    }

    // Purging

    public ArticlePurgeOperation createPurgeOperation(Article article) {
        // These three overloads are picked at compile time from the argument's declared type; the
        // Purgeable overload below picks by runtime type.
        return init(new ArticlePurgeOperation(article), article);
    }

    public CollectionPurgeOperation createPurgeOperation(FilteredCollection collection) {
        return init(new CollectionPurgeOperation(collection), collection);
    }

    public SharedResourcePurgeOperation createPurgeOperation(SharedResource sharedResource) {
        return init(new SharedResourcePurgeOperation(sharedResource), sharedResource);
    }

    /**
     * Picks the purge operation for the purgeable's runtime type.
     */
    public AbstractPurgeOperation createPurgeOperation(Purgeable purgeable) {
        // Tests FilteredCollection, not Collection, so a plain Collection does not match here.
        if (purgeable instanceof Article) {
            return createPurgeOperation((Article) purgeable);
        } else if (purgeable instanceof FilteredCollection) {
            return createPurgeOperation((FilteredCollection) purgeable);
        } else if (purgeable instanceof SharedResource) {
            return createPurgeOperation((SharedResource) purgeable);
        }
        // Any other Purgeable, including null, which fails every instanceof test, ends here and
        // throws IllegalArgumentException.
        throw new IllegalArgumentException("Unhandled purgeable type: " + purgeable);
    }

    public UpdateAccessedTimeOperation createUpdateAccessedTimeOperation(Purgeable purgeable, long lastAccessedTime) {
        // Owned by the purgeable itself, whatever its type; the access time is passed through
        // unchanged.
        return init(new UpdateAccessedTimeOperation(purgeable, lastAccessedTime), purgeable);
    }
}
