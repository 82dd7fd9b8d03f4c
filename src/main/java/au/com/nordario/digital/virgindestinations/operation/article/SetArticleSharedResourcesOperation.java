/*
 * Copies the article's shared resources from its parsed JSON manifest into the article, marks the
 * SHARED_RESOURCE_OBJECTS part as downloaded and persists the article. That downloaded flag limits
 * the work to a single pass: once the part is marked, doWork does nothing.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;

import java.util.ArrayList;

public class SetArticleSharedResourcesOperation extends Operation<OperationProgress> {

    private final Article _article;

    public SetArticleSharedResourcesOperation(Article article) {
        super(true);
        _isCancelable = true;
        _article = article;
    }

    @Override
    public void doWork() throws Throwable {
        if(!_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS)) {
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning set shared resource operation for article %s", _article.getId());

            // The values are copied into a new ArrayList, so the list the article receives does
            // not change when the manifest map changes later.
            _article.setArticleSharedResources(_key,
                    new ArrayList<>(_article.getManifestJson().articleSharedResources.values()));
            _article.setDownloaded(_key, this, Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
            // persist runs only after both the resources and the downloaded flag have been set on
            // the article.
            _article.persist();

            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed set shared resource operation for article %s", _article.getId());
        }
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
