/*
 * Sets a filtered collection's pin state to PINNED_WITH_ERROR and persists it, skipping both when
 * that state is already set.
 */
package au.com.nordario.digital.virgindestinations.operation.pinning;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;

public class SetPinnedWithErrorOperation extends Operation<OperationProgress>
{
    private final FilteredCollection _collection;
    private final String _collectionId;

    public SetPinnedWithErrorOperation(FilteredCollection collection)
    {
        super(true);

        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable
    {
        // Unlike the in-progress operation, there is no PINNED check, so a collection that is
        // pinned is also moved to the error state.
        if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR))
        {
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s",
                    FilteredCollection.PinState.PINNED_WITH_ERROR, _collectionId);
            // Same key-and-owner call as the other set-state operations, followed by a persist so
            // the error state is saved before doWork returns.
            _collection.setPinState(_key, this, FilteredCollection.PinState.PINNED_WITH_ERROR);
            _collection.persist();
        }
    }

    @Override
    public String getThreadDescription()
    {
        return _collectionId;
    }
}
