/*
 * Clears a collection's pinned state: doWork sets the FilteredCollection's pin state to NONE,
 * using the inherited _key and this operation, and then persists it.
 */
package au.com.nordario.digital.virgindestinations.operation.pinning;

import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;

public class ClearPinFlagsOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    private final String _collectionId;

    public ClearPinFlagsOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        _collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
        // Persisting after the state change stores the cleared flag; any failure propagates out of
        // doWork as its Throwable.
        _collection.persist();
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
