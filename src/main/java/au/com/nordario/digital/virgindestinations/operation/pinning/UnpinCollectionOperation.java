/*
 * Unpins a filtered collection. It first clears the pin state to NONE and saves it. While purge
 * operations are blocked, it removes the collection as a purge blocker from each purgeable element
 * in its chunks and from the collection itself. It then lifts the block and dismisses the download
 * notification. The purge manager and pin helpers are field-injected and must be set before doWork
 * runs.
 */
package au.com.nordario.digital.virgindestinations.operation.pinning;

import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinUtils;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.Purgeable;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;

import java.util.List;

import javax.inject.Inject;

public class UnpinCollectionOperation extends Operation<OperationProgress>
{
    @Inject
    PurgeManager _purgeManager;

    @Inject
    PinUtils _pinUtils;

    private final FilteredCollection _collection;
    private final String _collectionId;

    public UnpinCollectionOperation(FilteredCollection collection)
    {
        super(true);
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable
    {
        DpsLog.v(DpsLogCategory.PINNING,  "Clearing pin state on Collection %s", _collectionId);

        // mark the collection as being unpinned
        _collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
        // NONE is persisted before any purge bookkeeping starts, so the cleared state is saved
        // even if a later step throws.
        _collection.persist();

        // Block purge operations whilst unpinning is in progress.
        _purgeManager.addPurgeOperationBlocker(this);

        // remove this collection as a purge blocker of all its purgeable content elements
        List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
        // Only elements held in the collection's current chunks are visited.
        for (ISignalingPagedChunk chunk : chunks)
        {
            List<CollectionElement> collectionElements = chunk.getElements();
            for (CollectionElement collectionElement : collectionElements)
            {
                ContentElement contentElement = collectionElement.getContentElement();

                // Content elements that are not Purgeable are skipped.
                if (contentElement instanceof Purgeable)
                {
                    // The collection is named as the blocker to remove, with the same two flags
                    // used when the collection itself is unregistered below.
                    _purgeManager.unregisterPurgeBlocker((Purgeable) contentElement, _collection, true, false);
                }
            }
        }

        // unregister the collection
        _purgeManager.unregisterPurgeBlocker(_collection, _collection, true, false);

        // remove the block on purge operations
        _purgeManager.removePurgeOperationBlocker(this);

        // Dismiss the swipable notification for download progress.
        _pinUtils.dismissSwipeableDownloadNotification(_collection);
    }

    @Override
    public String getThreadDescription()
    {
        return _collectionId;
    }
}
