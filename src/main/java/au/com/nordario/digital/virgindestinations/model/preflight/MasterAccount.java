/*
 * Maps a master account row through ORMLite and writes it back to the database. A shared DAO is
 * built lazily from the statically injected persistence manager. postConstruct places each loaded
 * instance into that DAO's object cache, and persist writes an instance at most once per
 * successful attempt, under a read lock plus a class-wide monitor. backgroundPersist hands persist
 * to the injected executor, and accounts sort by title ignoring case.
 */
package au.com.nordario.digital.virgindestinations.model.preflight;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.persistence.Persistent;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * An account used for masterfiles.
 * 
 */
@DatabaseTable
public class MasterAccount implements Persistent, Comparable<MasterAccount> {
	
	/**
	 * The first call builds the DAO from _persistenceManager and stores it in _dao, and later
	 * calls return the stored one.
	 */
	public static Dao<MasterAccount, String> getDao() throws SQLException {
		if(_dao == null) {
			_dao = _persistenceManager.createDao(MasterAccount.class);
		}

		return _dao;
	}
	
	@Inject
	static PersistenceManager _persistenceManager;
	
	static Dao<MasterAccount, String> _dao = null;
	
	/**
	 * Use to synchronize database transactions.
	 */
	public static final Object DATABASE_LOCK = new Object();
	
	@Inject
	BackgroundExecutor _executor;
	
	/**
	 * persist takes only the read lock, so several persist calls may run together; the _persisted
	 * flag and DATABASE_LOCK decide which one writes.
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	
	private boolean _hasPostConstructed = false;
	
	/**
	 * Set once the first persist has been attempted, so later persist calls do nothing. It is
	 * cleared again if that first write fails.
	 */
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	/**
	 * When true, persist skips the write but still leaves _persisted set, so later calls also do
	 * nothing.
	 */
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	
	/**
	 * The id column is the primary key that createOrUpdate uses to choose between insert and
	 * update.
	 */
	@DatabaseField(columnName="id", id=true)
	private String _id;
	@DatabaseField(columnName="title")
	private String _title;
	/**
	 * Stored as Java-serialized bytes, so each PreflightPublication in the list goes through its
	 * own writeObject and readObject.
	 */
	@DatabaseField(columnName="permissions", dataType=DataType.SERIALIZABLE)
	private ArrayList<String> _permissions;
	@DatabaseField(columnName="publications", dataType=DataType.SERIALIZABLE)
	private ArrayList<PreflightPublication> _publications;
	
	/**
	 * Empty constructor used when ORMLite builds an account from a row and by the injection
	 * adapter's get.
	 */
	public MasterAccount() { }
	
	public MasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> publications) {
		_id = id;
		_title = title;
		_permissions = permissions;
		_publications = publications;
	}
	
	public String getTitle() {
		return _title;
	}
	
	/**
	 * @return        Permissions list for this account.
	 */
	public List<String> getPermissions() {
		return _permissions;
	}
	
	public List<PreflightPublication> getPublications() {
		return _publications;
	}

	@Override
	public void postConstruct() {
		// The flag is set before the cache put, so a failed put is not retried on the next
		// shouldPostConstruct check.
		_hasPostConstructed = true;
		try {
			((ModelObjectCache) getDao().getObjectCache()).silentPut(MasterAccount.class, _id, this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an MasterAccount to the ModelObjectCache");
		}
	}
	
	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}
	
	public void persist() throws SQLException {
		_readLock.lock();
		try {
			// getAndSet makes only the first caller write. A thrown SQLException clears the flag
			// so a later call can retry.
			if(!_persisted.getAndSet(true)) {
				// Prevent the persistence of unpersisted objects.
				if(!_unpersisted.get()) {
					synchronized (DATABASE_LOCK) {
						try {
							getDao().createOrUpdate(this);
						} catch (SQLException e) {
							// Clearing the flag lets a later persist retry: a failed first call
							// leaves it false, so the second call writes again.
							_persisted.set(false);
							throw e;
						}
					}
					DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%s persisted.",
							getClass().getSimpleName(), _id, Integer.toHexString(hashCode()));
				}
			}
		}
		finally {
			_readLock.unlock();
		}
	}
	
	public void backgroundPersist() {
		// The task logs an SQLException instead of rethrowing it, so callers never see a failed
		// background write.
		_executor.execute(new Runnable() {
			public void run() {
				try {
					persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist account [%s]", this);
				}
			}
		});
	}
	
	@Override
	public int compareTo(MasterAccount another) {
		// For example, "alpha" against "Beta" gives a negative result, and a null title on either
		// account throws NullPointerException.
		return _title.compareToIgnoreCase(another._title);
	}

}
