/*
 * Replaces a pinned collection with a newer one through three list steps: clear the old
 * collection's pin flags, pin the new collection, then unpin the old one. Every step reports that
 * it needs to run, so no step is skipped because of the current pin state. The pin and unpin steps
 * go through the injected pin manager, which returns the operation, while the first step resumes
 * the old collection's own cached operation.
 */
package au.com.nordario.digital.virgindestinations.operation.pinning;

import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationList;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;

import javax.inject.Inject;

/**
 * To avoid any state conflicts when updating a pinned collection we must:
 * 1) clear the pin flags on the old collection
 * 2) pin the new collection and wait for the op to complete (even if it fails)
 * 3) unpin the old collection
 */
public class UpdatePinnedCollectionOperationList extends OperationList
{
    /**
     * Steps two and three both use this, so it must be injected before the items are submitted.
     */
    @Inject
    PinManager _pinManager;

    /**
     * Passed only to pinCollection, along with the new collection.
     */
    private final CollectionElement _collectionElement;
    private final FilteredCollection _newCollection;
    private final FilteredCollection _oldCollection;

    public UpdatePinnedCollectionOperationList(CollectionElement collectionElement,
            FilteredCollection newCollection, FilteredCollection oldCollection)
    {
        _collectionElement = collectionElement;
        _newCollection = newCollection;
        _oldCollection = oldCollection;
    }

    @Override
    protected OperationListItem[] getItems()
    {
        OperationListItem setUnpinInProgressOnOldCollection = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Always true, so the flags are cleared even when the old collection never
                // finished pinning.
                return true;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                // Reused or created by the old collection and then resumed, the same pattern the
                // pin list uses for its state steps.
                Operation op = _oldCollection.getOrCreateClearPinFlagsOperation();
                op.resume();
                return op;
            }
        };

        OperationListItem pinNewCollection = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                return true;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                // The operation from pinCollection is returned as is, with no resume or start
                // here.
                return _pinManager.pinCollection(_collectionElement, _newCollection);
            }

            @Override
            public boolean isFailureTerminal()
            {
                // Returning false marks a failure of this step as non-terminal, which lets the old
                // collection still be unpinned after a failed pin.
                return false;
            }
        };

        OperationListItem unPinOldCollection = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                return true;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                // The operation from unpinCollection is likewise returned without being started
                // here.
                return _pinManager.unpinCollection(_oldCollection);
            }
        };

        return new OperationListItem[] { setUnpinInProgressOnOldCollection, pinNewCollection,
                unPinOldCollection };
    }

    @Override
    public String getThreadDescription()
    {
        // The thread is named after the new collection, not the old one.
        return _newCollection.getName();
    }
}
