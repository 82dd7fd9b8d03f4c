/*
 * Refreshes a collection through the parent refresh flow and, once a descriptor has been parsed,
 * asks the injected helper to update the collection's dependencies. The parent calls this before
 * it compares versions or stores anything.
 */
package au.com.nordario.digital.virgindestinations.operation.refresh;

import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionRefreshOperation extends EntityRefreshOperation
{
    @Inject
    CollectionDependencyHelper _helper;

    private final Collection _collection;

    public CollectionRefreshOperation(Collection collection)
    {
        super(collection);
        _collection = collection;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {
        CollectionDescriptor cd = (CollectionDescriptor)newDesc;
        // The descriptor must be a CollectionDescriptor, or the cast throws. The second argument
        // is always false here. The third is true when the response has no visibility answer or
        // that answer has no visibility map.
        _helper.updateDependencies((CollectionDescriptor)newDesc, false,
                cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null);
    }
}
