/*
 * Stores one database row that places a content element (an Article, Banner or Collection, kept as
 * an id plus an EntityType) at a chunk and index inside a parent Collection, together with its
 * card template, sort value and saved scroll position. The parent collection and card template are
 * ORMLite foreign references that are reloaded in full the first time they are read. The content
 * element is reached either as a versioned entity queried by id or through an
 * UnversionedReference. Fields are guarded by a read/write lock. Scroll, readiness and paywall
 * changes go out on a signal that only exists after postConstruct, and two flags decide when
 * persist writes the row and unpersist deletes it.
 */
package au.com.nordario.digital.virgindestinations.model.joins;

import au.com.nordario.digital.virgindestinations.collectionview.controller.NavigationController;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.ArticleScrollPosition;
import au.com.nordario.digital.virgindestinations.model.Banner;
import au.com.nordario.digital.virgindestinations.model.Card;
import au.com.nordario.digital.virgindestinations.model.CardTemplate;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.ScrollPosition;
import au.com.nordario.digital.virgindestinations.model.enums.EntityType;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationOwner;
import au.com.nordario.digital.virgindestinations.operation.OperationOwnerDelegate;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.persistence.Persistent;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class CollectionElement implements OperationOwner, Persistent
{
    /**
     * One DAO shared by every instance, created on the first getDao call from the statically
     * injected PersistenceManager, so static injection has to happen before that call.
     */
    static Dao<CollectionElement, Integer> _dao = null;
    /**
     * persist and unpersist hold this monitor around each DAO write or delete.
     */
    public static final Object DATABASE_LOCK = new Object();

    // Static Methods(1) -----------------------------------------------------------------------------------------------
    public static Dao<CollectionElement, Integer> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(CollectionElement.class, Integer.class);
        }

        return _dao;
    }

    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * Together with chunkId and index this forms a unique combination, so a collection can hold
     * only one element per chunk and index; all four columns share the contentQueryIndex index.
     */
    @DatabaseField(columnName = "collectionId", foreign = true, uniqueCombo = true, indexName = "contentQueryIndex")
    private Collection _collection;

    /**
     * Filled by getIdentifier, so it stays null for any content type other than Article, Banner or
     * Collection.
     */
    @DatabaseField(columnName = "contentElementId", indexName = "contentQueryIndex")
    private String _contentElementIdentifier;

    @DatabaseField(columnName = "contentElementType")
    private EntityType _contentElementType;

    @DatabaseField(columnName = "chunkId", uniqueCombo = true, indexName = "contentQueryIndex")
    private int _chunkId;

    @DatabaseField(columnName = "index", uniqueCombo = true, indexName = "contentQueryIndex")
    private int _index;

    @DatabaseField(columnName = "sortValue")
    private String _sortValue = null;

    @DatabaseField(columnName = "cardTemplateId", foreign = true)
    private CardTemplate _cardTemplate;

    /**
     * Loaded lazily by getUnversionedReference, or set in postConstruct for unversioned elements
     * passed to the full constructor.
     */
    private UnversionedReference<ContentElement> _unversionedContentElement = null;
    /**
     * Set by the full constructor; for rows read from the database it stays null until
     * getContentElement queries it.
     */
    private ContentElement<?> _versionedContentElement = null;

    private boolean _hasPostConstructed = false;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    protected SignalFactory.SignalImpl<List<PropertyChange<CollectionElement>>> _changedSignal;

    @DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition; //NO_UCD (use private)

    private Card _card = null;

    @Inject static PersistenceManager _persistenceManager;
    @Inject BackgroundExecutor _executor;
    @Inject EntityFactory _entityFactory;
    @Inject SignalFactory _signalFactory;

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * Rows read by ORMLite start with both load flags false, so the first getter call replaces the
     * foreign object, which carries little more than its id, with the full row; the full
     * constructor sets them true because it receives complete objects.
     */
    private final AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedCollection = new AtomicBoolean(false);
    private final AtomicBoolean _hasCreatedCard = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);

    /**
     * _persisted true means there are no pending changes to write; _unpersisted true means persist
     * must not write the row at all.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    // Ormlite constructor for serialization
    CollectionElement(){
        _persisted.set(true);
    }

    /**
     * With persisted false, _unpersisted starts true, so persist never writes this row and
     * unpersist skips its delete; with true, the first persist call creates the row.
     */
    public CollectionElement(final Collection collection, final ContentElement<?> contentElement,
                             final int chunkId, final int index, final String sortValue,
                             final CardTemplate cardTemplate, final boolean persisted) {

        _collection = collection;
        _versionedContentElement = contentElement;
        _contentElementIdentifier = this.getIdentifier(contentElement);
        _contentElementType = EntityType.parse(contentElement);
        _chunkId = chunkId;
        _index = index;
        _sortValue = sortValue;
        _cardTemplate = cardTemplate;
        _hasLoadedCardTemplate.set(true);
        _hasLoadedCollection.set(true);
        _unpersisted.set(!persisted);

        // Sideloaded elements are returned by getContentElement before any lookup, and they make
        // isTopLevelCollection false.
        if (contentElement.isSideloaded()) {
            _sideloadedContentElement = contentElement;
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * Articles and Banners are keyed by getId, Collections by getEntityId; any other
     * ContentElement yields null.
     */
    private String getIdentifier(final ContentElement contentElement) {
        String returnValue = null;
        if (contentElement instanceof Article) {
            returnValue = contentElement.getId();
        }
        else if (contentElement instanceof Banner) {
            returnValue = contentElement.getId();
        }
        else if (contentElement instanceof Collection) {
            returnValue = contentElement.getEntityId();
        }

        return returnValue;
    }

    public boolean isTopLevelCollection() {
        return _collection == null && _sideloadedContentElement == null;
    }

    public Collection getCollection() {
        synchronized(_hasLoadedCollection) {
            // getAndSet flips the flag before the query, so a failed load is logged once and never
            // retried, leaving the foreign object in place; the outer monitor makes concurrent
            // callers wait for the first load.
            if (!_hasLoadedCollection.getAndSet(true) && _collection != null) {
                synchronized(Collection.DATABASE_LOCK) {
                    try {
                        _collection = Collection.getDao().queryForId(_collection.getId());

                    }
                    catch (SQLException exception) {
                        DpsLog.e(DpsLogCategory.DATABASE, exception, "Failed to load Collection from Database");
                    }
                }
            }
        }

        this._readLock.lock();
        try {
            return this._collection;
        }
        finally {
            this._readLock.unlock();
        }
    }

    /**
     * Its null initializer runs before any constructor body, like every field initializer, so the
     * constructor's assignment above is not overwritten.
     */
    private ContentElement<?> _sideloadedContentElement = null;

    /**
     * Checks three sources in order: the sideloaded element, then for versioned types the cached
     * or freshly queried entity, otherwise the current value of the unversioned reference. A
     * failed query is logged and null is returned.
     */
    public ContentElement<?> getContentElement() {
        if (_sideloadedContentElement != null) {
            return _sideloadedContentElement;
        }

        this._readLock.lock();
        try {
            if (this.isVersioned()) {
                if (_versionedContentElement == null) {
                    this._versionedContentElement = ContentElement.queryById(this._contentElementIdentifier, this._contentElementType.toString());
                }

                return this._versionedContentElement;
            }
            else {
                final UnversionedReference<ContentElement> reference = this.getUnversionedReference();
                return reference != null ? reference.getCurrent() : null;
            }
        }
        catch (SQLException exception) {
            DpsLog.e(DpsLogCategory.DATABASE, exception, "There was a problem getting a ContentElement");
        }
        finally {
            this._readLock.unlock();
        }

        return null;
    }


    public boolean isVersioned() {
        this._readLock.lock();
        try {
            // VIEW and FILTERED_COLLECTION are unversioned, with VIEW also logging a warning;
            // every other type counts as versioned.
            switch (this._contentElementType) {
                case VIEW:
                    DpsLog.w(DpsLogCategory.MODEL, "CollectionElement contains an unfiltered collection");
                    return false;
                case FILTERED_COLLECTION:
                    return false;
                default:
                    return true;
            }
        }
        finally {
            this._readLock.unlock();
        }
    }

    public void setChunkId(final int chunkId) {
        this._writeLock.lock();
        try {
            this._chunkId = chunkId;
            // Clearing the flag lets the next persist call write the new value; setIndex does the
            // same.
            this._persisted.set(false);
        }
        finally {
            this._writeLock.unlock();
        }
    }

    public int getChunkId() {
        this._readLock.lock();
        try {
            return this._chunkId;
        }
        finally {
            this._readLock.unlock();
        }
    }

    public int getIndex() {
        this._readLock.lock();
        try {
            return this._index;
        }
        finally {
            this._readLock.unlock();
        }
    }

    public void setIndex(final int index) {
        this._writeLock.lock();
        try {
            this._index = index;
            this._persisted.set(false);
        }
        finally {
            this._writeLock.unlock();
        }
    }

    public boolean isViewable() {
        // Only Banners are not viewable; a null content element counts as viewable because null is
        // never an instance of Banner.
        return !(this.getContentElement() instanceof Banner);
    }

    public int getId() {
        this._readLock.lock();
        try {
            return this._id;
        }
        finally {
            this._readLock.unlock();
        }
    }

    public String getSortValue() {
        this._readLock.lock();
        try {
            return this._sortValue;
        }
        finally {
            this._readLock.unlock();
        }
    }

    public CardTemplate getCardTemplate() {
        synchronized(_hasLoadedCardTemplate) {
            // Same one-time reload as getCollection, here for the card template's foreign
            // reference.
            if (!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null) {
                synchronized(CardTemplate.DATABASE_LOCK) {
                    try {
                        _cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
                    }
                    catch (SQLException exception) {
                        DpsLog.e(DpsLogCategory.DATABASE, exception, "Failed to load CardTemplate from Database");
                    }
                }
            }
        }

        this._readLock.lock();
        try {
            return this._cardTemplate;
        }
        finally {
            this._readLock.unlock();
        }
    }

    /**
     * Null until postConstruct has created the signal.
     */
    public Signal<List<PropertyChange<CollectionElement>>> getChangedSignal() {
        return this._changedSignal;
    }

    public UnversionedReference<ContentElement> getUnversionedReference() {
        // A failed query or a missing row leaves the field null, so the next call queries again
        // rather than caching the miss.
        if (_unversionedContentElement == null) {
            try {
                synchronized(UnversionedReference.DATABASE_LOCK) {
                    _unversionedContentElement = UnversionedReference.getDao().queryForId(this._contentElementIdentifier);
                }
            }
            catch (SQLException exception) {
                DpsLog.e(DpsLogCategory.DATABASE, exception, "Failed to load Unversioned Collection reference form the Database");
            }
        }

        return _unversionedContentElement;
    }

    /**
     * Runs persist on the injected executor; an SQLException is only logged at debug level, so the
     * caller never learns of the failure.
     */
    public void backgroundPersist() {
        this._executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CollectionElement.this.persist();
                }
                catch(SQLException exception) {
                    DpsLog.d(DpsLogCategory.DATABASE, "Fail to persist CollectionElement");
                }
            }
        });
    }

    public void setScrollPosition(final ScrollPosition scrollPosition, final NavigationController.ScrollDescriptor descriptor, final boolean forceSignalDispatch) {
        boolean shouldDispatch = forceSignalDispatch;

        this._writeLock.lock();
        // The previous position is captured under the write lock so that the signal reports the
        // value that was actually replaced.
        final ScrollPosition oldPosition = this._scrollPosition;

        try {
            // When both positions are null nothing is stored, and a signal goes out only if it was
            // forced.
            if (this._scrollPosition != null || scrollPosition != null) {
                if (this._scrollPosition == null || scrollPosition == null) {
                    //If either the old or new scrollPosition is null, then therefore the other cannot be.
                    //if either is null we just set the scroll position to the new value. otherwise if both exist we compare them
                    //An article without a position stands at its beginning, so its first position is announced when it names another window
                    shouldDispatch |= scrollPosition instanceof ArticleScrollPosition && !ArticleScrollPosition.BEGINNING.equalsIntervalIndexWindow(scrollPosition);
                    this._scrollPosition = scrollPosition;
                    this._persisted.set(false);
                }
                else {
                    // An equal position is neither stored nor marked dirty. A different position
                    // that covers the same interval-index window is stored and marked for
                    // persisting, but it dispatches only when forced.
                    if (!this._scrollPosition.equals(scrollPosition)) {
                        shouldDispatch |= !this._scrollPosition.equalsIntervalIndexWindow(scrollPosition);
                        this._scrollPosition = scrollPosition;
                        this._persisted.set(false);
                    }
                }
            }
        }
        finally {
            this._writeLock.unlock();
        }

        // The signal is sent after the write lock is released, so listeners never run while this
        // object holds it.
        if (shouldDispatch) {
            this._changedSignal.dispatch(PropertyChange.createList(this, "scrollPosition", oldPosition, scrollPosition, descriptor));
        }
    }

    public ScrollPosition getScrollPosition() {
        this._readLock.lock();
        try {
            return this._scrollPosition;
        }
        finally {
            this._readLock.unlock();
        }
    }


    private boolean _isReady = false;
    public void setReady(final boolean ready) {
        List<PropertyChange<CollectionElement>> changes = null;

        // Dispatches only on a real change: calling setReady(true) twice sends one signal, whose
        // change entry holds the old value false and the new value true.
        if (ready != this._isReady) {
            changes = PropertyChange.createList(this, "isReady", Boolean.valueOf(this._isReady), Boolean.valueOf(ready));
            this._isReady = ready;
        }

        if (changes != null && !changes.isEmpty()) {
            this._changedSignal.dispatch(changes);
        }
    }

    public boolean isReady() {
        return _isReady;
    }

    private boolean _isPaywallShown = false;
    public void setPaywallShown(final boolean shown) {
        List<PropertyChange<CollectionElement>> changes = null;

        // Same change-only dispatch as setReady, for the paywall flag.
        if (shown != this._isPaywallShown) {
            changes = PropertyChange.createList(this, "isPaywallShown", Boolean.valueOf(this._isPaywallShown), Boolean.valueOf(shown));
            this._isPaywallShown = shown;
        }

        if (changes != null && !changes.isEmpty()) {
            this._changedSignal.dispatch(changes);
        }
    }

    public boolean isPaywallShown() {
        return _isPaywallShown;
    }

    public boolean canUpdate() {
        // Versioned elements can never update; unversioned ones ask their UnversionedReference.
        return this.isVersioned() ? false : this.getUnversionedReference().canUpdate();
    }

    @Override
    public void postConstruct() {
        this._hasPostConstructed = true;
        // Every setter that dispatches uses this signal, so postConstruct has to run before them;
        // shouldPostConstruct reports true until it has.
        this._changedSignal = this._signalFactory.createSignal();

        // Only an unversioned element handed to the full constructor gets its reference here,
        // looked up or created by entity id. Rows read from the database load the reference lazily
        // in getUnversionedReference instead.
        if (_versionedContentElement != null && !this.isVersioned()) {
            _unversionedContentElement = this._entityFactory.getOrCreateUnversionedReference(_versionedContentElement.getEntityId(), _versionedContentElement);
        }
    }

    private boolean shouldPersist() {
        // Elements of search collections are neither written nor deleted.
        return this._collection == null || !this._collection.isSearch();
    }

    public void persist() throws SQLException{
        if(this.shouldPersist()) {
            this._readLock.lock();
            try {
                // The dirty flag is cleared before the write, so if createOrUpdate throws, the row
                // is not retried until a setter clears the flag again. The read lock keeps
                // setters, which take the write lock, from changing fields mid-write.
                if(!_persisted.getAndSet(true) && !_unpersisted.get()){
                    synchronized (DATABASE_LOCK) {
                        CollectionElement.getDao().createOrUpdate(this);
                    }
                }
            }
            finally {
                this._readLock.unlock();
            }
        }
    }

    public void unpersist() throws SQLException {
        if(this.shouldPersist()) {
            this._writeLock.lock();
            try {
                // Deletes at most once. Afterwards _unpersisted blocks every persist call, and
                // _persisted is set so no pending write remains. If the delete throws,
                // _unpersisted is already true, so neither call retries.
                if(!_unpersisted.getAndSet(true)) {
                    synchronized (DATABASE_LOCK) {
                        CollectionElement.getDao().delete(this);
                    }
                    _persisted.set(true);
                }
            }
            finally {
                this._writeLock.unlock();
            }
        }
    }

    // OPERATION OWNER START

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(final Operation<?> operation) {
        // Registration and completion take the write lock around the delegate, while
        // getCurrentStateChangingOperation and validateKey call it without any lock.
        this._writeLock.lock();
        try {
            _operationOwnerDelegate.registerOperation(operation);
        }
        finally {
            this._writeLock.unlock();
        }
    }

    @Override
    public void operationComplete(final Operation<?> operation) {
        this._writeLock.lock();
        try {
            _operationOwnerDelegate.operationComplete(operation);
        }
        finally {
            this._writeLock.unlock();
        }
    }

    @Override
    public boolean validateKey(final ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

    // OPERATION OWNER END
}
