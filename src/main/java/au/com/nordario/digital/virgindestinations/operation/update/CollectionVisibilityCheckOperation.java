/*
 * Builds a descriptor from the current collection's id and self link and asks the entitlement
 * service for the visibility of its restricted content. It never fetches a new version from the
 * delivery service. The response sets the reference's visibility expiry, and the factory's
 * filtered collection for that descriptor becomes the reference's latest.
 */
package au.com.nordario.digital.virgindestinations.operation.update;

import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;

import javax.inject.Inject;

/**
 * Checks only the visibility of a collection; no new version of the collection is loaded.
 */
public class CollectionVisibilityCheckOperation extends EntityUpdateCheckOperation
{
    @Inject
    EntitlementService _entitlementService;

    private UnversionedReference<FilteredCollection> _collection;

    public CollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> collection)
    {
        super(collection);

        _collection = collection;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // Start from the current collection
        FilteredCollection currentEntity = _collection.getCurrent();

        // Create a CollectionDescriptor from the existing data
        CollectionDescriptor desc = new CollectionDescriptor();
        desc.entityId = currentEntity.getEntityId();
        desc.selfHref = currentEntity.getEdsCollection().getSelfHref();
        // A descriptor built from local data is marked as not sideloaded.
        desc.isSideloaded = false;

        // Visibility is computed from the restricted content metadata of the current entity, not
        // from a freshly fetched descriptor.
        desc.contentVisibilityResponse = _entitlementService.getContentVisibility(_collection.getCurrent().getRestrictedContentMetadataMap());
        if (desc.contentVisibilityResponse != null)
        {
            // Expiry is timestamp plus duration, so 2000 + 300 yields 2300; a null response leaves
            // the previous expiry unchanged.
            _collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
        }

        // The factory resolves the entity from this locally built descriptor and its new
        // visibility response.
        FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
        latestEntity.persist();

        _collection.setLatest(latestEntity);
        _collection.persist();
    }

    @Override
    public String getThreadDescription()
    {
        return _collection.toString();
    }
}
