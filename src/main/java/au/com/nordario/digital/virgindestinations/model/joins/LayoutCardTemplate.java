/*
 * Models one database row linking a Layout to a CardTemplate, stored through an ORMLite DAO that
 * is made from the injected persistence manager. Rows read back from the database hold references
 * that carry only ids, and each getter swaps its reference once for the full row. postConstruct
 * subscribes to the card template's changes so that width or height edits invalidate the layout.
 * persist writes the row at most once per object unless a write fails.
 */
package au.com.nordario.digital.virgindestinations.model.joins;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.CardTemplate;
import au.com.nordario.digital.virgindestinations.model.Layout;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.persistence.Persistent;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * The join table between <em>CardTemplate</em> and <em>Layout</em>.
 */
@DatabaseTable
public class LayoutCardTemplate implements Persistent {
	@Inject
	static PersistenceManager _persistenceManager;
	static Dao<LayoutCardTemplate, Integer> _dao = null;
	public static final Object DATABASE_LOCK = new Object();
	
	/**
	 * The static manager must be injected before the first call; the DAO is built then and reused
	 * by later calls.
	 */
	public static Dao<LayoutCardTemplate, Integer> getDao() throws SQLException {
		if(_dao == null) {
			_dao = _persistenceManager.createDao(LayoutCardTemplate.class, Integer.class);
		}
		return _dao;
	}

	@DatabaseField(generatedId = true)
	private int _id;
	
	/**
	 * Tells the persistence layer, through shouldPostConstruct, whether the change handler still
	 * needs attaching.
	 */
	private boolean _hasPostConstructed = false;
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	/**
	 * These flags are true once a reference is a full object rather than an id-only one that the
	 * getters still have to load.
	 */
	private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);
	private AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);
	private AtomicBoolean _persisted = new AtomicBoolean(false);
	
	/**
	 * While true, persist skips writing.
	 */
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	
	private Signal.Handler<List<PropertyChange<CardTemplate>>> _cardTemplateChangeHandler =
			new Signal.Handler<List<PropertyChange<CardTemplate>>>() {

		@Override
		public void onDispatch(List<PropertyChange<CardTemplate>> data) {
			// Invalidate the layout when the template's width or height changes.
			for(PropertyChange<CardTemplate> change : data) {
				// Any other property name is ignored; a batch holding both width and height
				// changes calls invalidate twice.
				if(change.getPropertyName().equals("width") ||
						change.getPropertyName().equals("height")) {
					getLayout().invalidate();
				}
			}
		}
		
	};

	/**
	 * uniqueCombo makes each pairing of layoutId and cardTemplateId unique, and both columns share
	 * the queryIndex index.
	 */
	@DatabaseField(columnName = "layoutId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
	private Layout _layout;
	@DatabaseField(columnName = "cardTemplateId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
	private CardTemplate _cardTemplate;

	/**
	 * Used for rows read back from the database: they count as already stored, and their
	 * references stay unloaded until a getter asks for them.
	 */
	LayoutCardTemplate() {
		_persisted.set(true);
	}

	/**
	 * A new link holds full objects, so the getters never query, and it stays unsaved until
	 * persist is called.
	 */
	public LayoutCardTemplate(Layout layout, CardTemplate cardTemplate) {
		_layout = layout;
		_cardTemplate = cardTemplate;
		_hasLoadedLayout.set(true);
		_hasLoadedCardTemplate.set(true);
	}
	
	public Layout getLayout() {
		// getAndSet allows a single load attempt; if the query fails, the id-only Layout is kept
		// and is never retried.
		if(!_hasLoadedLayout.getAndSet(true) && _layout != null) {
			synchronized (Layout.DATABASE_LOCK) {
				try {
					_layout = Layout.getDao().queryForId(_layout.getId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
				}
			}
		}
		_readLock.lock();
		try {
			return _layout;
		}
		finally {
			_readLock.unlock();
		}
	}

	public CardTemplate getCardTemplate() {
		// A null reference is left as it is, and the flag still turns true.
		if(!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null) {
			synchronized (CardTemplate.DATABASE_LOCK) {
				try {
					_cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
				}
			}
		}
		_readLock.lock();
		try {
			return _cardTemplate;
		}
		finally {
			_readLock.unlock();
		}
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	@Override
	public void postConstruct() {
		_hasPostConstructed = true;
		
		// Fails with a NullPointerException if the link has no card template; it may also trigger
		// the lazy load.
		getCardTemplate().getChangedSignal().add(_cardTemplateChangeHandler);
	}
	
	public void persist() throws SQLException {
		_readLock.lock();
		try {
			// getAndSet makes this a one-shot: after the first successful write, and always for
			// loaded rows, nothing is written, and unpersisted objects are never saved.
			if(_unpersisted.get() || _persisted.getAndSet(true)) return;
			synchronized (DATABASE_LOCK) {
				try {
					getDao().createOrUpdate(this);
				} catch (SQLException e) {
					// Clearing the flag lets a later persist call try the write again.
					_persisted.set(false);
					throw e;
				}
			}
		}
		finally {
			_readLock.unlock();
		}
	}
}
