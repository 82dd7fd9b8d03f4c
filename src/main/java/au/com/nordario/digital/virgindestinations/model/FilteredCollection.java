/*
 * Wraps an unfiltered Collection and presents it through a visibility map held in
 * FilteredCollectionData. Descriptive, entitlement, purchase and element-loading calls are
 * forwarded to the wrapped collection, while local storage, pin state, download flags and
 * last-accessed time are kept here. Those local fields are read from the data object in the
 * constructor and copied back to it in persist, which first persists the wrapped collection. Reads
 * and writes of the local fields go through the inherited read and write locks, and setters
 * require a valid ModificationKey and clear _persisted on change so the next persist writes them.
 * The chunk list is built lazily from the wrapped collection's chunks filtered by the visibility
 * map, and pin operations are reused from current operations or created through the factory under
 * _operationLock.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.collectionview.controller.LoadAtTarget;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.PurchaseOperation;
import au.com.nordario.digital.virgindestinations.operation.RefreshEntitlementsOperation;
import au.com.nordario.digital.virgindestinations.operation.RefreshOffersOperation;
import au.com.nordario.digital.virgindestinations.operation.collection.CollectionLoadElementsOperation;
import au.com.nordario.digital.virgindestinations.operation.collection.CollectionLoadMoreElementsOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.ClearPinFlagsOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionPagedChunksOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.SetPinInProgressOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.SetPinnedOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.SetPinnedWithErrorOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.UnpinCollectionOperation;
import au.com.nordario.digital.virgindestinations.operation.refresh.EntityRefreshOperation;
import au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;
import au.com.nordario.digital.virgindestinations.utils.DatabaseUtils;
import au.com.nordario.digital.virgindestinations.utils.DpsActivity;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParserException;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class FilteredCollection extends Collection implements Purgeable {
    /**
     * Package-private so the members injector in the same package can assign it directly.
     */
    @Inject
    DatabaseUtils _databaseUtils;
    // guards the get-or-create operation lookups
    private final Object _operationLock = new Object();
    /**
     * Wrapped collection that answers most getters, entitlement checks and element loading; it is
     * assigned only in the constructor.
     */
    private Collection _unfilteredCollection = null;
    /**
     * Backing record for the filtered view: it supplies the visibility map, the collection id and
     * the persisted copies of the local fields below.
     */
    private final FilteredCollectionData _filteredCollectionData;

    /**
     * Null until getChunks builds it on first use; setSideloadedCollectionElements replaces it
     * with a fresh list.
     */
    private FilteredCollectionChunks _filteredChunks;

    /**
     * Local state kept on this wrapper rather than on the wrapped collection; each field is loaded
     * from and saved to FilteredCollectionData.
     */
    protected String _localStorageId;
    /**
     * Holds exactly one PinState mask value, not a combination: setPinState overwrites it and
     * isPinStateSet compares it for equality.
     */
    protected int _pinState;
    protected long _lastAccessedTime;
    protected File _root;
    protected File _tempRoot;
    // the downloaded flags, an indicator of partial and complete downloads
    protected int _downloadFlags;

    /**
     * Each mask is the integer stored in _pinState and persisted through
     * FilteredCollectionData.setPinState.
     */
    public enum PinState {
        // the collection is not pinned or in the progress of
        // being pinned.
        NONE(0),
        // collection is in the progress of being pinned
        PIN_IN_PROGRESS(1),
        // collection has been pinned
        PINNED(2),
        // collection was pinned with an error
        PINNED_WITH_ERROR(4);

        public final int mask;

        PinState(int mask) {
            this.mask = mask;
        }
    }

    /**
     * The masks other than NOTHING are distinct bits, so they can be combined in _downloadFlags.
     * NOTHING has mask 0 and adds no bit, so it can only be tested as the absence of every bit.
     */
    public enum DownloadPart {
        // collection has not been downloaded for use
        NOTHING(0),
        // collection/page downloaded has been initiated
        DOWNLOAD_INITIATED(1),
        // collection has been downloaded and ready for browsing
        BROWSE_PAGE(2),
        // collection is in the progress of being purged
        PURGE_IN_PROGRESS(4);

        public final int mask;

        DownloadPart(int mask) {
            this.mask = mask;
        }
    }

    /**
     * Joins the class simple name, the descriptor's self href and the visibility hash with "::::",
     * using NO_HASH when there is no visibility response. For self href /c/1 and no response the
     * result is FilteredCollection::::/c/1::::NO_HASH. isSame compares against a string of the
     * same shape.
     */
    public static String generateId(CollectionDescriptor desc) {
        return FilteredCollection.class.getSimpleName() + "::::" +
                desc.selfHref +
                "::::" +
                (desc.contentVisibilityResponse == null ? "NO_HASH" : desc.contentVisibilityResponse.hash);

    }

    /**
     * All local fields, including _id, come from the data object, so a FilteredCollection rebuilt
     * from stored data resumes its pin, download and storage state.
     */
    public FilteredCollection(Collection collection, FilteredCollectionData data) {
        _unfilteredCollection = collection;
        _filteredCollectionData = data;
        loadDataFromPersistedFields();
    }

    /**
     * Return the underlying unfiltered collection instance which this instance decorates
     * @return {@link Collection}
     */
    public Collection getEdsCollection() {
        // Callers use this to reach the unfiltered collection behind the filtered view.
        return _unfilteredCollection;
    }

    /**
     * Returns the FilteredCollectionData object associated with this FilteredCollection
     */
    public FilteredCollectionData getFilteredCollectionData() {
        return _filteredCollectionData;
    }

    public boolean isVisible() {
        // The map is keyed by entity id, so the wrapped collection's entity id, not this object's
        // _id, is what is looked up.
        HashMap<String, Boolean> visibilityMap = _filteredCollectionData.getVisibilityMap();
        // Visible unless the map holds an entry for this entity id that is false; a null map or a
        // missing key counts as visible. For the map {e1=false}, entity e1 gives false and entity
        // e2 gives true.
        return visibilityMap == null || !visibilityMap.containsKey(getEntityId()) || visibilityMap.get(getEntityId()) == true;
    }

    @Override
    public String getLocalStorageId() {
        // Reads take the inherited read lock so they see values written under the write lock by
        // the setters.
        _readLock.lock();
        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }

    public File getTempRoot() {
        _readLock.lock();
        try {
            return _tempRoot;
        } finally {
            _readLock.unlock();
        }
    }

    public File getRoot() {
        _readLock.lock();
        try {
            return _root;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public void setLastAccessedTime(ModificationKey modificationKey, long lastAccessedTime) {
        // The key is checked before locking, so a rejected key throws without touching any state.
        if(!validateKey(modificationKey)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        _writeLock.lock();
        try {
            // Only a real change clears _persisted, so setting the same time again does not cause
            // a rewrite on the next persist.
            if(_lastAccessedTime != lastAccessedTime) {
                _lastAccessedTime = lastAccessedTime;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public long getLastAccessedTime() {
        _readLock.lock();
        try {
            return _lastAccessedTime;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns true if all the given download parts are set. NOTHING matches as soon as no flags are set.
     */
    public boolean isDownloaded(DownloadPart... downloadParts) {
        // With several parts, all must hold. NOTHING returns true at once when no flag is set;
        // otherwise the remaining parts are still checked, and NOTHING alone gives false. An empty argument list is rejected
        // rather than read as true.
        _readLock.lock();
        try {
            if(downloadParts.length == 0)
                throw new IllegalArgumentException("Must specify at least one part");
            // Order matters. With flags 3 (initiated and browse page), (DOWNLOAD_INITIATED,
            // BROWSE_PAGE) returns true, and (BROWSE_PAGE, PURGE_IN_PROGRESS) returns false at bit
            // 4. With flags 0, (NOTHING, BROWSE_PAGE) returns true at NOTHING, but (BROWSE_PAGE,
            // NOTHING) returns false at BROWSE_PAGE first.
            for(DownloadPart downloadPart : downloadParts) {
                switch (downloadPart) {
                    case NOTHING:
                        if (_downloadFlags == 0) {
                            return true;
                        } else if (downloadParts.length == 1) {
                            return false;
                        }
                        break;
                    case DOWNLOAD_INITIATED:
                    case BROWSE_PAGE:
                    case PURGE_IN_PROGRESS:
                        if ((_downloadFlags & downloadPart.mask) == 0)
                            return false;
                        break;
                    // Reached only if DownloadPart gains a constant not listed above.
                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + downloadPart);
                }
            }
            return true;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Replaces the flags with the OR of the given parts instead of adding to them. For example,
     * flags 3 followed by setDownloaded(key, PURGE_IN_PROGRESS) leave 4, and setDownloaded(key,
     * NOTHING) leaves 0.
     */
    public void setDownloaded(ModificationKey modificationKey, DownloadPart... downloadParts) {
        if(!validateKey(modificationKey)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        _writeLock.lock();
        try {
            int preUpdate = _downloadFlags;
            int newFlags = 0;
            for(DownloadPart downloadPart : downloadParts) {
                switch (downloadPart) {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case BROWSE_PAGE:
                    case PURGE_IN_PROGRESS:
                        newFlags |= downloadPart.mask;
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled install part: " + downloadPart);
                }
            }
            // An empty argument list leaves the flags as they were instead of clearing them to 0.
            if(downloadParts.length > 0) _downloadFlags = newFlags;
            // _persisted is cleared only when the resulting value differs, so a call that sets the
            // same parts again does not force a rewrite.
            if(preUpdate != _downloadFlags) _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    public boolean isPinStateSet(PinState pinState) {
        _readLock.lock();
        try {
            // This is an equality check, not a bit test: NONE matches only when _pinState is 0,
            // and PINNED never matches while PINNED_WITH_ERROR is stored.
            return _pinState == pinState.mask;
        } finally {
            _readLock.unlock();
        }
    }

    public void setPinState(ModificationKey modificationKey, Object caller, PinState pinState) {
        if(!validateKey(modificationKey)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        // Changes are collected under the write lock but dispatched after it is released, so
        // listeners run without this collection's lock held.
        List<PropertyChange<Collection>> changedProperties = new ArrayList<>();
        _writeLock.lock();
        try {
            int pinFlagsState = _pinState;
            _pinState = pinState.mask;

            // No signal is sent and _persisted is left alone when the new state equals the old
            // one.
            if (pinFlagsState != _pinState) {
                // The change carries the old and new masks; for example, NONE to PINNED records 0
                // and 2, and caller identifies who made the change.
                changedProperties.add(new PropertyChange<Collection>(this, "pinState", pinFlagsState, _pinState, caller));
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }

        if (!changedProperties.isEmpty()) {
            _changedSignal.dispatch(changedProperties);
        }
    }

    /**
     * Returns a SetPinInProgressOperation already among current operations, or asks the factory
     * for a new one. _operationLock keeps the search and the creation from interleaving with
     * another lookup on this object. The sibling methods below follow the same pattern for their
     * own operation types.
     */
    public SetPinInProgressOperation getOrCreateSetPinInProgressOperation() {
        synchronized (_operationLock) {
            Map<String, Operation<?>> currentOperations = getCurrentOperations();
            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof SetPinInProgressOperation) {
                    return (SetPinInProgressOperation) operation;
                }
            }
            // The factory receives this filtered collection, not the wrapped one, so the operation
            // acts on the filtered view's state.
            return _operationFactory.createSetCollectionPinInProgressOperation(this);
        }
    }

    public SetPinnedOperation getOrCreateSetPinnedOperation() {
        synchronized (_operationLock) {
            Map<String, Operation<?>> currentOperations = getCurrentOperations();
            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof SetPinnedOperation) {
                    return (SetPinnedOperation) operation;
                }
            }
            return _operationFactory.createSetCollectionPinnedOperation(this);
        }
    }

    public SetPinnedWithErrorOperation getOrCreateSetPinnedWithErrorOperation() {
        synchronized (_operationLock) {
            Map<String, Operation<?>> currentOperations = getCurrentOperations();
            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof SetPinnedWithErrorOperation) {
                    return (SetPinnedWithErrorOperation) operation;
                }
            }
            return _operationFactory.createSetCollectionPinnedWithErrorOperation(this);
        }
    }

    public ClearPinFlagsOperation getOrCreateClearPinFlagsOperation() {
        synchronized (_operationLock) {
            Map<String, Operation<?>> currentOperations = getCurrentOperations();
            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof ClearPinFlagsOperation) {
                    return (ClearPinFlagsOperation) operation;
                }
            }
            return _operationFactory.createClearPinFlagsOperation(this);
        }
    }

    public PinCollectionPagedChunksOperation getOrCreatePinPagedChunksOperation() {
        synchronized (_operationLock) {
            Map<String, Operation<?>> currentOperations = getCurrentOperations();
            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof PinCollectionPagedChunksOperation) {
                    return (PinCollectionPagedChunksOperation) operation;
                }
            }
            return _operationFactory.createPinCollectionPagedChunksOperation(this);
        }
    }

    /**
     * Only UnpinCollectionOperation instances are searched for, so a running pin operation does
     * not stop a new unpin operation from being created.
     */
    public UnpinCollectionOperation getOrCreateUnpinOperation() {
        synchronized (_operationLock) {
            Map<String, Operation<?>> currentOperations = getCurrentOperations();
            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof UnpinCollectionOperation) {
                    return (UnpinCollectionOperation) operation;
                }
            }
            return _operationFactory.createUnpinCollectionOperation(this);
        }
    }

    @Override
    public String getId() {
        // Returns the id loaded from FilteredCollectionData, not the wrapped collection's id.
        return _id;
    }

    @Override
    public String getType() {
        // The type is this class's simple name, the same prefix that generateId and isSame put in
        // front of the self href.
        return FilteredCollection.class.getSimpleName();
    }

    @Override
    public String getSelfHref() {
        // Getters like this one forward to the wrapped collection, so the filtered view reports
        // the same href, entity id, version and dates.
        return _unfilteredCollection.getSelfHref();
    }

    @Override
    public String getEntityId() {
        return _unfilteredCollection.getEntityId();
    }

    @Override
    public String getLatestVersionHref() {
        return _unfilteredCollection.getLatestVersionHref();
    }

    @Override
    public String getName() {
        return _unfilteredCollection.getName();
    }

    @Override
    public String getVersion() {
        return _unfilteredCollection.getVersion();
    }

    @Override
    public Date getPublished() {
        return _unfilteredCollection.getPublished();
    }

    @Override
    public Date getCreated() {
        return _unfilteredCollection.getCreated();
    }

    @Override
    public Date getModified() {
        return _unfilteredCollection.getModified();
    }

    @Override
    public Boolean isShell() {
        return _unfilteredCollection.isShell();
    }

    @Override
    public boolean isSideloaded() {
        return _unfilteredCollection.isSideloaded();
    }

    @Override
    public UnversionedReference<Publication> getPublication() {
        return _unfilteredCollection.getPublication();
    }


    @Override
    public void persist() throws SQLException {
        // Search collections are skipped entirely: neither the wrapped collection nor this data is
        // written.
        if (_unfilteredCollection.isSearch()) {
            return;
        }
        _unfilteredCollection.persist(); // Ensure the parent EDS Collection is also persisted
        // compareAndSet lets only one caller copy the fields and persist the data after each
        // change; the setters clear the flag again after any later change.
        if (_persisted.compareAndSet(false, true)) {
            saveDataToPersistedFields();
            _filteredCollectionData.persist();
        }
    }

    @Override
    public boolean isSimilar(EntityDescriptor entityDescriptor) {
        // Similarity is the same strict id match as isSame.
        return isSame(entityDescriptor);
    }

    @Override
    public boolean isSame(EntityDescriptor entityDescriptor) {
        // The cast assumes a CollectionDescriptor; any other descriptor type throws
        // ClassCastException.
        CollectionDescriptor cd = (CollectionDescriptor) entityDescriptor;
        // Rebuilds the generateId format from the descriptor. A different visibility hash gives a
        // different id, so the same collection under another filter is not the same entity.
        return getId().equals(getType() + "::::" + cd.selfHref + "::::" + (cd.isFilterable() ? cd.contentVisibilityResponse.hash : "NO_HASH"));
    }

    @Override
    public String getTitle() {
        return _unfilteredCollection.getTitle();
    }

    @Override
    public String getShortTitle() {
        return _unfilteredCollection.getShortTitle();
    }

    @Override
    public String getAbstract() {
        return _unfilteredCollection.getAbstract();
    }

    @Override
    public String getShortAbstract() {
        return _unfilteredCollection.getShortAbstract();
    }

    @Override
    public String getCategory() {
        return _unfilteredCollection.getCategory();
    }

    @Override
    public String getDepartment() {
        return _unfilteredCollection.getDepartment();
    }

    @Override
    public String getAuthor() {
        return _unfilteredCollection.getAuthor();
    }

    @Override
    public String getAuthorUrl() {
        return _unfilteredCollection.getAuthorUrl();
    }

    @Override
    public boolean isAd() {
        return _unfilteredCollection.isAd();
    }

    @Override
    public DynamicSizedImageHref getDynamicThumbnailHref() {
        return _unfilteredCollection.getDynamicThumbnailHref();
    }

    @Override
    public String getSocialSharingUrl() {
        return _unfilteredCollection.getSocialSharingUrl();
    }

    @Override
    public List<String> getProductIds() {
        return _unfilteredCollection.getProductIds();
    }

    @Override
    public boolean isEntitled() {
        return _unfilteredCollection.isEntitled();
    }

    @Override
    public boolean isEntitled(boolean includeExpiredEntitlements) {
        return _unfilteredCollection.isEntitled(includeExpiredEntitlements);
    }

    @Override
    public boolean hasEntitlement() {
        return _unfilteredCollection.hasEntitlement();
    }

    @Override
    public RefreshEntitlementsOperation refreshEntitlements() {
        return _unfilteredCollection.refreshEntitlements();
    }

    @Override
    public RefreshOffersOperation refreshOffers() {
        return _unfilteredCollection.refreshOffers();
    }

    @Override
    public PurchaseOperation purchase(String productId, DpsActivity activity) {
        return _unfilteredCollection.purchase(productId, activity);
    }

    @Override
    public boolean isSearch() {
        return _unfilteredCollection.isSearch();
    }

    @Override
    public String getSearchKeyword() {
        return _unfilteredCollection.getSearchKeyword();
    }

    @Override
    public EntityRefreshOperation refresh() {
        return _unfilteredCollection.refresh();
    }

    @Override
    public List<PropertyChange<Collection>> updateWith(ModificationKey modificationKey, Object caller, EntityDescriptor entityDescriptor, boolean suppressChangeSignal) {
        // The wrapped collection applies the update and reports the changed properties.
        List<PropertyChange<Collection>> propertyChanges = _unfilteredCollection.updateWith(modificationKey, caller, entityDescriptor, suppressChangeSignal);
        // The changes are dispatched again on this object's own signal, so listeners of the
        // filtered view also see them, unless suppressChangeSignal is set.
        if(!propertyChanges.isEmpty() && !suppressChangeSignal) {
            _changedSignal.dispatch(propertyChanges);
        }
        return propertyChanges;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
        return _unfilteredCollection.jsonToDescriptor(inputStream);
    }

    @Override
    public void postConstruct() {
        // Creates this object's own change signal, separate from the wrapped collection's, and
        // registers the instance in the DAO's object cache under FilteredCollection and its id.
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
        try {
            @SuppressWarnings("unchecked")
            ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
            cache.silentPut(FilteredCollection.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
        }
        createElementAddedSignal();
    }

    @Override
    public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk chunk, ISignalingPagedChunk.LoadMoreOption loadMoreOption) {
        // Loading more elements is delegated to the wrapped collection with the chunk given by the
        // caller.
        return _unfilteredCollection.loadMoreElements(chunk, loadMoreOption);
    }

    @Override
    public CollectionLoadElementsOperation loadAtAsync(Collection collection, LoadAtTarget loadAtTarget) {
        // The wrapped collection performs the load but receives this filtered instance as the
        // target collection.
        return _unfilteredCollection.loadAtAsync(this, loadAtTarget);
    }

    @Override
    public void loadAtSync(LoadAtTarget loadAtTarget) throws Throwable {
        // Loads through the filtered chunk list, which getChunks creates first if needed.
        getChunks().loadAt(loadAtTarget);
    }

    @Override
    public void setSideloadedCollectionElements(List<CollectionElement> collectionElements) {
        _unfilteredCollection.setSideloadedCollectionElements(collectionElements);
        // Rebuilt after the wrapped elements change, so the filtered list wraps the wrapped
        // collection's current chunk list and visibility map.
        _filteredChunks = _entityFactory.createFilteredCollectionChunks((CollectionChunks) _unfilteredCollection.getChunks(), _filteredCollectionData.getVisibilityMap(), _signalFactory);
    }

    @Override
    public IChunkList getChunks() {
        _readLock.lock();
        try {
            if (_filteredChunks == null) {
                // The cast requires the wrapped collection's chunk list to be a CollectionChunks;
                // the built list is reused on later calls.
                _filteredChunks = _entityFactory.createFilteredCollectionChunks((CollectionChunks) _unfilteredCollection.getChunks(), _filteredCollectionData.getVisibilityMap(), _signalFactory);
            }
            return _filteredChunks;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public OpenTo getOpenTo() {
        return _unfilteredCollection.getOpenTo();
    }

    @Override
    public boolean isPinnable() {
        return _unfilteredCollection.isPinnable();
    }

    @Override
    public boolean isHorizontalNavigationEnabled() {
        return _unfilteredCollection.isHorizontalNavigationEnabled();
    }

    @Override
    public ReadingPosition getReadingPosition() {
        return _unfilteredCollection.getReadingPosition();
    }

    @Override
    public String getFindElementHref() {
        return _unfilteredCollection.getFindElementHref();
    }

    @Override
    public DynamicSizedImageHref getDynamicBackgroundHref() {
        return _unfilteredCollection.getDynamicBackgroundHref();
    }

    @Override
    public String getBackgroundHref() {
        return _unfilteredCollection.getBackgroundHref();
    }

    @Override
    public Layout getLayout() {
        return _unfilteredCollection.getLayout();
    }

    @Override
    public boolean isDistilled() {
        return _unfilteredCollection.isDistilled();
    }

    @Override
    public HashMap<String, String> getRestrictedContentMetadataMap() {
        return _unfilteredCollection.getRestrictedContentMetadataMap();
    }

    @Override
    public int incrementViewCount() {
        return _unfilteredCollection.incrementViewCount();
    }

    @Override
    public boolean hasFilteredCollection(String filteredCollectionId) {
        // Answers for the wrapped collection, since the filtered collections hang off the
        // unfiltered one.
        return _unfilteredCollection.hasFilteredCollection(filteredCollectionId);
    }

    // FilteredCollections are not nested, so creating one from this instance is refused
    @Override
    public FilteredCollection getOrCreateFilteredCollection(String filteredCollectionId) {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        // Callers get null from all three overloads and must handle it.
        return null;
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor collectionDescriptor) {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData filteredCollectionData) {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    /**
     * Mirrors loadDataFromPersistedFields for every local field except _id. It is called only from
     * persist, after the compareAndSet succeeds.
     */
    private void saveDataToPersistedFields() {
        _filteredCollectionData.setLocalStorageId(_localStorageId);
        _filteredCollectionData.setLastAccessedTime(_lastAccessedTime);
        _filteredCollectionData.setPinState(_pinState);
        _filteredCollectionData.setRoot(_root);
        _filteredCollectionData.setTempRoot(_tempRoot);
        _filteredCollectionData.setDownloadFlags(_downloadFlags);
    }

    /**
     * Called only from the constructor, so later changes made directly to the data object are not
     * read back into these fields.
     */
    private void loadDataFromPersistedFields() {
        _id = _filteredCollectionData.getCollectionId();
        _localStorageId = _filteredCollectionData.getLocalStorageId();
        _lastAccessedTime = _filteredCollectionData.getLastAccessedTime();
        _pinState = _filteredCollectionData.getPinState();
        _root = _filteredCollectionData.getRoot();
        _tempRoot = _filteredCollectionData.getTempRoot();
        _downloadFlags = _filteredCollectionData.getDownloadFlags();
    }
}
