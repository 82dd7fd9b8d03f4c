/*
 * Supplies, in a fixed order, the three steps that bring one shared resource of an article onto
 * the device: download its manifest JSON, parse that JSON, then download the resource files. Each
 * step checks state held on the shared resource to decide whether it still has to run, so a step
 * already done is skipped on a later pass. The collection, article, shared resource and progress
 * listener are captured once at construction and reused by each step.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.SharedResource;
import au.com.nordario.digital.virgindestinations.model.joins.ArticleSharedResource;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationList;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;

public class SharedResourceDownloadOperationList extends OperationList
{
    private final Collection _collection;
    private final Article _article;
    private final SharedResource _sharedResource;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    public SharedResourceDownloadOperationList(final Collection collection,
                                               final ArticleSharedResource articleSharedResource,
                                               FileListDownloadOperation.DownloadTaskProgressListener progressListener)
    {
        _collection = collection;
        // Only the article and shared resource are taken from the join object; the join itself is
        // not kept.
        _article = articleSharedResource.getArticle();
        _sharedResource = articleSharedResource.getSharedResource();
        _progressListener = progressListener;
    }

    @Override
    protected OperationListItem[] getItems()
    {
        OperationListItem jsonDownload = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Skipped once the JSON part is flagged downloaded, the flag that
                // SharedResourceJsonDownloadOperation sets on success.
                return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                // The operation is obtained from the shared resource rather than built here, and
                // it is resumed before being handed back.
                Operation op = _sharedResource.getOrCreateSharedResourceJsonDownloadOperation(_collection, _article);
                op.resume();
                return op;
            }
        };

        OperationListItem jsonParse = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Parsing is needed only while the shared resource holds no manifest descriptor;
                // SharedResourceJsonParseOperation sets one via setManifestJson.
                return _sharedResource.getManifestJson() == null;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                Operation op = _sharedResource.getOrCreateSharedResourceJsonParseOperation();
                op.resume();
                return op;
            }
        };

        OperationListItem primaryDownload = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Skipped once the JSON_RESOURCES part is flagged downloaded.
                return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON_RESOURCES);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                // Of the three steps, only this one receives the progress listener.
                Operation op = _sharedResource.getOrCreateSharedResourceDownloadOperation(_progressListener);
                op.resume();
                return op;
            }
        };

        // The order matters, because the parse step reads the manifest.json under the shared
        // resource root that the first step saves there.
        return new OperationListItem[] { jsonDownload, jsonParse, primaryDownload };
    }

}
