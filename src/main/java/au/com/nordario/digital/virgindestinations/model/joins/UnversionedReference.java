package au.com.nordario.digital.virgindestinations.model.joins;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.Entity;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationOwner;
import au.com.nordario.digital.virgindestinations.operation.OperationOwnerDelegate;
import au.com.nordario.digital.virgindestinations.operation.update.EntityUpdateCheckOperation;
import au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.persistence.Persistent;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * A reference is a current and latest version of an entity definition.  it
 * is possible to have a "no rich version", which is exemplified by the current
 * version being a Shell.
 */
@DatabaseTable
public class UnversionedReference<T extends Entity> implements OperationOwner, Persistent
{
    // ===========================================================
    // Class Fields
    // ===========================================================

    @Inject static PersistenceManager _persistenceManager;
    /**
     * Shared by every instance and created on first use from the statically injected persistence
     * manager, so static injection has to run before getDao is first called.
     */
    static Dao<UnversionedReference, String> _dao = null;
    
    /**
     * Two threads arriving together may each create a Dao; the last write wins, and either result
     * works because no caller keeps the one it was given.
     */
    public static Dao<UnversionedReference, String> getDao() throws SQLException
    {
        // Dao creation is not serialized.
        if (_dao == null)
            _dao = _persistenceManager.createDao(UnversionedReference.class);
        return _dao;
    }

    /**
     * For use in external synchronization of database access.
     */
    public static final Object DATABASE_LOCK = new Object();
    
    
    // ===========================================================
    // Fields
    // ===========================================================
    
    /*
     * Signals.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<UnversionedReference<T>>>> _changedSignal;

    /*
     * Instance Variables
     */
    @Inject BackgroundExecutor _executor;
    @Inject OperationFactory _operationFactory;
    @Inject SignalFactory _signalFactory;
    
    /*
     * Database Instance Variables 
     */
    @DatabaseField(id = true, columnName = "entityId") protected String _id;

    /**
     * Foreign fields are loaded by id only. The entity stays partial until getCurrent or getLatest
     * reloads it through Entity.queryForId.
     */
    @DatabaseField(foreign = true, columnName = "currentVersion") 
    private T _currentVersion;

    @DatabaseField(foreign = true, columnName = "latestVersion") private T _latestVersion;

    @DatabaseField(columnName = "tryAutoUpdate") private boolean _tryAutoUpdate;

    @DatabaseField(columnName = "forceAutoUpdate") private boolean _forceAutoUpdate = false;
    
    /**
     * Non persisted instance variable that indicates this UnversionedReference
     * still needs an autoVisibility check.
     */
    private boolean _tryAutoVisibilityUpdate = false;

    /**
     * The time until which this reference's visibility will not be checked
     * for updates.
     */
    private long _visibilityExpireTimestamp = -1;
    
    /**
     * Indicates whether this reference has been "post constructed" yet.
     */
    private boolean _hasPostConstructed = false;
    
    /**
     * Lock used for synchronizing access to fields.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    /**
     * Fixed to the single lock above in each constructor. Read and write come from the same
     * ReentrantReadWriteLock, so a thread holding the write lock can also take the read lock.
     */
    protected final Lock _readLock;
    protected final Lock _writeLock;

    /**
     * Synchronization.
     */
    private final AtomicBoolean _hasLoadedCurrent = new AtomicBoolean(false);
    /**
     * When false, _latestVersion holds only the id filled in by OrmLite. The first getLatest
     * replaces it with a full query and sets this flag.
     */
    private final AtomicBoolean _hasLoadedLatest = new AtomicBoolean(false);
    /**
     * False means the in-memory state differs from the database. Every mutator clears it, and
     * persist sets it again before writing.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Once set, persist never writes this reference, even when _persisted is false.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * The OperationOwner delegate
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    
    /**
     * Locks the update checking process.
     */
    protected final Object _updateCheckLock = new Object(); 

    /**
     * Indicates whether this object should be persisted.
     */
    private final boolean _shouldPersist;

    // ===========================================================
    // Constructors
    // ===========================================================

