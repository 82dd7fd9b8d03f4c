/*
 * Refreshes an article's metadata and entitlement data through an OperationList of four items:
 * article refresh, collection entitlement refresh, article product id refresh and article
 * entitlement refresh. Each check asks the injected ArticleViewUtils whether its step is due. Each
 * submit logs a debug line and returns an operation provided by the Article or Collection model,
 * rather than building one through a factory. The product id item is the only one that overrides
 * isFailureTerminal.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationList;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

public class ArticleUpdateOperationList extends OperationList {
    @Inject
    ArticleViewUtils _articleViewUtils;

    private final Collection _collection;
    private final Article _article;

    public ArticleUpdateOperationList(Article article, Collection collection) {
        _collection = collection;
        _article = article;
    }

    @Override
    public String getThreadDescription() {
        // The work is described by the article id alone.
        return _article.getId();
    }

    @Override
    protected OperationList.OperationListItem[] getItems() {
        // Define our update operation
        OperationList.OperationListItem articleRefresh = new OperationList.OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Whether metadata needs refreshing is left entirely to ArticleViewUtils, based on
                // the article alone.
                return _articleViewUtils.needsRefresh(_article);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Updating article metadata for %s", _article.getId());
                // Returns the model's operation as is; no start() is called here, unlike the
                // factory-built items in the other lists.
                return _article.refresh();
            }
        };

        OperationList.OperationListItem refreshCollectionEntitlements = new OperationList.OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // This synchronous collection test is separate from the entitlement tests used by
                // the last two items.
                return _articleViewUtils.needsSynchronousEntitlementRefresh(_collection, _article);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating collection entitlements for %s", _collection.getId());
                // Logs the collection id rather than the article id, since the refresh applies to
                // the collection.
                return _collection.refreshEntitlements();
            }
        };

        OperationList.OperationListItem refreshArticleProductIds = new OperationList.OperationListItem() {
            // A failed product id refresh does not stop the remaining items
            @Override
            public boolean isFailureTerminal() {
                return false;
            }

            @Override
            public boolean needsToPerformOperation() {
                // Both must need a refresh; for example, a collection that needs one with an
                // article that does not gives true && false, and the step is skipped.
                return _articleViewUtils.needsEntitlementRefresh(_collection)
                    && _articleViewUtils.needsEntitlementRefresh(_article);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article product ids for %s", _article.getId());
                return _article.refreshProductIds();
            }
        };

        OperationList.OperationListItem refreshArticleEntitlements = new OperationList.OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Same two-part test as the product id item, so both steps are due or skipped
                // under the same state; they differ only in failure handling.
                return _articleViewUtils.needsEntitlementRefresh(_collection)
                    && _articleViewUtils.needsEntitlementRefresh(_article);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article entitlements for %s", _article.getId());
                return _article.refreshEntitlements();
            }
        };

        // Article metadata is listed first, then collection entitlements, then product ids ahead
        // of article entitlements.
        return new OperationList.OperationListItem[]{articleRefresh, refreshCollectionEntitlements, refreshArticleProductIds, refreshArticleEntitlements};
    }
}
