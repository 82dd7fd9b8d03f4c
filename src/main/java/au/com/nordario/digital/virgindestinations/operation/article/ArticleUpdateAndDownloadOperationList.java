/*
 * Brings one article of a collection up to date and then makes sure its content is downloaded and
 * parsed, using an OperationList with two items listed in that order. The update item fires for
 * shell articles or when ArticleViewUtils says an update is due, and submits a nested update list
 * built by the factory. The download item fires when the article is not installed or not parsed,
 * unless this is a prefetch of an article without entitlement. Both injected fields must be set
 * before the items are used.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationList;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

public class ArticleUpdateAndDownloadOperationList extends OperationList {
    @Inject
    ArticleViewUtils _articleViewUtils;
    @Inject
    OperationFactory _operationFactory;

    private final Collection _collection;
    private final CollectionElement _collectionElement;
    private final Article _article;
    private final boolean _isPrefetch;

    /**
     * The collection and the collection element are kept separately: the update item passes the
     * collection, and the download item passes the element.
     */
    public ArticleUpdateAndDownloadOperationList(Collection collection, CollectionElement collectionElement, Article article, boolean isPrefetch) {
        _collection = collection;
        _collectionElement = collectionElement;
        _article = article;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationList.OperationListItem[] getItems() {
        // Define our update operation
        OperationList.OperationListItem articleUpdate = new OperationList.OperationListItem() {
            // Article update required for a shell article or when needsUpdateOperation() says so
            @Override
            public boolean needsToPerformOperation() {
                return _article.isShell()
                    || _articleViewUtils.needsUpdateOperation(_article, _collection);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                // The update is itself an operation list built by the factory, started here before
                // it is returned.
                Operation op = _operationFactory.createArticleUpdateOperationList(_article, _collection);
                op.start();
                return op;
            }
        };

        OperationList.OperationListItem articleDownload = new OperationList.OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // An article download will not be required anyway if it is already downloaded and parsed
                // if prefetch is set and the article is not entitled don't download
                return (!_article.isInstalled(true) || !_article.isParsed())
                        && (!_isPrefetch || _article.isEntitled());
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                // The prefetch flag is passed on, so the download-and-parse bucket receives it as
                // well.
                Operation op = _operationFactory.createArticleDownloadAndParseOperationBucket(_article, _collectionElement, _isPrefetch);
                op.start();
                return op;
            }
        };

        return new OperationList.OperationListItem[]{
                articleUpdate,
                articleDownload,
        };
    }
}
