/*
 * Holds the metadata shared by persisted content entities (ids, name, version, dates, shell flag
 * and publication reference) and keeps it thread-safe with a read-write lock. An instance is built
 * either from an EntityDescriptor or by the no-argument constructor when loaded, then injected.
 * postConstruct, which needs the injected factories, creates the change signal and the publication
 * reference. updateWith merges a later descriptor field by field, records PropertyChange entries,
 * marks the object unsaved and dispatches the signal; persist writes it back only when unsaved,
 * through a DAO and lock that this class leaves as null for subclasses. Refresh and
 * modification-key checks go through an OperationOwnerDelegate.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationOwner;
import au.com.nordario.digital.virgindestinations.operation.OperationOwnerDelegate;
import au.com.nordario.digital.virgindestinations.operation.refresh.EntityRefreshOperation;
import au.com.nordario.digital.virgindestinations.persistence.Persistent;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParserException;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;
import au.com.nordario.digital.virgindestinations.utils.PrimitiveUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public class Entity<T extends Entity> implements OperationOwner, Persistent {

	/**
	 * Package-private so the injection adapter can assign them directly; they are null until
	 * injection, so refresh, postConstruct and backgroundPersist must not run before it.
	 */
	@Inject SignalFactory _signalFactory;
	@Inject BackgroundExecutor _executor;
	@Inject OperationFactory _operationFactory;
	@Inject EntityFactory _entityFactory;
	
	/**
	 * Created in postConstruct; until then getChangedSignal returns null, and updateWith would
	 * fail when it tries to dispatch a change.
	 */
	protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;
	
	/**
	 * Primary key of the form "<type>::::<selfHref>" as built by the descriptor constructor;
	 * splitId parses it lazily into _type and _selfHref.
	 */
	@DatabaseField(id=true, columnName="id")
	protected String _id;
	/**
	 * entityId, published and modified share the index entityQueryIndex.
	 */
	@DatabaseField(indexName="entityQueryIndex",columnName="entityId")
	private String _entityId;
	@DatabaseField(columnName="latestVersion")
	protected String _latestVersionHref;
	@DatabaseField(columnName="name")
	private String _name;
	@DatabaseField(columnName="version")
	private String _version;
	@DatabaseField(indexName="entityQueryIndex",columnName="published")
	private Date _published;
	@DatabaseField(columnName="created")
	private Date _created;
	@DatabaseField(indexName="entityQueryIndex", columnName="modified")
	private Date _modified;
	@DatabaseField(columnName = "isShell")
	private boolean _isShell;
	/**
	 * Stored as an ORMLite foreign column, so a loaded entity first holds a reference with only
	 * its id set; getPublication replaces it with the full row on first use.
	 */
	@DatabaseField(columnName = "publicationId", foreign = true)
	private UnversionedReference<Publication> _publication;

	protected final ReentrantReadWriteLock _lock;
    protected final Lock _readLock;
    protected final Lock _writeLock;
    
    /**
     * Set by postConstruct; shouldPostConstruct returns its negation, so post-construction happens
     * once per instance.
     */
    protected boolean _hasPostConstructed;
    
    /**
     * True while the stored row matches memory; updateWith clears it on any change and persist
     * sets it again. _unpersisted is set for sideloaded entities and stops persist from writing at
     * all.
     */
    protected final AtomicBoolean _persisted;
    private final AtomicBoolean _unpersisted;
    
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation;
    /**
     * False means _publication may still be a foreign-id stub that getPublication must reload;
     * descriptor-built entities start with it true because postConstruct builds the reference
     * directly.
     */
    private AtomicBoolean _haveLoadedPublication;
    
    private final OperationOwnerDelegate _operationOwnerDelegate;
    /**
     * Serialises refresh so concurrent callers share one running refresh instead of each starting
     * their own.
     */
    protected final Object _refreshLock;
    private final boolean _isSideloaded;
    
    /**
     * _type and _selfHref are caches parsed from _id, not database columns.
     */
    protected String _type;
    protected String _selfHref;
    /**
     * Not a database column, so only descriptor-built or updated entities have it; a loaded entity
     * relies on the foreign _publication column instead.
     */
    private String _publicationId;
    
    /**
     * Used by the injection adapter and for database loading; it starts as persisted because its
     * fields come from the stored row, and with the load flags false so getPublication fetches the
     * full reference on first call.
     */
    public Entity() {
		_id = "";
		_isShell = false;
    	_hasPostConstructed = false;
    	_operationOwnerDelegate = new OperationOwnerDelegate(null);
    	_refreshLock = new Object();
    	_lock = new ReentrantReadWriteLock();
        _readLock  = _lock.readLock();
        _writeLock = _lock.writeLock();
        _persisted = new AtomicBoolean(false);
        _unpersisted = new AtomicBoolean(false);
        _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
        _haveLoadedPublication = new AtomicBoolean(false);
        _persisted.set(true);
        _isSideloaded = false;
	}
    
	public Entity(EntityDescriptor desc) {
		_id = "";
		_isShell = false;
    	_hasPostConstructed = false;
    	_operationOwnerDelegate = new OperationOwnerDelegate(null);
    	_refreshLock = new Object();
    	_lock = new ReentrantReadWriteLock();
        _readLock  = _lock.readLock();
        _writeLock = _lock.writeLock();
        _persisted = new AtomicBoolean(false);
        _unpersisted = new AtomicBoolean(false);
        _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
        _haveLoadedPublication = new AtomicBoolean(false);
		// The publication reference is built fresh by postConstruct from _publicationId, so there
		// is nothing to load from the database.
		_haveLoadedCurrentStateChangingOperation.set(true);
		_haveLoadedPublication.set(true);
		
		// At this point _id is still "", so splitId changes nothing and the prefix comes from
		// getType() as this object returns it. For example, type "Layout" with selfHref "a/b"
		// gives "Layout::::a/b".
		_id = getType() + "::::" + desc.selfHref;
		_entityId = desc.entityId;
		_publicationId = desc.publicationId;

        // browsePageLatestVersion takes priority over latestVersion; with neither link present,
        // _latestVersionHref stays null.
        if (desc.links != null) {
            if (desc.links.containsKey("browsePageLatestVersion")) {
                _latestVersionHref = desc.links.get("browsePageLatestVersion").href;
            } else if (desc.links.containsKey("latestVersion")) {
                _latestVersionHref = desc.links.get("latestVersion").href;
            }
        }
		_name = desc.name;
		_version = desc.version;
		_published = desc.published;
		_created = desc.created;
        _isShell = PrimitiveUtils.safeAssign(desc.isShell);
		
		// A missing published date becomes the epoch, Date(0), rather than null.
		if (_published == null) {
			_published = new Date(0);
		}
		// A shell's modified date is forced to the epoch, so any real modified date in a later
		// updateWith registers as a change.
		if (_isShell) {
			_modified = new Date(0);
		} else {
			_modified = desc.modified;
		}
		
		_isSideloaded = desc.isSideloaded;
		// Sideloaded entities are blocked from persist for their whole lifetime.
		_unpersisted.set(desc.isSideloaded);
    }

    /**
     * Looks the id up through ContentElement first; only if that finds nothing does it try the
     * Publication, Layout or CardTemplate DAO chosen by the type name. Any other type, or no
     * matching row, returns null.
     */
    public static Entity<?> queryForId(String id, String type) throws SQLException {
        Entity<?> element = ContentElement.queryById(id, type);
        if (element == null) {
            switch (type) {
                case "Publication":
                    element = Publication.getDao().queryForId(id);
                    break;
                case "Layout":
                    element = Layout.getDao().queryForId(id);
                    break;
                case "CardTemplate":
                    element = CardTemplate.getDao().queryForId(id);
                    break;
                default:
                    break;
            }
        }
        return element;
    }

    public EntityRefreshOperation refresh() {
    	// If a refresh is already the current state-changing operation it is returned as is;
    	// otherwise a new one is created and started on the background executor, even when some
    	// other operation is current.
    	synchronized (_refreshLock) {
	    	Operation op = getCurrentStateChangingOperation();
	    	if (op instanceof EntityRefreshOperation) {
	    		return (EntityRefreshOperation) op;
	    	}
			op = _operationFactory.createEntityRefreshOperation(this);
	    	try {
				op.start(_executor);
			} catch (Operation.DoubleStartException e) {
				// The operation is still returned after this is logged.
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}
	    	return (EntityRefreshOperation) op;
    	}
    }
    
    public EntityDescriptor jsonToDescriptor(final InputStream json) throws EntityDeliveryServiceParserException {
    	return null;
    }

    /**
     * Requires a valid modification key and a non-null descriptor. A field changes only when the
     * descriptor value is non-null and differs, so null values never clear anything. For example,
     * with _name "A" and desc.name "B", the method records one PropertyChange("name", "A", "B")
     * and sets _name to "B". It returns every change made, in field order.
     */
    public List<PropertyChange<T>> updateWith(final ModificationKey key, final Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
    	if (!validateKey(key)) {
    		throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
        try {

        	if (desc.entityId != null && (_entityId == null || !_entityId.equals(desc.entityId))) {
        		changeList.add(new PropertyChange(this, "entityId", _entityId, desc.entityId, caller));
        		_entityId = desc.entityId;
        	}

        	// entityId is updated above first, so a Publication re-points its reference using the
        	// new entityId.
        	if (desc.publicationId != null && (_publicationId == null || !_publicationId.equals(desc.publicationId))) {
        		changeList.add(new PropertyChange(this, "publicationId", _publicationId, desc.publicationId, caller));
        		_publicationId = desc.publicationId;
                // The publication reference is re-pointed the same way postConstruct builds it.
                if (this instanceof Publication) {
                    _publication = _entityFactory.getOrCreateUnversionedReference(_entityId, (Publication) this);
                } else if (this instanceof SharedResource) {
                    _publication = _entityFactory.getOrCreateUnversionedReference(_publicationId, null);
                } else {
                    _publication = _entityFactory.getOrCreateUnversionedReference("urn:" + _publicationId, null);
                }
        	}

        	// The same priority as the descriptor constructor: browsePageLatestVersion wins when
        	// both links are present.
        	if (desc.links != null && (desc.links.get("browsePageLatestVersion") != null || desc.links.get("latestVersion") != null)) {
        		String newUri = desc.links.get("browsePageLatestVersion") != null
        				? desc.links.get("browsePageLatestVersion").href : desc.links.get("latestVersion").href;
        		if (!newUri.equals(_latestVersionHref)) {
        			changeList.add(new PropertyChange(this, "latestVersion", _latestVersionHref, newUri, caller));
    	        	_latestVersionHref = newUri;
        		}
        	}
        	
        	if (desc.name != null && !desc.name.equals(_name)) {
        		changeList.add(new PropertyChange(this, "name", _name, desc.name, caller));
    	        _name = desc.name;
        	}
        	
        	if (desc.version != null && !desc.version.equals(_version)) {
        		changeList.add(new PropertyChange(this, "version", _version, desc.version, caller));
    	        _version = desc.version;
        	}
        	
        	if (desc.published != null && !desc.published.equals(_published)) {
        		changeList.add(new PropertyChange(this, "published", _published, desc.published, caller));
    	        _published = desc.published;
        	}

        	if (desc.created != null && !desc.created.equals(_created)) {
        		changeList.add(new PropertyChange(this, "created", _created, desc.created, caller));
    	        _created = desc.created;
        	}
	    	
        	if (desc.modified != null && !desc.modified.equals(_modified)) {
        		changeList.add(new PropertyChange(this, "modified", _modified, desc.modified, caller));
    	        _modified = desc.modified;
        	}

        	// The Boolean from the descriptor is compared with the boxed current value, so an
        	// equal flag records nothing.
        	if (desc.isShell != null && !desc.isShell.equals(_isShell)) {
        		changeList.add(new PropertyChange(this, "isShell", _isShell, desc.isShell, caller));
    	        _isShell = desc.isShell;
        	}

        	if (!changeList.isEmpty()) {
        		// Cleared while the write lock is still held; persist takes the read lock, so it
        		// sees either none of these changes or all of them.
        		_persisted.set(false);
        	}
        } finally {
        	_writeLock.unlock();
            // This runs in finally after unlocking, so listeners run without the write lock held,
            // and if an exception stops the update midway the changes made so far are still
            // dispatched before it propagates.
            if (!changeList.isEmpty()) {
                if (!suppressChangeSignal) {
                	_changedSignal.dispatch(changeList);
                }
            }
        }
        return changeList;
    }

    public String getId() {
        splitId();
        return _id;
    }

    public String getType() {
        splitId();
        return _type;
    }

    public String getSelfHref() {
        splitId();
        return _selfHref;
    }

    /**
     * Parses only once, while _selfHref is null and _id contains the separator. "Layout::::a/b"
     * gives _type "Layout" and _selfHref "a/b"; an id without "::::" leaves both null.
     */
    protected void splitId() {
        synchronized (_id) {
            if (_selfHref == null && _id.contains("::::")) {
                String[] idParts = _id.split("::::");
                _type = idParts[0];
                _selfHref = idParts[1];
            }
        }
    }

	public String getEntityId() {
		_readLock.lock();
        try {
			return _entityId;
        } finally {
        	_readLock.unlock();
        }
	}

	public String getLatestVersionHref() {
		_readLock.lock();
        try {
            return _latestVersionHref;
        } finally {
        	_readLock.unlock();
        }
	}

	public String getName() {
		_readLock.lock();
        try {
            return _name;
        } finally {
        	_readLock.unlock();
        }
	}

	public String getVersion() {
		_readLock.lock();
        try {
            return _version;
        } finally {
        	_readLock.unlock();
        }
	}

	public Date getPublished() {
		_readLock.lock();
        try {
            return _published;
        } finally {
        	_readLock.unlock();
        }
	}

	public Date getCreated() {
		_readLock.lock();
        try {
            return _created;
        } finally {
        	_readLock.unlock();
        }
	}

	public Date getModified() {
		_readLock.lock();
        try {
            return _modified;
        } finally {
        	_readLock.unlock();
        }
	}
	
	/**
	 * Boxes the primitive flag, so the result is never null.
	 */
	public Boolean isShell() {
		_readLock.lock();
        try {
            return _isShell;
        } finally {
        	_readLock.unlock();
        }
	}

	public boolean isSideloaded() {
		_readLock.lock();
        try {
            return _isSideloaded;
        } finally {
        	_readLock.unlock();
        }
	}

	public UnversionedReference<Publication> getPublication() {
		// The flag is set before the query, so a load is attempted only once per instance. After
		// an SQLException the stub stays in place, and a missing row leaves the reference null.
		synchronized (_haveLoadedPublication) {
			if (!_haveLoadedPublication.getAndSet(true)) {
				try {
					synchronized (UnversionedReference.DATABASE_LOCK) {
						_publication = UnversionedReference.getDao().queryForId(_publication.getEntityId());
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Unversioned Publication reference from Database");
				}
			}
		}
		_readLock.lock();
        try {
            return _publication;
        } finally {
        	_readLock.unlock();
        }
	}

    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return _changedSignal;
    }

    @Override
	public void postConstruct() {
		// Set first, so shouldPostConstruct reports false from here on.
		_hasPostConstructed = true;

        _changedSignal = _signalFactory.createSignal();

		// A loaded entity already has its foreign stub, so nothing is built for it. A Publication
		// refers to itself by its entityId; a SharedResource uses the raw publicationId; any other
		// entity uses "urn:" plus the id, so "p1" becomes "urn:p1". With no publicationId the
		// reference stays null.
		if (_publication == null) {
			if (this instanceof Publication) {
				_publication = _entityFactory.getOrCreateUnversionedReference(getEntityId(), (Publication) this);
			} else if (_publicationId != null) {
				if (this instanceof SharedResource) {
					_publication = _entityFactory.getOrCreateUnversionedReference(_publicationId, null);
				} else {
					_publication = _entityFactory.getOrCreateUnversionedReference("urn:" + _publicationId, null);
				}
			}
		}
	}
	
    @Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

    public void persist() throws SQLException {
    	_readLock.lock();
        try {
        	// getAndSet lets only one caller claim an unsaved entity, and the read lock keeps
        	// updateWith from changing fields during the write. The DAO and lock come from
        	// getInternalDao and getDatabaseLock, which return null in this class.
        	if (_persisted.getAndSet(true) == false && !_unpersisted.get()) {
	        	synchronized (getDatabaseLock()) {
	        		getInternalDao().createOrUpdate((T)this);
	            }
	            DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%s persisted.", getClass().getSimpleName(), _id, Integer.toHexString(hashCode()));
        	}
        } finally {
        	_readLock.unlock();
        }
    }
    
    /**
     * Runs persist on the background executor; an SQLException is logged and not rethrown to the
     * caller.
     */
    public void backgroundPersist() {
    	_executor.execute(new Runnable() {
			@Override public void run() {
				try {
					persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", Entity.this);
				}
			}
    	});
    }

    protected Dao<T, String> getInternalDao() throws SQLException {
    	return null;
    }
    
    protected Object getDatabaseLock() {
    	return null;
    }

    public Map<String, Operation<?>> getCurrentOperations() {
        return _operationOwnerDelegate.getCurrentOperations();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    /**
     * updateWith depends on this check before it takes the write lock.
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
    
    @Override
    public String toString() {
    	// Class name and parsed id, with " [shell]" appended for shells.
    	String ret = getClass().getName() + ":" + getId();
        if (isShell()) {
        	ret += " [shell]";
        }
    	return ret;
    }

    /**
     * In this class it is exactly isSame.
     */
    public boolean isSimilar(EntityDescriptor desc) {
        return isSame(desc);
    }

    public boolean isSame(EntityDescriptor desc) {
        // Builds the id the descriptor constructor would give; a descriptor with selfHref "a/b"
        // matches an entity of type "Layout" only when its id is "Layout::::a/b".
        return getId().equals(getType() + "::::" + desc.selfHref);
    }
}
