/*
 * Pins a filtered collection for offline use by returning four steps in order: mark the pin as in
 * progress, fetch every page of the collection, download its elements, then mark it pinned. Each
 * step checks the collection's pin state to decide whether it still has to run. The first step is
 * gated on NONE or PINNED_WITH_ERROR, and the other three on PIN_IN_PROGRESS. The two download
 * steps send failures to a shared handler, which marks the collection pinned-with-error when the
 * failure is unrecoverable. The factory and pin helpers are field-injected, so they stay null
 * until injection has run.
 */
package au.com.nordario.digital.virgindestinations.operation.pinning;

import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinUtils;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationList;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.exceptions.DistributionException;

import javax.inject.Inject;

public class PinCollectionOperationList extends OperationList
{
    /**
     * Builds the element-download operation for the third step.
     */
    @Inject
    OperationFactory _operationFactory;

    /**
     * Used by the failure handler to tell recoverable download errors from unrecoverable ones.
     */
    @Inject
    PinUtils _pinUtils;

    private final CollectionElement _collectionElement;
    private final FilteredCollection _collection;

    /**
     * The collection element is only passed on to the element-download operation; the collection
     * supplies the pin state and the other three operations.
     */
    public PinCollectionOperationList(CollectionElement collectionElement, FilteredCollection collection)
    {
        _collectionElement = collectionElement;
        _collection = collection;
    }

    public Collection getCollection()
    {
        return _collection;
    }

    /**
     * Each call builds new item objects, but they all read the same final fields, so they always
     * act on the same collection.
     */
    @Override
    protected OperationListItem[] getItems()
    {
        OperationListItem setPinInProgress = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // A collection left pinned-with-error is treated like an unpinned one, so pinning
                // it again starts over from this first step.
                return _collection.isPinStateSet(FilteredCollection.PinState.NONE)
                       || _collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                // The collection hands back its existing set-in-progress operation or a new one,
                // and resume() runs it; start() is used only for the factory-made download bucket.
                Operation op = _collection.getOrCreateSetPinInProgressOperation();
                op.resume();
                return op;
            }
        };

        OperationListItem downloadCollectionPagedChunks = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Gated on the state that the first step sets, so paging only happens once the
                // collection is marked in progress.
                return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                Operation op = _collection.getOrCreatePinPagedChunksOperation();
                op.resume();
                return op;
            }
            @Override
            public void onFailure(Operation op) throws Exception
            {
                // The qualified call reaches the list's private handler instead of recursing into
                // this item's own onFailure.
                PinCollectionOperationList.this.onFailure(op);
            }
        };

        OperationListItem downloadCollectionElements = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                // A new operation is made on every submit, unlike the other three steps, which go
                // through the collection's getOrCreate methods.
                Operation op = _operationFactory.createCollectionElementsDownloadOperationBucket(
                        _collectionElement, _collection);
                op.start();
                return op;
            }
            @Override
            public void onFailure(Operation op) throws Exception
            {
                PinCollectionOperationList.this.onFailure(op);
            }
        };

        OperationListItem setPinned = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Same gate as the download steps, but this item has no onFailure override, so a
                // failure here does not mark the collection pinned-with-error.
                return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                Operation op = _collection.getOrCreateSetPinnedOperation();
                op.resume();
                return op;
            }
        };

        return new OperationListItem[] { setPinInProgress, downloadCollectionPagedChunks,
                downloadCollectionElements, setPinned };
    }

    /**
     * Only a DistributionException that the pin helpers call unrecoverable changes state; any
     * other throwable, or none, leaves the pin state as it is. The handler waits for the set-error
     * operation, so the new state is in place before it returns.
     */
    private void onFailure(Operation op) throws Exception
    {
        Throwable throwable = op.getThrowable();

        if (throwable instanceof DistributionException
            && !_pinUtils.isRecoverableException((DistributionException) throwable))
        {
            Operation operation = _collection.getOrCreateSetPinnedWithErrorOperation();
            operation.start();
            operation.waitForCompletion();
        }
    }

    @Override
    public String getThreadDescription()
    {
        return _collection.getName();
    }
}