    // Persistence - OrmLite needs this.
    UnversionedReference()
    {
        // Both constructors obtain the locks the same way, because the fields are final and each
        // constructor has to assign them.
        _readLock = _lock.readLock();
        _writeLock = _lock.writeLock();
        
        // Don't follow the logic found behind a typical Persistent model.  We
        // KNOW that any Object created by this class was created with a provided
        // reference, and therefore should already be Persisted.
        _persisted.set(true);
        // A row loaded from the database is always written back. The search-collection exclusion
        // is checked only for references built in code.
        _shouldPersist = true; 
    }

    /**
     * Constructs a new reference wrapper for a versioned entity.  Auto check
     * defaults to false.
     * @param entityId
     * @param current
     */
    public UnversionedReference(String entityId, T current)
    {
        _readLock = _lock.readLock();
        _writeLock = _lock.writeLock();

        _id = entityId;
        _currentVersion = current;
        _latestVersion = current;

        _tryAutoUpdate = false;
        _forceAutoUpdate = false;
        _tryAutoVisibilityUpdate = false;
        
        // Runs after _currentVersion is assigned, because the check inspects the current entity.
        _shouldPersist = assignShouldPersist();
        
        // Entities passed in are already complete, so the lazy reload in getCurrent and getLatest
        // is skipped.
        _hasLoadedCurrent.set(true);
        _hasLoadedLatest.set(true);
    }

    /**
     * Returns true if the entity this reference points at should be persisted.  Currently,
     * we never persist {@link Collection Collections} for which 
     * {@link Collection#isSearch() Collection.isSearch()} is true.
     * @return
     */
    private boolean assignShouldPersist()
    {
        // False only when current is a Collection whose isSearch() is true. A null current counts
        // as persistable.
        return (!(_currentVersion instanceof Collection) ||
                !((Collection)_currentVersion).isSearch()); 
    }
    
    // ===========================================================
    // Getters and Setters
    // ===========================================================

