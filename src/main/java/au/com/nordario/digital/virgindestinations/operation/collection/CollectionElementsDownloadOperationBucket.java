/*
 * Pins a filtered collection through two operation-bucket items, returned in order: the browse
 * page, then the articles of the collection element. The browse-page item reports that it needs no
 * work once the collection says that part is downloaded. The articles item always asks to run.
 * Only the articles operation's progress reaches the bucket, through a shared handler. The bucket
 * supplies no initial progress and does nothing extra on success or failure.
 */
package au.com.nordario.digital.virgindestinations.operation.collection;

import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadProgress;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationBucket;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.signal.Signal;

import javax.inject.Inject;

public class CollectionElementsDownloadOperationBucket extends OperationBucket {

    // -----------------------------------
    // FIELDS
    // -----------------------------------
    //

    @Inject OperationFactory _operationFactory;

    private final CollectionElement _collectionElement;
    private final FilteredCollection _collection;
    /**
     * One handler is shared by the operation it is attached to. Each dispatch casts that
     * operation's progress to OperationProgress and passes it to updateProgress.
     */
    private final Signal.Handler<Operation> _progressHandler = new Signal.Handler<Operation>() {
        @Override
        public void onDispatch(final Operation operation) {
            updateProgress((OperationProgress)operation.getProgress());
        }
    };

    public CollectionElementsDownloadOperationBucket(final CollectionElement collectionElement,
                                                     final FilteredCollection collection) {
        _collectionElement = collectionElement;
        _collection = collection;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        OperationBucketItem downloadBrowsePage = new OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Returns false once the BROWSE_PAGE part is marked downloaded, so that item asks
                // for no operation.
                return !_collection.isDownloaded(FilteredCollection.DownloadPart.BROWSE_PAGE);
            }

            @Override
            public Operation submitOperation(final FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener) throws Exception {
                Operation op;
                // The browse-page operation gets null as its second argument and no progress
                // handler, so it adds nothing to this bucket's progress.
                op = _operationFactory.createPinCollectionBrowsePageOperation(_collection, null);
                op.start();

                return op;
            }
        };

        OperationBucketItem downloadArticles = new OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                // No downloaded check is made, so the articles step asks to run every time the
                // items are consulted.
                return true;
            }

            @Override
            public Operation submitOperation(final FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener) throws Exception {
                Operation op;
                op = _operationFactory.createPinCollectionArticlesOperation(_collectionElement, _collection);
                // The handler is attached before start, so progress dispatched as soon as the
                // operation begins still reaches the bucket.
                op.getProgressSignal().add(_progressHandler);
                op.start();
                return op;
            }
        };


        OperationBucketItem[] items = {
                downloadBrowsePage,
                downloadArticles
        };

        return items;
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        // Returns null, so the bucket starts with no download progress of its own.
        return null;
    }

    @Override
    protected void onOperationSuccess() {
    }

    @Override
    protected void onOperationFailure() {
    }

    @Override
    public String getThreadDescription() {
        return _collection.getId();
    }
}
