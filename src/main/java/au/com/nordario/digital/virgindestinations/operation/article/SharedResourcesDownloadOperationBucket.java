/*
 * Builds one work item for each shared resource listed in an article's parsed manifest. Each item
 * starts a SharedResourceDownloadOperationList for its resource unless that resource is already
 * installed. The article's manifest must already be parsed, because getItems reads
 * getManifestJson() without a null check. The operation factory is injected after construction and
 * is first used when an item is submitted.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.joins.ArticleSharedResource;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadProgress;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationBucket;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SharedResourcesDownloadOperationBucket extends OperationBucket
{
    private final Collection _collection;
    private final Article _article;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    @Inject
    OperationFactory _operationFactory;

    public SharedResourcesDownloadOperationBucket(Collection collection,
                                                  Article article,
                                                  FileListDownloadOperation.DownloadTaskProgressListener progressListener)
    {
        _collection = collection;
        _article = article;
        _progressListener = progressListener;
    }

    @Override
    protected OperationBucketItem[] getItems()
    {
        List<OperationBucketItem> itemList = new ArrayList<OperationBucketItem>();
        // Items follow the iteration order of the map's values. An empty map gives an empty array,
        // and a null manifest throws NullPointerException here.
        for(final ArticleSharedResource articleSharedResource : _article.getManifestJson().articleSharedResources.values())
        {
            itemList.add(new OperationBucketItem()
            {
                @Override
                public boolean needsToPerformOperation() {
                    // Only shared resources that are not yet installed need an operation.
                    return !articleSharedResource.getSharedResource().isInstalled();
                }

                @Override
                public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception
                {
                    // The listener given at construction is passed on, not the one supplied to
                    // this method.
                    Operation op = _operationFactory.createSharedResourceDownloadOperationList(_collection, articleSharedResource, _progressListener);
                    // The new list operation is started with start(), while the steps inside it
                    // call resume() on their operations.
                    op.start();
                    return op;
                }
            });
        }
        // The list is copied into an array of the same size, keeping the order.
        OperationBucketItem[] items = new OperationBucketItem[itemList.size()];
        for( int i = 0; i < items.length; ++i )
            items[i] = itemList.get(i);
        return items;
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        // No initial progress is supplied for this bucket.
        return null;
    }

    @Override
    protected void onOperationSuccess() { }

    @Override
    protected void onOperationFailure() { }

    @Override
    public String getThreadDescription()
    {
        // The thread is labelled with the article id, not with a shared resource id.
        return _article.getId();
    }

}
