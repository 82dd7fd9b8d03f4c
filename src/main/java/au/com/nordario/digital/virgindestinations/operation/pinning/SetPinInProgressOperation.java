/*
 * Moves a filtered collection's pin state to PIN_IN_PROGRESS and persists it, leaving a collection
 * that is already PINNED untouched.
 */
package au.com.nordario.digital.virgindestinations.operation.pinning;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;

public class SetPinInProgressOperation extends Operation<OperationProgress>
{
    private final FilteredCollection _collection;
    private final String _collectionId;

    public SetPinInProgressOperation(FilteredCollection collection)
    {
        super(true);

        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable
    {
        // Guarding on PINNED keeps a finished pin from going back to in progress, while any other
        // state, PINNED_WITH_ERROR included, is overwritten.
        if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED))
        {
            DpsLog.v(DpsLogCategory.PINNING,  "Setting flag %s on Collection %s",
                    FilteredCollection.PinState.PIN_IN_PROGRESS, _collectionId);

            // The state change is made with the operation's key and the operation itself as well
            // as the new state.
            _collection.setPinState(_key, this, FilteredCollection.PinState.PIN_IN_PROGRESS);
            // The change is saved before doWork returns, so the operation ends with the flag
            // persisted.
            _collection.persist();
        }
    }

    @Override
    public String getThreadDescription()
    {
        return _collectionId;
    }
}
