/*
 * Loads a collection page by page until its leading chunk reports itself complete, waiting for
 * each load to finish before asking for the next. A failed page load ends the operation by
 * rethrowing that load's error. The operation is marked cancelable and pausable, and the
 * interruption check at the top of each loop pass is where a request to stop can take effect.
 */
package au.com.nordario.digital.virgindestinations.operation.pinning;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.operation.collection.CollectionLoadMoreElementsOperation;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;

public class PinCollectionPagedChunksOperation extends Operation<OperationProgress>
{
    private final Collection _collection;
    private final String _collectionId;

    public PinCollectionPagedChunksOperation(Collection collection)
    {
        super(false);

        _isCancelable = true;
        _isPausable = true;

        _collection = collection;
        // The id is read once and reused for log lines and the thread description.
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable
    {
        ISignalingPagedChunk leadingChunk = _collection.getLeadingChunk();

        while (!leadingChunk.isComplete())
        {
            // Checked before each page request, so a cancel or pause lands between pages rather
            // than during a load.
            checkForInterruption();

            DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Fetching the next page of collection %s", leadingChunk.currentSize(), leadingChunk.totalSize(), _collectionId);

            CollectionLoadMoreElementsOperation op = _collection.loadMoreElements(leadingChunk,
                    ISignalingPagedChunk.LoadMoreOption.NEXT);
            op.waitForCompletion();

            if (op.getState() == OperationState.FAILED)
            {
                Throwable throwable = op.getThrowable();

                // A failed load that recorded no throwable still fails this operation, with a
                // message naming the collection.
                if (throwable == null)
                {
                    throwable = new Exception("Failed to fetch the next page of collection " + _collectionId);
                }

                throw throwable;
            }

            // The leading chunk is re-read after each load, so the loop tests the chunk the
            // collection reports now rather than the one held before the load.
            leadingChunk = _collection.getLeadingChunk();
        }

        // If the chunk was already complete at the start, the loop is skipped and only this line
        // runs.
        DpsLog.v(DpsLogCategory.PINNING,  "Chunk size %d/%d. Finished fetching pages for collection %s", leadingChunk.currentSize(), leadingChunk.totalSize(), _collectionId);
    }

    @Override
    public String getThreadDescription()
    {
        return _collectionId;
    }
}