    public String getEntityId()
    {
        _readLock.lock();
        try
        {
            return (_id);
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * <p>Get the current representation of the content item. This may be the
     * item after an update is allowed.</p>
     * @return Returns the current representation of the content item.
     */
    @SuppressWarnings("unchecked")
    public T getCurrent()
    {
        // Read lock isn't available if we are loading current.
        synchronized(_hasLoadedCurrent)
        {
            // getAndSet makes the reload happen at most once, even if it fails. A SQLException is
            // logged and leaves the id-only entity in place. Null current is never loaded.
            if (!_hasLoadedCurrent.getAndSet(true) && _currentVersion != null)
            {
                try
                {
                    // This assignment happens without the write lock. The monitor on
                    // _hasLoadedCurrent is what serializes it.
                    _currentVersion = (T)Entity.queryForId(_currentVersion.getId(), _currentVersion.getType());
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the current version from Database");
                }
            }
        }
        
        _readLock.lock();
        try
        {
            return (_currentVersion);
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * <p>Get the latest known representation of the content item, loading it
     * from the database on first access.</p>
     * @return Returns the latest representation of the content item.
     */
    @SuppressWarnings("unchecked")
    public T getLatest()
    {
        // Read lock isn't available if we are loading latest.
        synchronized(_hasLoadedLatest)
        {
            // Follows the same load-once rule as getCurrent. A failed query leaves the id-only
            // entity and is not retried.
            if (!_hasLoadedLatest.getAndSet(true) && _latestVersion != null)
            {
                try
                {
                    _latestVersion = (T)Entity.queryForId(_latestVersion.getId(), _latestVersion.getType());
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the latest version from Database");
                }
            }
        }

        _readLock.lock();
        try
        {
            return (_latestVersion);
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * <p>Returns true if this wrapper indicates a pending update check.</p>
     * @return
     */
    public boolean shouldTryAutoUpdate()
    {
        _readLock.lock();
        try
        {
            return (_tryAutoUpdate);
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * <p>Sets this wrapper to indicate that it should participate in the autoupdate
     * process.</p>
     * @param shouldTryAutoUpdate
     */
    public void setTryAutoUpdate(boolean shouldTryAutoUpdate)
    {
        // This and the other setters do not use try/finally. Only the field assignment sits
        // between lock and unlock.
        _writeLock.lock();
        this._tryAutoUpdate = shouldTryAutoUpdate;
        _persisted.set(false);
        _writeLock.unlock();
    }

    /**
     * Returns true if this wrapper's entity should always obey the AutoUpdate preference. 
     * @return
     */
    public boolean shouldForceAutoUpdate()
    {
        _readLock.lock();
        try
        {
            return (_forceAutoUpdate);
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * Sets whether this wrapper's entity should always obey the AutoUpdate preference.
     * @param shouldForceAutoUpdate
     */
    public void setForceAutoUpdate(boolean shouldForceAutoUpdate)
    {
        // Sideloaded content ignores force-update requests, and the flag stays as it was.
        T content = getCurrent();
        if (content != null && content.isSideloaded())
        {
            return;
        }
        
        _writeLock.lock();
        this._forceAutoUpdate = shouldForceAutoUpdate;
        _persisted.set(false);
        _writeLock.unlock();
    }
    
    /**
     * <p>Returns true if this wrapper indicates a pending post-update visibility check.</p>
     * @return
     */
    public boolean shouldTryAutoVisibilityUpdate()
    {
        _readLock.lock();
        try
        {
            return (_tryAutoVisibilityUpdate);
        }
        finally
        {
            _readLock.unlock();
        }
    }


    /**
     * <p>Sets this wrapper to indicate that it should be checked for visibility in 
     * the post-update process.</p>
     * @param shouldTryAutoVisibilityUpdate
     */
    public void setTryAutoVisibilityUpdate(boolean shouldTryAutoVisibilityUpdate)
    {
        _writeLock.lock();
        this._tryAutoVisibilityUpdate = shouldTryAutoVisibilityUpdate;
        _persisted.set(false);
        _writeLock.unlock();
    }
    
    // ===========================================================
    // Signals
    // ===========================================================

    public Signal<List<PropertyChange<UnversionedReference<T>>>> getChangedSignal()
    {
        return _changedSignal;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    /**
     * <p>Returns whether the latest version differs from the current one.</p>
     * @return
     */
    public boolean canUpdate()
    {
        // Throws NullPointerException when current is null. It relies on equals, so two instances
        // that compare equal count as no update.
        return (!getCurrent().equals(getLatest()));
    }

    /**
     * Returns the timestamp until which visibility checks should not be
     * performed.
     */
    public long getVisibilityExpireTimestamp()
    {
        _readLock.lock();
        try
        {
            return (_visibilityExpireTimestamp);
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    
    /**
     * <p>Applies the latest version of the data wrapped by this reference.</p>
     * 
     * @param userAcknowledged If true, the user has requested this update or seen
     * 									a prompt and allowed the update.
     */
    public void update(boolean userAcknowledged)
    {
        // The cast assumes every Collection is a FilteredCollection. Without user consent, a
        // pinned collection (pin state other than NONE) is not promoted.
        if(!userAcknowledged && _currentVersion instanceof Collection 
                && !((FilteredCollection)_currentVersion).isPinStateSet(FilteredCollection.PinState.NONE))
        {
            return;
        }

        // Taken after the pin check. Reentrancy lets setLatest call update(true) while it already
        // holds this lock.
        _writeLock.lock();
        try
        {
            if (canUpdate())
            {
                T oldValue = _currentVersion;    
                _currentVersion = _latestVersion;
                _persisted.set(false);              
                // The change signal fires while the write lock is held. A listener on another
                // thread that reads this reference will wait until the lock is released.
                _changedSignal.dispatch(PropertyChange.createList(this, "currentVersion", oldValue, _currentVersion));
                backgroundPersist();
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * <p>Sets the provided entity as the one to graduate to "current" when
     * {@link #update(boolean) update(true)} is called and
     * {@link #canUpdate()} returns true.</p>
     * @param latest
     */
    public void setLatest(T latest)
    {
        _writeLock.lock();
        try
        {
            // Compares selfHref by reference as well as equals, so a new href string object alone
            // counts as a change. Throws NullPointerException when latest is null.
            if (!latest.equals(getLatest()) || latest.getSelfHref() != getLatest().getSelfHref())
            {
                T oldValue = getLatest();
                
                _latestVersion = latest;
                _persisted.set(false);

                // If current is a shell, perform the update automatically.
                if (!getLatest().isShell() && getCurrent().isShell())
                {
                    _currentVersion = _latestVersion;
                    setUpdateCompleted();
                    _changedSignal.dispatch(PropertyChange.createList(this, "currentVersion", oldValue, _currentVersion));
                }
                else if (_tryAutoVisibilityUpdate || _tryAutoUpdate || _forceAutoUpdate)
                {
                    // Clears the flags before update(true) runs. That way a second setLatest does
                    // not trigger another forced update.
                    setUpdateCompleted();
                    update(true);
                }
                else
                {
                    _changedSignal.dispatch(PropertyChange.createList(this, "latestVersion", oldValue, _latestVersion));
                }
                // Always queued once per real change, whichever branch ran.
                backgroundPersist();
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Sets the timestamp until which visibility checks should not be
     * performed.
     */
    public void setVisibilityExpireTimestamp(long expireTimestamp)
    {
        _writeLock.lock();
        _visibilityExpireTimestamp = expireTimestamp;
        _writeLock.unlock();
    }
    
    /**
     * <p>Fires a delta fetch action to see if we can update the data stored in this
     * reference wrapper.</p>
     * @return The running update check operation, either an existing one or a
     * newly started one.
     */
    public EntityUpdateCheckOperation checkForUpdate()
    {
        return checkForUpdate( false, false );
    }

    /**
     * <p>Fires a delta fetch action to see if we can update the data stored in this
     * reference wrapper.</p>
     * @return The running update check operation, either an existing one or a
     * newly started one.
     */
    @SuppressWarnings("unchecked")
    public EntityUpdateCheckOperation checkForUpdate( boolean isTopLevelCollection,
                                                      boolean forceVisibilityCheck )
    {
        // Serializes the check for an existing operation and the creation of a new one, so
        // concurrent callers share one running check.
        synchronized (_updateCheckLock)
        {
            Operation op = getCurrentStateChangingOperation();

            if (op instanceof EntityUpdateCheckOperation)
            {
                return ((EntityUpdateCheckOperation)op);
            }
            else
            {
                // The operation type depends on the runtime class of current. The flags are passed
                // only to collection checks.
                if (getCurrent() instanceof Publication)
                    op = _operationFactory.createPublicationUpdateCheckOperation((UnversionedReference<Publication>)(UnversionedReference)this);
                else if (getCurrent() instanceof FilteredCollection)
                    op = _operationFactory.createCollectionUpdateCheckOperation( (UnversionedReference<FilteredCollection>)(UnversionedReference)this,
                                                                                 isTopLevelCollection,
                                                                                 forceVisibilityCheck );
                else
                    op = _operationFactory.createEntityUpdateCheckOperation(this);
                
                try
                {
                    // A DoubleStartException is only logged, and the operation is still returned
                    // to the caller.
                    op.start(_executor);
                }
                catch (Operation.DoubleStartException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }

                return ((EntityUpdateCheckOperation)op);
            }
        }
    }

    /**
     * Resumes the current or newly created 'visibility check'
     * {@link EntityUpdateCheckOperation} associated with this 
     * wrapper, so that an idle {@link EntityUpdateCheckOperation}
     * will actually perform its visibility check.
     * 
     * @return The operation, or null if the current entity is not a
     * {@link FilteredCollection}.
     */
    public EntityUpdateCheckOperation checkForVisibility()
    {
        synchronized (_updateCheckLock)
        {
            if (getCurrent() instanceof FilteredCollection)
            {
                // May return an operation that is already registered, or one just created here.
                // resume is called on either.
                EntityUpdateCheckOperation op = getOrCreateCollectionVisibilityCheckOperation();
                op.resume();
                return op;
            }

            return (null);
        }
    }
    
    /**
     * <p>Obtain the {@link EntityUpdateCheckOperation} that was created with the 
     * intent of performing the update-visibility-check on a Collection.  If the
     * operation does not exist, create it.</p>
     * 
     * <p>This method MAY create a new {@link EntityUpdateCheckOperation} but DOES NOT
     * start it.</p>
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    private EntityUpdateCheckOperation getOrCreateCollectionVisibilityCheckOperation()
    {
        // Reentrant with the monitor held in checkForVisibility.
        synchronized (_updateCheckLock)
        {
            Map<String, Operation<?>> operations = getCurrentOperations();
            // Returns the first EntityUpdateCheckOperation in the owner's operations, without
            // checking whether it was created for visibility.
            for(Operation<?> operation : operations.values())
            {
                if(operation instanceof EntityUpdateCheckOperation)
                {
                    return (EntityUpdateCheckOperation)operation;
                }
            }
    
            EntityUpdateCheckOperation updateCheckOp = _operationFactory.createCollectionVisibilityCheckOperation(
                                                                            (UnversionedReference<FilteredCollection>)(UnversionedReference)this);
            return updateCheckOp;
        }
    }
    
    /**
     * <p>Indicate that an update attempt has been completed.  This does
     * not imply any success or failure.</p>
     */
    public void setUpdateCompleted()
    {
        _writeLock.lock();
        
        try
        {
            // Be sure we don't remember we need to try for an update.
            if (_tryAutoUpdate)
            {
                _tryAutoUpdate = false;
                _changedSignal.dispatch(PropertyChange.createList(this, "tryAutoUpdate", 
                                                                  true, _tryAutoUpdate));
                _persisted.set(false);
            }
            if (_forceAutoUpdate)
            {
                _forceAutoUpdate = false;
                _changedSignal.dispatch(PropertyChange.createList(this, "forceAutoUpdate", 
                                                                  true, _forceAutoUpdate));
                _persisted.set(false);
            }
            if (_tryAutoVisibilityUpdate)
            {
                // Not persisted, so no signal is fired and _persisted is not cleared.
                _tryAutoVisibilityUpdate = false;
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * <p>Called by the framework after construction.  Required.</p>
     */
    @Override
    public boolean shouldPostConstruct()
    {
        return (!_hasPostConstructed);
    }

    /**
     * <p>Called by the framework after construction.  Required.</p>
     */
    @Override
    public void postConstruct()
    {
        // Set first so that shouldPostConstruct reports false from here on. _changedSignal stays
        // null until this runs, and update or setLatest would throw before then.
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();

        try
        {
            ((ModelObjectCache)getDao().getObjectCache()).silentPut(UnversionedReference.class, getEntityId(), this);
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an UnversionedReference to the ModelObjectCache");
        }
        
        // Constructor-made references have _persisted false, so they are written here. Rows loaded
        // from the database start with _persisted true, so nothing is written for them.
        backgroundPersist();
    }
    
    
    // ===========================================================
    // Persistence
    // ===========================================================

    public void persist() throws SQLException
    {
        // See if we should be persisted.
        if (_shouldPersist)
        {
			// OK to read.
	        _readLock.lock();
	        
	        // Holding the read lock blocks writers during the write, so the row can't capture a
	        // half-applied update.
	        try
	        {
	            // If we're NOT persisted, set us up as so.  If we're unpersisted, leave that way.
	            if (!_persisted.getAndSet(true) && !_unpersisted.get())
	            {
	                // Synchronize on DB.
	                synchronized(DATABASE_LOCK)
	                {
	                    // DATABASE_LOCK serializes writes across all references. If createOrUpdate
	                    // throws, _persisted is already true and the change is not retried until
	                    // the next mutation.
	                    getDao().createOrUpdate(this);                
	                }
	                DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%s persisted.", this.getClass().getSimpleName(), _id, Integer.toHexString(hashCode()));
	            }
	        }
	        finally
	        {
	            _readLock.unlock();
	        }
        }
    }

    /**
     * Runs persist on the injected executor. A failure is only logged.
     */
    public void backgroundPersist()
    {
        // Persist via the background executor.
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    persist();
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
                }
            }
        });
    }
    
    // ===========================================================
    // Operation Owner
    // ===========================================================
    
    public Map<String, Operation<?>> getCurrentOperations()
    {
        return _operationOwnerDelegate.getCurrentOperations();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation()
    {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation)
    {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation)
    {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key)
    {
        return _operationOwnerDelegate.validateKey(key);
    }
    
}
