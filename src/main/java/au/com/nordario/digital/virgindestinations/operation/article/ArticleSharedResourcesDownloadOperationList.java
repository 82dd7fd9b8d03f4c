/*
 * Brings an article's shared resources up to date through an OperationList of four items: fetch
 * the manifest JSON, parse it, download shared resources not yet installed, and record the shared
 * resources on the article. Each item decides from the article's current state whether it is
 * needed, then builds its operation through the injected OperationFactory, starts it and returns
 * it. The prefetch flag switches off the last two items, so a prefetch at most fetches and parses
 * the manifest. The factory field is filled by injection after construction, so every
 * submitOperation relies on injection having run.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.joins.ArticleSharedResource;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationList;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;

import javax.inject.Inject;

public class ArticleSharedResourcesDownloadOperationList extends OperationList {
    @Inject
    OperationFactory _operationFactory;

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    private final boolean _isPrefetch;

    public ArticleSharedResourcesDownloadOperationList(Article article, CollectionElement collectionElement,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener, boolean isPrefetch) {
        _collectionElement = collectionElement;
        _article = article;
        _progressListener = progressListener;
        _isPrefetch = isPrefetch;
    }

    @Override
    public String getThreadDescription() {
        // Describes the work by the article id alone, so lists built for different collections
        // holding the same article report the same description.
        return _article.getId();
    }

    @Override
    protected OperationList.OperationListItem[] getItems() {
        OperationList.OperationListItem manifestJsonDownload = new OperationList.OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Runs when an upgrade is pending or the shared-resource part is not yet marked
                // downloaded; unlike the last two items, it ignores the prefetch flag.
                return _article.isUpgradePending()
                    || !_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation op = _operationFactory.createManifestJsonDownloadOperation(_article, _collectionElement.getCollection());
                // The operation is started before it is returned, and start() is declared to throw
                // DoubleStartException, so a given operation object must be started only once.
                op.start();
                return op;
            }
        };

        OperationList.OperationListItem manifestJsonParse = new OperationList.OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Reparses when there is no manifest yet or when its shared resource count differs
                // from the article's; for example, a manifest listing 3 against 2 recorded on the
                // article gives 3 != 2 and a parse.
                return _article.getManifestJson() == null
                        || _article.getManifestJson().sharedResources.size() != _article.getArticleSharedResources().size();
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
                Operation op = _operationFactory.createManifestJsonParseOperation(_article);
                op.start();
                return op;
            }
        };

        OperationList.OperationListItem sharedResourceDownloads = new OperationList.OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                boolean needed = false;

                // During prefetch this item is never needed, whatever is installed.
                if (!_isPrefetch) {
                    // Reads the parsed manifest without a null check, so outside prefetch it
                    // relies on a manifest being present; an empty map leaves needed false.
                    for (ArticleSharedResource resource : _article.getManifestJson().articleSharedResources.values()) {
                        if (!resource.getSharedResource().isInstalled()) {
                            // A single missing resource is enough to need the download, so the
                            // scan stops at the first one.
                            needed = true;
                            break;
                        }
                    }
                }

                return needed;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
                // The progress listener given to the constructor is passed on here; no other item
                // uses it.
                Operation op = _operationFactory.createSharedResourcesDownloadOperationBucket(_collectionElement.getCollection(), _article, _progressListener);
                op.start();
                return op;
            }
        };

        OperationList.OperationListItem setArticleSharedResources = new OperationList.OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                if (!_isPrefetch) {
                    // Outside prefetch, this runs whenever the shared-resource part is not yet
                    // marked downloaded, even if no resource needed downloading.
                    return !_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
                } else {
                    return false;
                }
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation op = _operationFactory.createSetArticleSharedResourcesOperation(_article);
                op.start();
                return op;
            }
        };

        // Both the parse check and the resource scan read the manifest, so they are listed after
        // the manifest download.
        return new OperationList.OperationListItem[] {
            manifestJsonDownload,
            manifestJsonParse,
            sharedResourceDownloads,
            setArticleSharedResources
        };
    }
}
