/*
 * Stores a browse-page banner as a database row, adding a tap action and a web link URL to the
 * shared content element. A banner is built from a BannerDescriptor. Later descriptors are merged
 * in by updateWith under the element's write lock; it collects every property change, marks the
 * row unpersisted and sends all changes as one signal. Each instance puts itself into the DAO's
 * object cache in postConstruct. All database access goes through the lazily created static DAO
 * and DATABASE_LOCK.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.vo.BannerDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * Browse-page content that is not opened in the viewer; tapping it can open its web link.
 */
@DatabaseTable
public class Banner extends ContentElement<Banner>
{
	/**
	 * What a tap on the banner does; parsed from the delivery service "tapAction" ("webLink").
	 */
	public enum TapAction
	{
		NONE, WEB_LINK;

		/**
		 * Compares ignoring case and underscores; anything else, or null, is NONE.
		 */
		public static TapAction parse(String value)
		{
			for (TapAction action : values())
			{
				// Underscores are dropped on both sides before a case-insensitive compare, so
				// "webLink", "WEB_LINK" and "web_link" all give WEB_LINK.
				if (value != null && action.name().replace("_", "").equalsIgnoreCase(value.replace("_", "")))
					return action;
			}
			return NONE;
		}
	}

	/**
	 * Filled by static injection. getDao needs it before its first call, because that call builds
	 * the DAO and keeps it in _dao for every later call.
	 */
	@Inject static PersistenceManager _persistenceManager;
	static Dao<Banner, String> _dao = null;
	public static final Object DATABASE_LOCK = new Object();

	public static Dao<Banner, String> getDao() throws SQLException
	{
		if (_dao == null)
			_dao = _persistenceManager.createDao(Banner.class, "Banner");
		return _dao;
	}

	@DatabaseField(columnName = "tapAction")
	private TapAction _tapAction = TapAction.NONE;
	@DatabaseField(columnName = "webLinkUrl")
	private String _webLinkUrl;

	/**
	 * Used by ORMLite and by injection.
	 */
	Banner()
	{
	}

	public Banner(BannerDescriptor desc)
	{
		super(desc);
		// A missing or unknown tapAction parses to NONE.
		_tapAction = TapAction.parse(desc.tapAction);
		_webLinkUrl = desc.url;
	}

	/**
	 * Registers this instance in the object cache without a change signal.
	 */
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		// silentPut registers this instance under its id, so DAO lookups through the object cache
		// return this same object; no change signal is sent for construction.
		try
		{
			((ModelObjectCache) getDao().getObjectCache()).silentPut(Banner.class, getId(), this);
		}
		catch (SQLException e)
		{
			// A failure is only logged, so the banner still works but is not in the cache.
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Banner to the ModelObjectCache");
		}
	}

	@Override
	public String getType()
	{
		return "Banner";
	}

	/**
	 * Adds the tap action and web link to the content changes, sent as one signal.
	 */
	@Override
	public List<PropertyChange<Banner>> updateWith(ModificationKey key, Object caller, EntityDescriptor descriptor, boolean suppressChangeSignal)
	{
		if (!(descriptor instanceof BannerDescriptor))
			throw new IllegalArgumentException("You must provide a BannerDescriptor to update a Banner");
		BannerDescriptor desc = (BannerDescriptor) descriptor;

		_writeLock.lock();
		List<PropertyChange<Banner>> changes = null;
		try
		{
			// The superclass call runs with its signal suppressed, so its changes and the ones
			// added below go out as a single dispatch at the end.
			changes = super.updateWith(key, caller, descriptor, true);
			TapAction tapAction = TapAction.parse(desc.tapAction);
			// A null tapAction in the descriptor keeps the current action. parse alone would turn
			// it into NONE, so the null check stops an update without the field from resetting the
			// action.
			if (desc.tapAction != null && tapAction != _tapAction)
			{
				changes.add(new PropertyChange<Banner>(this, "tapAction", _tapAction, tapAction, caller));
				_tapAction = tapAction;
			}
			// In the same way, a null URL keeps the stored link; only a different, non-null URL is
			// recorded as a change.
			if (desc.url != null && !desc.url.equals(_webLinkUrl))
			{
				changes.add(new PropertyChange<Banner>(this, "webLinkUrl", _webLinkUrl, desc.url, caller));
				_webLinkUrl = desc.url;
			}
			// Any change marks the row as needing to be written again.
			if (!changes.isEmpty())
				_persisted.set(false);
		}
		finally
		{
			_writeLock.unlock();
			// The signal is sent only after the write lock is released, so listeners can call the
			// read-locked getters. Nothing is sent if the superclass call threw (changes is still
			// null), if nothing changed, or if the caller suppressed the signal.
			if (changes != null && !changes.isEmpty() && !suppressChangeSignal)
				_changedSignal.dispatch(changes);
		}
		return changes;
	}

	public TapAction getTapAction()
	{
		_readLock.lock();
		try
		{
			return _tapAction;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getWebLinkUrl()
	{
		_readLock.lock();
		try
		{
			return _webLinkUrl;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	protected Dao<Banner, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	@Override
	protected Object getDatabaseLock()
	{
		return DATABASE_LOCK;
	}
}
