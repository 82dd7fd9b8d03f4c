/*
 * A persisted model entity, stored in its own ORMLite table, that tracks where its files live on
 * the device and how far its download has progressed. Download state is a bitmask of DownloadPart
 * masks, read and changed under a per-object read/write lock. Setters require a ModificationKey
 * and mark the object unpersisted when a stored value changes. The DAO, persistence manager and
 * signal factory are static and shared by all instances, so static injection must happen before
 * the first instance is made. The getOrCreate methods hand back the running state-changing
 * operation of the wanted kind or ask the operation factory for a new one.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.ManifestJsonDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.SharedResourceDescriptor;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.article.SharedResourceDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.article.SharedResourceJsonDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.article.SharedResourceJsonParseOperation;
import au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.persistence.Persistent;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParserException;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class SharedResource extends Entity<SharedResource> implements Purgeable, Persistent {
    /**
     * Created lazily by getDao and then shared by every instance.
     */
    static Dao<SharedResource, String> _dao = null;
    /**
     * One lock object for all SharedResource instances, handed out through getDatabaseLock.
     */
    public static final Object DATABASE_LOCK = new Object();
    //Download status flags
    public enum DownloadPart {
        NOTHING              (0),   // JSON has not been downloaded
        DOWNLOAD_INITIATED   (0x1), // Indicates that a download task has been initiated
        JSON                 (0x2), // JSON has been downloaded,
        JSON_RESOURCES       (0x4), // All of the resources listed in the JSON has been downloaded
        PURGE_IN_PROGRESS    (0x8); // Indicates the content is being purged

        /**
         * Bit for this part; the non-zero masks are distinct bits, so JSON plus JSON_RESOURCES
         * combine to 0x6, and NOTHING is the empty mask 0.
         */
        public final int mask;

        DownloadPart(int mask) {
            this.mask = mask;
        }
    }

    /**
     * Set by static injection, not per instance; getDao needs it before the first database access.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Must be injected before any instance exists, because the _changedSignal initializer calls
     * it.
     */
    @Inject
    static SignalFactory _signalFactory;

    @DatabaseField(columnName = "lastAccessedTime")
    protected long _lastAccessedTime;
    /**
     * Stored as a serialized File object rather than a path string; points to this resource's
     * folder under the cache directory.
     */
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    protected File _tempRoot = null;
    /**
     * Permanent folder for this resource, named by _localStorageId under the app's external files
     * directory.
     */
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;
    /**
     * Bitmask of DownloadPart masks; starts at 0, and within this class it is changed only through
     * setDownloaded.
     */
    @DatabaseField(columnName = "downloadFlags")
    protected int _downloadFlags = DownloadPart.NOTHING.mask;

    /**
     * Guards the mutable fields below: getters take the read lock and setters the write lock, so
     * readers can run together while a setter runs alone.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    // Lock to synchronize access to the wrapped state changing operations.  State changing
    // operations, or SCOs, are operations that change the downloaded/installed state of
    // this shared resource.
    private final Object _stateChangingOperationLock = new Object();

    /**
     * Not a database field, so it is not restored when the object is loaded from the table, and
     * changing it does not mark the object unpersisted.
     */
    private ManifestJsonDescriptor _manifestJson = null;
    /**
     * Receives a list of PropertyChange records each time setManifestJson replaces the descriptor.
     */
    private final SignalFactory.SignalImpl<List<PropertyChange<SharedResource>>> _changedSignal = _signalFactory.createSignal();

    /**
     * Random UUID chosen at construction; it names both the permanent and the temporary folders.
     */
    @DatabaseField(columnName = "localStorageId")
    protected String _localStorageId;

    /**
     * Copied from the descriptor's selfHref when the resource is first built.
     */
    @DatabaseField(columnName = "manifestJsonHref")
    protected String _manifestJsonHref;

    /**
     * Creates the DAO on first call through the persistence manager with the table name
     * SharedResource, then keeps returning that same DAO.
     */
    public static Dao<SharedResource, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(SharedResource.class, "SharedResource");
        }
        return _dao;
    }

    /**
     * A default constructor is required for ORMLite, but we do not want it exposed outside of this package.
     */
    SharedResource() {
    }

    /**
     * Builds a new resource from a descriptor and gives it a fresh random storage id, used as its
     * folder name under both the external files directory and the cache directory.
     */
    public SharedResource(SharedResourceDescriptor desc) {
        super(desc);
        _localStorageId = UUID.randomUUID().toString();

        File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
        _root = new File(externalFilesDir, _localStorageId);

        File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, so the internal
        // cache directory is used instead.
        if (cacheDir == null) {
            DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
            cacheDir = MainApplication.getAppContext().getCacheDir();
        }

        _tempRoot = new File(cacheDir, _localStorageId);
        _manifestJsonHref = desc.selfHref;
    }

    /**
     * Registers this object in the DAO's object cache under its id through silentPut; the cast
     * expects that cache to be a ModelObjectCache, and an SQLException from getting the DAO is
     * only logged.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        try {
            ((ModelObjectCache) getInternalDao().getObjectCache()).silentPut(
                    SharedResource.class,
                    getId(),
                    this);
        } catch (SQLException doesntHappen) {
            DpsLog.e(DpsLogCategory.DATABASE, doesntHappen, "Failed to add an SharedResource to the ModelObjectCache");
        }
    }
    @Override
    public String getType() {
        return "SharedResource";
    }
    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        return null;
    }

    /**
     * Replaces the manifest descriptor and notifies listeners. The key is checked before locking.
     * The new value is compared by reference, so passing the same object sends nothing, while an
     * equal but distinct object still counts as a change. The signal is dispatched after the write
     * lock is released, so listeners and other readers are not held up by it.
     */
    public void setManifestJson(ModificationKey key,
                                   Object caller,
                                   ManifestJsonDescriptor manifestJson) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<SharedResource>> changes = new ArrayList<>();
        _writeLock.lock();
        try {
            if (manifestJson != _manifestJson) {
                changes.add(new PropertyChange<>(this, "manifestJson", _manifestJson, manifestJson, caller));
                _manifestJson = manifestJson;
            }
        } finally {
            _writeLock.unlock();
        }

        if (!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
    }

    public ManifestJsonDescriptor getManifestJson() {
        _readLock.lock();
        try {
            return _manifestJson;

        } finally {
            _readLock.unlock();
        }
    }

    @Override
    protected Dao<SharedResource, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    public String getManifestJsonHref() {
        _readLock.lock();
        try {
            return _manifestJsonHref;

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

    public File getTempRoot() {
        _readLock.lock();
        try {
            return _tempRoot;

        } finally {
            _readLock.unlock();
        }
    }

    /**
     * True once the JSON_RESOURCES bit is set, whatever the other bits; flags 0x6 or 0x7 give
     * true, while 0x2 gives false.
     */
    public boolean isInstalled() {
        _readLock.lock();
        try {
            return (_downloadFlags & DownloadPart.JSON_RESOURCES.mask) != 0;

        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns true only when every listed part is set, checking in order and stopping at the first
     * miss; an empty list throws. NOTHING means all flags are zero: with flags 0 it returns true
     * at once, and with other flags it fails when it is the only part but is skipped among others.
     * With flags 0x3, isDownloaded(JSON) is true, isDownloaded(NOTHING) is false and
     * isDownloaded(NOTHING, JSON) is true.
     */
    public boolean isDownloaded(DownloadPart... parts) {
        _readLock.lock();
        try {
            if (parts.length == 0) {
                throw new IllegalArgumentException("Must specify at least one part");
            }
            for (DownloadPart part : parts) {
                switch (part) {
                    case NOTHING:
                        if (_downloadFlags == 0) {
                            return true;
                        } else if (parts.length == 1) {
                            return false;
                        }
                        break;
                    case JSON:
                    case JSON_RESOURCES:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                        if ((_downloadFlags & part.mask) == 0) {
                            return false;
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + part);
                }
            }
            return true;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Applies each part in order. NOTHING clears all flags. DOWNLOAD_INITIATED and
     * PURGE_IN_PROGRESS replace all flags with their single bit. JSON and JSON_RESOURCES add their
     * bit, first clearing everything if a purge is marked. From 0x1, JSON then JSON_RESOURCES
     * gives 0x3 and then 0x7; from 0x8, JSON gives 0x2. The object is marked unpersisted only if
     * the final mask differs from the starting one, so an empty list changes nothing.
     */
    public void setDownloaded(ModificationKey key, DownloadPart... parts) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try {
            final int preUpdate = _downloadFlags;
            for (DownloadPart part : parts) {
                switch (part) {
                    case NOTHING:
                        _downloadFlags = part.mask;
                        break;
                    case JSON:
                    case JSON_RESOURCES:
                        if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0) {
                            _downloadFlags = DownloadPart.NOTHING.mask;
                        }
                        _downloadFlags |= part.mask;
                        break;
                    case PURGE_IN_PROGRESS:
                    case DOWNLOAD_INITIATED:
                        _downloadFlags = part.mask;
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled install part: " + part);
                }
            }
            if (preUpdate != _downloadFlags) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Under the state-changing operation lock, returns the current state-changing operation if it
     * is already a JSON download; otherwise asks the operation factory for a new one. The check
     * and the creation cannot interleave with another getOrCreate call on this resource.
     */
    public SharedResourceJsonDownloadOperation getOrCreateSharedResourceJsonDownloadOperation(Collection issue, Article article)
            throws IOException {
        synchronized (_stateChangingOperationLock) {
            final Operation op = getCurrentStateChangingOperation();
            if (op instanceof SharedResourceJsonDownloadOperation) {
                return (SharedResourceJsonDownloadOperation) op;
            }
            return _operationFactory.createSharedResourceJsonDownloadOperation(
                    issue,
                    article,
                    this);
        }
    }

    /**
     * Same pattern for the JSON parse operation: reuse the current state-changing operation if it
     * is a parse operation, otherwise create one.
     */
    public SharedResourceJsonParseOperation getOrCreateSharedResourceJsonParseOperation() {
        synchronized (_stateChangingOperationLock) {
            final Operation op = getCurrentStateChangingOperation();
            if (op instanceof SharedResourceJsonParseOperation) {
                return (SharedResourceJsonParseOperation) op;
            }
            return _operationFactory.createSharedResourceJsonParseOperation(this);
        }
    }

    /**
     * Same pattern for downloading the resource's files; the progress listener goes only to a
     * newly created operation, not to a reused one.
     */
    public SharedResourceDownloadOperation getOrCreateSharedResourceDownloadOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener)
            throws IOException {
        synchronized (_stateChangingOperationLock) {
            final Operation op = getCurrentStateChangingOperation();
            if (op instanceof SharedResourceDownloadOperation) {
                return (SharedResourceDownloadOperation) op;
            }
            return _operationFactory.createSharedResourceDownloadOperation(
                    this,
                    progressListener);
        }
    }

    /**
     * Adds hashCode so that two in-memory objects with the same id can be told apart in the
     * output.
     */
    @Override
    public String toString() {
        return "[SharedResource " + getId() + " -- " + hashCode() + "]";
    }

    /**
     * Marks the object unpersisted only when the time actually changes, so repeated calls with the
     * same value leave the persisted flag alone.
     */
    @Override
    public void setLastAccessedTime(ModificationKey key, long time) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try {
            if (_lastAccessedTime != time) {
                _lastAccessedTime = time;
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

    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;

        } finally {
            _readLock.unlock();
        }
    }
}
