/*
 * Represents one database row joining an Article to a SharedResource, plus two file paths under
 * the app's external files directory: one named after a resource's delivery URL and one after the
 * shared resource's local storage id. A new link comes from the public constructor, postConstruct
 * fills in missing paths and creates the change signal, and persist writes the row through a DAO
 * created on first use. Foreign objects are reloaded by id on first access. A read lock wraps
 * field reads and persist, and operation bookkeeping is passed to a delegate.
 */
package au.com.nordario.digital.virgindestinations.model.joins;

import android.net.Uri;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.SharedResource;
import au.com.nordario.digital.virgindestinations.model.vo.Resource;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationOwner;
import au.com.nordario.digital.virgindestinations.operation.OperationOwnerDelegate;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.persistence.Persistent;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class ArticleSharedResource implements OperationOwner, Persistent {

    /**
     * Reads the statically injected persistence manager, so static injection must have run before
     * the first call. Later calls reuse the cached DAO.
     */
    public static Dao<ArticleSharedResource, Integer> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(ArticleSharedResource.class, Integer.class);
        }
        return _dao;
    }

    // Instances created this way come from the database and are already persisted.
    ArticleSharedResource() {
        // With the flag set, persist() skips the write unless the flag is cleared again.
        _persisted.set(true);
    }

    /**
     * These objects are stored as given. The first getArticle or getSharedResource call still
     * replaces them with a fresh query by their id.
     */
    public ArticleSharedResource(final Article article, final Resource resource, final SharedResource sharedResource) {
        _article = article;
        _resource = resource;
        _sharedResource = sharedResource;
    }

    @Override
    public boolean shouldPostConstruct() {
        // True until postConstruct has run once on this instance.
        return !_hasPostConstructed;
    }

    public Article getArticle() {
        synchronized (_hasLoadedArticle) {
            // getAndSet makes the reload happen at most once per instance, and the flag's monitor
            // keeps a second thread out until it is done. If the query throws, the flag stays set
            // and the old object is kept. If no row matches, queryForId gives null, and null is
            // returned from then on.
            if (!_hasLoadedArticle.getAndSet(true) && _article != null) {
                synchronized (Article.DATABASE_LOCK) {
                    try {
                        _article = Article.getDao().queryForId(_article.getId());
                    }
                    catch (final SQLException exception) {
                        DpsLog.e(DpsLogCategory.DATABASE, exception, "Failed to load Article from Database");
                    }
                }
            }
        }

        _readLock.lock();
        try {
            return _article;
        }
        finally {
            _readLock.unlock();
        }
    }

    public SharedResource getSharedResource() {
        synchronized (_hasLoadedSharedResource) {
            // Same one-time reload as getArticle, under the SharedResource class lock.
            if (!_hasLoadedSharedResource.getAndSet(true) && _sharedResource != null) {
                synchronized (SharedResource.DATABASE_LOCK) {
                    try {
                        _sharedResource = SharedResource.getDao().queryForId(_sharedResource.getId());
                    }
                    catch (final SQLException exception) {
                        DpsLog.e(DpsLogCategory.DATABASE, exception, "Failed to load SharedResource from Database");
                    }
                }
            }
        }

        _readLock.lock();
        try {
            return _sharedResource;
        }
        finally {
            _readLock.unlock();
        }
    }

    public File getSymbolicLinkFrom() {
        _readLock.lock();
        try {
            return _symbolicLinkFrom;
        }
        finally {
            _readLock.unlock();
        }
    }

    public File getSymbolicLinkTo() {
        _readLock.lock();
        try {
            return _symbolicLinkTo;
        }
        finally {
            _readLock.unlock();
        }
    }

    @Override
    public void postConstruct() {
        // The flag is set first, so shouldPostConstruct already reports false while the paths are
        // being built.
        _hasPostConstructed = true;

        // Paths read back from the row are kept. Only missing ones are computed, the "from" path
        // from the Resource given to the public constructor.
        if (_symbolicLinkFrom == null) {
            _symbolicLinkFrom = createSymbolicLinkFrom(_resource);
        }
        if (_symbolicLinkTo == null) {
            _symbolicLinkTo = createSymbolicLinkTo(_sharedResource);
        }
        // A new signal replaces any earlier one each time this runs.
        _changedSignal = _signalFactory.createSignal();
    }

    /**
     * Writes at most once: the persisted flag is set before the write and cleared again if the
     * write throws an SQLException, so a later call can try again.
     */
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            if (!_persisted.getAndSet(true)) {
                // When _unpersisted is true, _persisted stays set and nothing is written.
                if (!_unpersisted.get()) {
                    // The class-wide lock makes writes from all instances run one at a time.
                    synchronized (DATABASE_LOCK) {
                        try {
                            // With the generated id still unset this inserts a row and fills _id;
                            // otherwise it updates the row with that id.
                            getDao().createOrUpdate(this);
                        }
                        catch (final SQLException exception) {
                            _persisted.set(false);
                            throw exception;
                        }
                    }
                }
            }
        }
        finally {
            _readLock.unlock();
        }
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        // All four OperationOwner methods forward to the delegate.
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(final Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(final Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(final ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

    @Inject
    static PersistenceManager _persistenceManager;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SettingsService _settingsService;

    @Inject
    SignalFactory _signalFactory;

    /**
     * Null until postConstruct runs.
     */
    private SignalFactory.SignalImpl<List<PropertyChange<ArticleSharedResource>>> _changedSignal;

    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * uniqueCombo allows each article and shared resource pair only once, and the index speeds
     * lookups by article.
     */
    @DatabaseField(index = true, foreign = true, columnName = "article", uniqueCombo = true)
    private Article _article;

    @DatabaseField(foreign = true, columnName = "sharedResource", uniqueCombo = true)
    private SharedResource _sharedResource;

    /**
     * Stored with Java serialization, so the column holds the serialized File object rather than a
     * path string.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE, columnName = "symbolicLinkFrom")
    private File _symbolicLinkFrom = null;

    @DatabaseField(dataType = DataType.SERIALIZABLE, columnName = "symbolicLinkTo")
    private File _symbolicLinkTo = null;

    /**
     * Not a database column, so instances read from the database start with it false and need
     * postConstruct.
     */
    private boolean _hasPostConstructed = false;
    /**
     * Set only by the public constructor and never stored, so rows read from the database carry
     * null here.
     */
    private Resource _resource = null;

    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private final Lock _readLock = _lock.readLock();
    private final Lock _writeLock = _lock.writeLock();

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * These flags also serve as the monitors for the one-time reloads in the two getters.
     */
    private final AtomicBoolean _hasLoadedArticle = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedSharedResource = new AtomicBoolean(false);

    static Dao<ArticleSharedResource, Integer> _dao = null;
    /**
     * Shared by every instance so that persist writes are serialised across the whole table.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Turns the resource href into a delivery URL and uses its last path segment as a folder name
     * inside the external files directory. For example, a URL ending in /folderA gives
     * externalFilesDir/folderA. Returns null if building the URL throws an IOException.
     */
    private File createSymbolicLinkFrom(final Resource resource) {
        File file = null;

        final Uri uri;
        try {
            uri = Uri.parse(_settingsService.createDeliveryUrl(resource.href));
        } catch (final IOException e) {
            return file;
        }
        final String symbolicFolderName = uri.getLastPathSegment();
        final File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);

        file = new File(externalFilesDir, symbolicFolderName);

        return file;
    }

    private File createSymbolicLinkTo(final SharedResource sharedResource) {
        // The local storage id becomes the folder name, so the link points at that shared
        // resource's folder inside the external files directory.
        final String sharedResourceFolderName = sharedResource.getLocalStorageId();
        final File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
        return new File(externalFilesDir, sharedResourceFolderName);
    }

}
