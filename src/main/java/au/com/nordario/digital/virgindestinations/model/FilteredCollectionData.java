/*
 * Holds one collection's stored state as an ORMLite row keyed by collection id: pin state,
 * download flags, last access time, storage locations, and the content visibility map with its
 * hash. Storage locations are filled lazily: the first read of the storage id, temp root or root
 * creates a missing value and marks the object unpersisted. Each setter also clears _persisted,
 * and persist writes only when that flag was clear, so repeated calls do nothing until the next
 * change. postConstruct runs once: it creates the change signal, places the object in the DAO's
 * object cache and schedules a background write.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;
import au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.persistence.Persistent;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.PrimitiveUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class FilteredCollectionData implements Persistent {
    /**
     * persist serializes its createOrUpdate calls on this object across all instances.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Created on the first getDao call and reused after that.
     */
    static Dao<FilteredCollectionData, String> _dao = null;
    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * The lazy getters and persist take the read lock, so they can run together; each getter also
     * synchronizes on its own flag.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    /**
     * While true, persist writes nothing.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    protected SignalFactory.SignalImpl<List<PropertyChange<FilteredCollectionData>>> _changedSignal;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SignalFactory _signalFactory;
    @DatabaseField(columnName = "collectionId", id = true)
    private String _collectionId = null;
    @DatabaseField(columnName = "pinState")
    protected int _pinState = FilteredCollection.PinState.NONE.mask;
    @DatabaseField(columnName = "lastAccessedTime")
    protected long _lastAccessedTime;
    @DatabaseField(columnName = "localStorageId")
    protected String _localStorageId;
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    protected File _tempRoot = null;
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;
    @DatabaseField(columnName = "downloadFlags")
    protected int _downloadFlags = FilteredCollection.DownloadPart.NOTHING.mask;
    /**
     * Serialized whole into one column; null when the descriptor carried no visibility response.
     */
    @DatabaseField(columnName = "visibilityMap", dataType = DataType.SERIALIZABLE)
    private HashMap<String, Boolean> _visibilityMap = null;
    @DatabaseField(columnName = "visibilityHash")
    private String _visibilityHash = null;
    private boolean _hasPostConstructed = false;
    /**
     * True when the row matches memory: set by the no-argument constructor and by persist, and
     * cleared by each change.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Each flag makes its getter's lazy creation run at most once per object and serves as that
     * getter's monitor.
     */
    private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedLocalStorageId = new AtomicBoolean(false);
    /**
     * Search collections are never written by persist.
     */
    private final boolean _isSearch;

    /**
     * Needs the statically injected PersistenceManager before the first call.
     */
    public static Dao<FilteredCollectionData, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FilteredCollectionData.class);
        }

        return _dao;
    }

    /**
     * Marking the object persisted means building it alone triggers no write; _isSearch is false,
     * so it can be persisted.
     */
    FilteredCollectionData() {
        _persisted.set(true);
        _isSearch = false;
    }

    /**
     * A fresh random storage id is flagged as loaded so getLocalStorageId keeps it; _persisted
     * stays false, so the first persist writes the row.
     */
    public FilteredCollectionData(CollectionDescriptor collectionDescriptor) {
        this._collectionId = FilteredCollection.generateId(collectionDescriptor);
        if (collectionDescriptor.contentVisibilityResponse != null) {
            this._visibilityHash = collectionDescriptor.contentVisibilityResponse.hash;
            this._visibilityMap = collectionDescriptor.contentVisibilityResponse.contentVisibilityMap;
        }
        this._localStorageId = UUID.randomUUID().toString();
        this._haveLoadedLocalStorageId.set(true);
        this._isSearch = PrimitiveUtils.safeAssign(collectionDescriptor.isSearch);
    }

    public String getCollectionId() {
        return _collectionId;
    }

    public String getVisibilityHash() {
        return _visibilityHash;
    }

    public HashMap<String, Boolean> getVisibilityMap() {
        return _visibilityMap;
    }

    public int getPinState() {
        return _pinState;
    }

    public long getLastAccessedTime() {
        return _lastAccessedTime;
    }

    /**
     * On the first call with no loaded value, builds a directory named by the storage id under the
     * external cache dir, or under the internal cache dir when that is null; storage id "abc"
     * gives <cache>/abc. getAndSet marks the work done, so later calls return the stored value
     * unchanged.
     */
    public File getTempRoot() {
        _readLock.lock();

        try {
            synchronized (_haveLoadedTempRoot) {
                if (_haveLoadedTempRoot.getAndSet(true) || _tempRoot != null) {
                } else {
                    File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
                    if (cacheDir == null) {
                        DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
                        cacheDir = MainApplication.getAppContext().getCacheDir();
                    }
                    // May create the storage id here as well; the read lock is reentrant, so the
                    // nested getter can take it again.
                    _tempRoot = new File(cacheDir, getLocalStorageId());
                    _persisted.set(false);
                }

                return _tempRoot;
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * A loaded row with a null id gets a random UUID string once and is marked for rewrite.
     */
    public String getLocalStorageId() {
        _readLock.lock();

        try {
            synchronized (_haveLoadedLocalStorageId) {
                if (_haveLoadedLocalStorageId.getAndSet(true) || _localStorageId != null) {
                } else {
                    _localStorageId = UUID.randomUUID().toString();
                    _persisted.set(false);
                }

                return _localStorageId;
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Follows getTempRoot's scheme, but under the external files directory.
     */
    public File getRoot() {
        _readLock.lock();

        try {
            synchronized (_haveLoadedRoot) {
                if (_haveLoadedRoot.getAndSet(true) || _root != null) {
                } else {
                    File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
                    // getExternalFilesDir may return null, in which case the internal files
                    // directory is used instead.
                    if (externalFilesDir == null) {
                        DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");
                        externalFilesDir = MainApplication.getAppContext().getFilesDir();
                    }
                    _root = new File(externalFilesDir, getLocalStorageId());
                    _persisted.set(false);
                }

                return _root;
            }
        } finally {
            _readLock.unlock();
        }
    }

    public int getDownloadFlags() {
        return _downloadFlags;
    }

    /**
     * The setters write the field without locking and mark the object for the next persist.
     */
    public void setPinState(int v) {
        _pinState = v;
        _persisted.set(false);
    }

    public void setLastAccessedTime(long v) {
        _lastAccessedTime = v;
        _persisted.set(false);
    }

    public void setTempRoot(File v) {
        _tempRoot = v;
        _persisted.set(false);
    }

    public void setLocalStorageId(String v) {
        _localStorageId = v;
        _persisted.set(false);
    }

    public void setRoot(File v) {
        _root = v;
        _persisted.set(false);
    }

    public void setDownloadFlags(int v) {
        _downloadFlags = v;
        _persisted.set(false);
    }

    @Override
    public boolean shouldPostConstruct() {
        // We need to postConstruct only once
        return !_hasPostConstructed;
    }

    /**
     * Needs the injected _signalFactory and _executor, so injection must come first. A cache
     * failure is only logged, and the background write is still scheduled.
     */
    @Override
    public void postConstruct() {
        _hasPostConstructed = true;

        _changedSignal = _signalFactory.createSignal();
        try {
            ModelObjectCache objectCache = (ModelObjectCache) getDao().getObjectCache();
            objectCache.silentPut(FilteredCollectionData.class, _collectionId, this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an FilteredCollectionData to the ModelObjectCache");
        }
        backgroundPersist();
    }

    /**
     * getAndSet claims the pending write, so among concurrent callers only one writes each change.
     */
    public void persist() throws SQLException {
        if (!_isSearch) {
            _readLock.lock();

            try {
                if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                    synchronized (DATABASE_LOCK) {
                        getDao().createOrUpdate(this);
                    }

                    DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%s persisted.", getClass().getSimpleName(),
                            _collectionId, Integer.toHexString(hashCode()));
                }
            } finally {
                _readLock.unlock();
            }
        }
    }

    /**
     * Runs persist on the injected executor; an SQLException is logged, not thrown.
     */
    public void backgroundPersist() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
                }
            }
        });
    }
}
