/*
 * Refreshes a search collection. After the collection's dependencies are handled, it rejects a
 * result that has no items, then tags the descriptor as a search carrying the collection's
 * keyword. The parent then compares versions and stores the result.
 */
package au.com.nordario.digital.virgindestinations.operation.refresh;

import au.com.nordario.digital.virgindestinations.ViewerExceptionCode;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.operation.exceptions.ModelObjectException;

public class SearchRefreshOperation extends CollectionRefreshOperation {

    private final Collection _collection;
    public SearchRefreshOperation(Collection collection)
    {
        super(collection);
        _collection = collection;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        // Runs first, so dependencies are updated even when the search then fails for having no
        // results.
        super.processDependencies(newDesc);

        CollectionDescriptor cd = (CollectionDescriptor)newDesc;

        // A total of zero or less throws, which ends the refresh before the parent compares
        // versions. For example, a total of 0 raises SEARCH_COLLECTION_NO_RESULTS, and the
        // descriptor is never tagged.
        if (cd.elements.totalNumberOfItems.intValue() <= 0) {
            // The descriptor is tagged in place, so the version check and any entity created from
            // it see it as a search with this keyword.
            throw new ModelObjectException(
                    ViewerExceptionCode.SEARCH_COLLECTION_NO_RESULTS,
                    "Elements list contain zero results", null);
        }
        ((CollectionDescriptor) newDesc).isSearch = true;
        ((CollectionDescriptor)newDesc).searchKeyword = _collection.getSearchKeyword();
    }

}
