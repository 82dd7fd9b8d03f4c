/*
 * Refreshes a filtered collection by fetching its latest descriptor, reusing or recomputing its
 * content visibility, and storing the resulting entity. doWork does nothing for search
 * collections. Otherwise it fetches through the inherited getLatestVersion and decides whether the
 * cached visibility map is still usable. It lets the injected helper resolve dependencies only
 * when the factory has no matching filtered collection, then persists the entity and points the
 * reference at it. processDependencies also tells the helper whether visibility data is missing.
 */
package au.com.nordario.digital.virgindestinations.operation.update;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.ContentVisibilityResponse;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.FilteredCollectionData;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionUpdateCheckOperation extends EntityUpdateCheckOperation
{
    @Inject
    CollectionDependencyHelper _helper;

    private UnversionedReference<FilteredCollection> _collection;
    private boolean                _isTopLevelCollection;
    private boolean                _forceVisibilityCheck;

    public CollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> collection, boolean isTopLevelCollection, boolean forceVisibilityCheck)
    {
        super(collection);
        _collection = collection;
        _isTopLevelCollection = isTopLevelCollection;
        _forceVisibilityCheck = forceVisibilityCheck;
    }

    @Override
    protected void doWork() throws Throwable
    {
        if (!_collection.getCurrent().isSearch())
        {
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(_collection.getCurrent()));

            CollectionDescriptor desc = (CollectionDescriptor) getLatestVersion();

            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(_collection.getCurrent()));

            if (desc == null)
            {
                throw new Throwable("Get latest version did not produce a new descriptor.");
            }

            // Cached visibility is reused only when no check is forced, the fetched descriptor
            // matches the latest entity's collection, the expiry is still in the future and
            // neither auto-update flag is set. For example, an expiry 60000 ms ahead with nothing
            // else changed keeps the old map, while a forced check or a passed expiry calls the
            // helper.
            if (!_forceVisibilityCheck && _collection.getLatest().getEdsCollection().isSame(desc) && _collection.getVisibilityExpireTimestamp() > System.currentTimeMillis()
                && !_collection.shouldForceAutoUpdate() && !_collection.shouldTryAutoUpdate())
            {
                FilteredCollectionData previousData = _collection.getLatest().getFilteredCollectionData();
                // Without earlier filtered data the descriptor keeps the visibility response it
                // was parsed with, and processDependencies then reports visibility as missing if
                // that is null.
                if (previousData != null)
                {
                    desc.contentVisibilityResponse = new ContentVisibilityResponse();
                    desc.contentVisibilityResponse.contentVisibilityMap = previousData.getVisibilityMap();
                    desc.contentVisibilityResponse.hash = previousData.getVisibilityHash();
                }
            }
            else
            {
                desc.contentVisibilityResponse = _helper.checkRestrictedContentVisibility(desc);
                if (desc.contentVisibilityResponse != null)
                {
                    // Expiry is the response timestamp plus its duration, so 5000 + 600 gives
                    // 5600, which the check above later compares with the current time; a null
                    // response leaves the old expiry in place.
                    _collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
                }
            }

            // Dependencies are resolved only when the factory does not yet hold a filtered
            // collection for this descriptor.
            if (!_entityFactory.hasFilteredCollection(desc))
            {
                processDependencies(desc);
            }

            FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
            latestEntity.persist();

            // The new entity becomes latest before the update is marked complete, so the following
            // persist stores both changes.
            _collection.setLatest(latestEntity);
            _collection.setUpdateCompleted();
            _collection.persist();

            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(_collection.getCurrent()));
        }
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {
        CollectionDescriptor cd = (CollectionDescriptor) newDesc;
        // The third argument is true when no visibility map is available, either because the
        // response or its map is null.
        _helper.updateDependencies((CollectionDescriptor) newDesc, _isTopLevelCollection, cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null);
    }

    @Override
    public String getThreadDescription()
    {
        return _collection.toString();
    }
}
