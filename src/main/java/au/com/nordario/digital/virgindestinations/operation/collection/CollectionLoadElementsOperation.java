/*
 * Synchronously loads the page of a collection's elements that holds the given target, then
 * persists the collection so the loaded elements are saved. Any failure in either call leaves
 * doWork uncaught.
 */
package au.com.nordario.digital.virgindestinations.operation.collection;

import au.com.nordario.digital.virgindestinations.collectionview.controller.LoadAtTarget;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.operation.Operation;

public class CollectionLoadElementsOperation extends Operation<Void> {
    // -----------------------------------
    // FIELDS
    // -----------------------------------
    //

    private final Collection _collection;
    private final LoadAtTarget _loadAtTarget;

    public CollectionLoadElementsOperation(final Collection collection,
                                           final LoadAtTarget loadAtTarget) {
        super(true);
        _collection = collection;
        _loadAtTarget = loadAtTarget;
    }

    @Override
    protected void doWork() throws Throwable {
        // Loads elements at page containing target
        _collection.loadAtSync(_loadAtTarget);

        // Runs after the load, so what is saved includes the page just loaded.
        _collection.persist();
    }
}
