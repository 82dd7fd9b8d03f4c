/*
 * Persists a fixed-layout article tile as a database row with a generated id; the article and the
 * tile index share one index for lookups. Reads and writes go through a read-write lock. Changing
 * the stored installed flag clears _persisted, so the next persist writes the row once. Setters
 * require a modification key that either the tile's own operation delegate or its article accepts,
 * so operations registered on either owner may change it. The parsed TileData lives only in memory
 * and is set again on each parse.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.articlemodel.TileData;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationOwner;
import au.com.nordario.digital.virgindestinations.operation.OperationOwnerDelegate;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.persistence.Persistent;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * One page tile of a fixed-layout article: its index, whether its assets are installed, and the
 * parsed TileData. Only the index and the installed flag are stored; the TileData is set again
 * when the article is parsed. A tile owns its own download operations, so they do not wait on
 * the article's; setters take the tile's key or its article's.
 */
@DatabaseTable
public class Tile implements OperationOwner, Persistent
{
	@Inject static PersistenceManager _persistenceManager;
	/**
	 * Created on the first getDao call from the injected PersistenceManager and reused after that.
	 */
	static Dao<Tile, Integer> _dao = null;
	public static final Object DATABASE_LOCK = new Object();

	public static Dao<Tile, Integer> getDao() throws SQLException
	{
		if (_dao == null)
			_dao = _persistenceManager.createDao(Tile.class, Integer.class);
		return _dao;
	}

	/**
	 * Assigned by the database when the row is first created, so a new tile has id 0 until it is
	 * persisted.
	 */
	@DatabaseField(generatedId = true)
	private int _id;
	@DatabaseField(columnName = "articleId", foreign = true, indexName = "tileQueryIndex")
	private Article _article;
	@DatabaseField(columnName = "index", indexName = "tileQueryIndex")
	private int _index;
	@DatabaseField(columnName = "installed")
	private boolean _installed = false;

	/**
	 * Has no DatabaseField, so a tile loaded from the database has null TileData until setTileData
	 * is called.
	 */
	private TileData _tileData = null;

	/**
	 * Once postConstruct has run, shouldPostConstruct reports false.
	 */
	private boolean _hasPostConstructed = false;
	private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	private final Lock _readLock = _lock.readLock();
	private final Lock _writeLock = _lock.writeLock();
	/**
	 * False means the row differs from the database. New tiles start false, so their first persist
	 * creates the row.
	 */
	private final AtomicBoolean _persisted = new AtomicBoolean(false);
	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

	/**
	 * Used by ORMLite: a loaded row already matches the database. Its article comes from the
	 * Article DAO's object cache, where the article that loads its tiles is held.
	 */
	Tile()
	{
		_persisted.set(true);
	}

	public Tile(TileData tileData, Article article)
	{
		_tileData = tileData;
		// The index is copied out of the TileData, so it is kept even though the TileData itself
		// is not stored.
		_index = tileData.index;
		_article = article;
	}

	@Override
	public void postConstruct()
	{
		_hasPostConstructed = true;
	}

	@Override
	public boolean shouldPostConstruct()
	{
		return !_hasPostConstructed;
	}

	public int getIndex()
	{
		return _index;
	}

	public TileData getTileData()
	{
		_readLock.lock();
		try
		{
			return _tileData;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Not stored, so this does not mark the tile for persisting.
	 */
	public void setTileData(ModificationKey key, TileData tileData)
	{
		// The key is checked before locking, so an invalid key throws IllegalArgumentException
		// without touching any state.
		validate(key);
		_writeLock.lock();
		try
		{
			_tileData = tileData;
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	public boolean isInstalled()
	{
		_readLock.lock();
		try
		{
			return _installed;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public void setInstalled(ModificationKey key, boolean installed)
	{
		validate(key);
		_writeLock.lock();
		try
		{
			// Setting the value it already has does nothing and leaves the tile marked as
			// persisted.
			if (installed != _installed)
			{
				_installed = installed;
				_persisted.set(false);
			}
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	/**
	 * Writes the row only when it has changes.
	 */
	public void persist() throws SQLException
	{
		_readLock.lock();
		try
		{
			// getAndSet lets only the caller that flips the flag from false to true write. So two
			// concurrent persist calls after one change produce one createOrUpdate, which inserts
			// or updates the row by id.
			if (!_persisted.getAndSet(true))
			{
				// The class-wide lock serializes DAO writes across all tiles.
				synchronized (DATABASE_LOCK)
				{
					getDao().createOrUpdate(this);
				}
			}
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	public boolean validateKey(ModificationKey key)
	{
		// Either owner's key is accepted: one from an operation registered on this tile, or one
		// the article accepts. A tile with no article only accepts keys from its own delegate.
		return _operationOwnerDelegate.validateKey(key) || (_article != null && _article.validateKey(key));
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

	private void validate(ModificationKey key)
	{
		if (!validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
	}
}
