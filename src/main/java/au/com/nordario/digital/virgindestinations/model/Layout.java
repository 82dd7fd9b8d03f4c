/*
 * Layout is a database-backed entity that stores grid layout settings (cells per row, margins,
 * gutter, aspect ratio, background) and its links to card templates through LayoutCardTemplate
 * join rows. Values come from a LayoutDescriptor, either in the constructor or later through
 * updateWith, which records each changed field as a PropertyChange and sends one change signal.
 * postConstruct runs after member injection: it creates the invalidate signal, registers the
 * instance in the ORM object cache, and turns pending template descriptors into joins that it
 * persists on the executor. The static DAO needs the PersistenceManager to be injected statically
 * before getDao is first called.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.joins.LayoutCardTemplate;
import au.com.nordario.digital.virgindestinations.model.vo.CardTemplateDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.LayoutDescriptor;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.refresh.EntityRefreshOperation;
import au.com.nordario.digital.virgindestinations.operation.refresh.LayoutRefreshOperation;
import au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.persistence.Persistent;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParserException;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;
import au.com.nordario.digital.virgindestinations.utils.PrimitiveUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Layout
	extends Entity<Layout>
	implements Persistent
{

	// ******************************************************************************************
	// Static
	// ******************************************************************************************

	@Inject
	static PersistenceManager	_persistenceManager;

	/**
	 * Created by the first getDao call and reused by every later call and every instance.
	 */
	static Dao<Layout, String>	_dao						= null;
	/**
	 * Returned by getDatabaseLock so the base class can serialize database work on Layout rows.
	 */
	public static final Object	DATABASE_LOCK				= new Object();

	public static Dao<Layout, String> getDao()
		throws SQLException
	{
		// If _persistenceManager has not been injected yet, this lazy creation throws a
		// NullPointerException.
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(Layout.class, "Layout");
		}
		return _dao;
	}

	// ******************************************************************************************
	// Instance
	// ******************************************************************************************

	@Inject
	EntityFactory				_entityFactory;

	@Inject
	EntityDeliveryServiceParser	_entityParser;

	/**
	 * Null until postConstruct runs, so getInvalidateSignal returns null and invalidate fails
	 * before then.
	 */
	private SignalFactory.SignalImpl<Void>	_invalidateSignal;

	@Inject
	SignalFactory				_signalFactory;

	/**
	 * The same list object is used for the whole life of the instance. It is filled by
	 * postConstruct, by updateWith, or by the first getCardTemplates database load.
	 */
	private final List<LayoutCardTemplate>	_templates					= new ArrayList<LayoutCardTemplate>();

	/**
	 * Kept only so postConstruct can build joins from them once the injected factories are
	 * available.
	 */
	private List<CardTemplateDescriptor>	_cardTemplateDescriptors	= null;

	private final AtomicBoolean				_hasLoadedPublication		= new AtomicBoolean(false);

	/**
	 * Stays false for the no-arg ORM constructor, so the first getCardTemplates queries the
	 * database. It is set true for descriptor-built layouts so the in-memory joins are not
	 * overwritten.
	 */
	private final AtomicBoolean				_hasLoadedTemplates			= new AtomicBoolean(false);

	@DatabaseField(columnName = "layoutType")
	private String							_layoutType;

	@DatabaseField(columnName = "cellsPerRow")
	private int								_cellsPerRow;

	@DatabaseField(columnName = "lateralMargin")
	private String							_lateralMargin;

	@DatabaseField(columnName = "topMargin")
	private String							_topMargin;

	@DatabaseField(columnName = "gutter")
	private String							_gutter;

	@DatabaseField(columnName = "cellAspectRatio")
	private float							_cellAspectRatio;

	@DatabaseField(columnName = "backgroundColor")
	private int								_backgroundColor;

	@DatabaseField(columnName = "useBackgroundImage")
	private boolean							_useBackgroundImage;

	public Layout()
	{
		super();
	}

	public Layout(final LayoutDescriptor desc)
	{
		super(desc);

		_layoutType = desc.layoutType;
		_cellsPerRow = PrimitiveUtils.safeAssign(desc.cellsPerLine);
		_lateralMargin = desc.lateralMargin;
		_topMargin = desc.topMargin;
		_gutter = desc.gutter;
		_cellAspectRatio = PrimitiveUtils.safeAssign(desc.cellAspectRatio);
		// A missing colour becomes 0.
		_backgroundColor = desc.backgroundColor != null ? desc.backgroundColor : 0;
		_useBackgroundImage = PrimitiveUtils.safeAssign(desc.useBackgroundImage);

		// An embedded cardTemplates list wins over the linked "cardTemplates" entry. If neither is
		// present, the descriptors stay null and postConstruct creates no joins.
		if (desc.cardTemplates != null)
		{
			_cardTemplateDescriptors = desc.cardTemplates;
		}
		else if (desc.links.get("cardTemplates") != null)
		{
			_cardTemplateDescriptors = (List<CardTemplateDescriptor>) desc.links.get("cardTemplates").otherData
				.get("cardTemplates");
		}

		_hasLoadedTemplates.set(true);
		_hasLoadedPublication.set(true);
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();

		// Created here, not in the constructor, because _signalFactory is only set by member
		// injection.
		_invalidateSignal = _signalFactory.createSignal();
		// Puts this instance in the object cache under its id without notifying anyone. A failure
		// is only logged and construction carries on.
		try
		{
			((ModelObjectCache) getDao().getObjectCache()).silentPut(Layout.class, getId(), this);
		}
		catch (final SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Layout to the ModelObjectCache");
		}

		// Joins are built at once, so _templates is ready when postConstruct returns, but writing
		// them to the database is left to the executor.
		if (!_persisted.get() && _cardTemplateDescriptors != null)
		{
			for (final CardTemplateDescriptor ctd : _cardTemplateDescriptors)
			{
				final CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
				final LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
				_templates.add(join);
			}

			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					// Each join is saved before its card template. An SQLException is logged and
					// the loop moves on to the next join.
					for (final LayoutCardTemplate join : _templates)
					{
						try
						{
							join.persist();
							join.getCardTemplate().persist();
						}
						catch (final SQLException e)
						{
							DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
						}
					}
				}
			});
		}

	}

	@Override
	public String getType()
	{
		return "Layout";
	}

	@Override
	public EntityDescriptor jsonToDescriptor(final InputStream json)
		throws EntityDeliveryServiceParserException
	{
		return _entityParser.parseLayout(json);
	}

	@Override
	public List<PropertyChange<Layout>> updateWith(final ModificationKey key, final Object caller,
		final EntityDescriptor desc, final boolean suppressChangeSignal)
	{
		// Any other descriptor type is rejected before the lock is taken.
		if (!(desc instanceof LayoutDescriptor))
		{
			throw new IllegalArgumentException("You must provide a LayoutDescriptor to update a Layout");
		}
		final LayoutDescriptor layoutDescriptor = (LayoutDescriptor) desc;

		// The write lock covers the base update as well. Passing true stops the base class from
		// signalling, so one combined list of base and layout changes is dispatched below.
		_writeLock.lock();
		final List<PropertyChange<Layout>> changeList = super.updateWith(key, caller, desc, true);

		try
		{

			// First we will update all the native fields and build a list of
			// the property changes.

			if (layoutDescriptor.layoutType != null && !layoutDescriptor.layoutType.equals(_layoutType))
			{
				changeList.add(new PropertyChange<Layout>(this, "layoutType", _layoutType, layoutDescriptor.layoutType,
					caller));
				_layoutType = layoutDescriptor.layoutType;
			}

			// Each field follows the same rule: a null descriptor value leaves the field
			// unchanged. For example, cellsPerLine 4 against a stored 3 adds a change with old
			// value 3 and new value 4, then stores 4.
			if (layoutDescriptor.cellsPerLine != null && !layoutDescriptor.cellsPerLine.equals(_cellsPerRow))
			{
				changeList.add(new PropertyChange<Layout>(this, "cellsPerRow", _cellsPerRow,
					layoutDescriptor.cellsPerLine, caller));
				_cellsPerRow = layoutDescriptor.cellsPerLine;
			}

			if (layoutDescriptor.lateralMargin != null && !layoutDescriptor.lateralMargin.equals(_lateralMargin))
			{
				changeList.add(new PropertyChange<Layout>(this, "lateralMargin", _lateralMargin,
					layoutDescriptor.lateralMargin, caller));
				_lateralMargin = layoutDescriptor.lateralMargin;
			}

			if (layoutDescriptor.topMargin != null && !layoutDescriptor.topMargin.equals(_topMargin))
			{
				changeList.add(new PropertyChange<Layout>(this, "topMargin", _topMargin, layoutDescriptor.topMargin,
					caller));
				_topMargin = layoutDescriptor.topMargin;
			}

			if (layoutDescriptor.gutter != null && !layoutDescriptor.gutter.equals(_gutter))
			{
				changeList.add(new PropertyChange<Layout>(this, "gutter", _gutter, layoutDescriptor.gutter, caller));
				_gutter = layoutDescriptor.gutter;
			}

			if (layoutDescriptor.cellAspectRatio != null && !layoutDescriptor.cellAspectRatio.equals(_cellAspectRatio))
			{
				changeList.add(new PropertyChange<Layout>(this, "cellAspectRatio", _cellAspectRatio,
					layoutDescriptor.cellAspectRatio, caller));
				_cellAspectRatio = layoutDescriptor.cellAspectRatio;
			}

			if (layoutDescriptor.backgroundColor != null && !layoutDescriptor.backgroundColor.equals(_backgroundColor))
			{
				changeList.add(new PropertyChange<Layout>(this, "backgroundColor", _backgroundColor,
					layoutDescriptor.backgroundColor, caller));
				_backgroundColor = layoutDescriptor.backgroundColor;
			}

			if (layoutDescriptor.useBackgroundImage != null
				&& !layoutDescriptor.useBackgroundImage.equals(_useBackgroundImage))
			{
				changeList.add(new PropertyChange<Layout>(this, "useBackgroundImage", _useBackgroundImage,
					layoutDescriptor.useBackgroundImage, caller));
				_useBackgroundImage = layoutDescriptor.useBackgroundImage;
			}

			// Then we will create foreign entities and joins.

			if (desc.links.get("cardTemplates") != null)
			{
				// When the link is present, the join list is rebuilt from scratch. A template
				// whose persist throws is logged and left out. Template changes add no
				// PropertyChange, so they alone neither clear _persisted nor send a signal.
				final List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>) desc.links
					.get("cardTemplates").otherData.get("cardTemplates");

				// Clear the existing joins from our list

				_templates.clear();

				for (final CardTemplateDescriptor ctd : cardTemplateDescriptors)
				{
					try
					{
						final CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
						final LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);

						// Persist the template and join, then add the join to
						// our list of templates

						template.persist();
						join.persist();

						_templates.add(join);
					}
					catch (final SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
					}
				}
			}

			// Any recorded change, including one from the base class, marks the entity as needing
			// a save.
			if (!changeList.isEmpty())
			{
				_persisted.set(false);
			}
		}
		finally
		{
			_writeLock.unlock();

			// Dispatch happens after the write lock is released, and only when there are changes
			// and the caller did not suppress the signal.
			if (!changeList.isEmpty() && !suppressChangeSignal)
			{
				_changedSignal.dispatch(changeList);
			}
		}

		return changeList;
	}

	@Override
	public EntityRefreshOperation refresh()
	{
		// Holding _refreshLock means concurrent callers see the same in-flight operation instead
		// of starting two.
		synchronized (_refreshLock)
		{
			EntityRefreshOperation operation;
			Operation op = getCurrentStateChangingOperation();
			// Only a running LayoutRefreshOperation is reused. Any other state-changing operation
			// leads to a new refresh being created and started.
			if (op instanceof LayoutRefreshOperation)
			{
				// If there is already an operation that is changing the state
				// of
				// this entity, use that.
				operation = (LayoutRefreshOperation) op;
			}
			else
			{
				// Otherwise refresh the entity.
				op = _operationFactory.createLayoutRefreshOperation(this);
				try
				{
					op.start(_executor);
				}
				catch (final Operation.DoubleStartException e)
				{
					// The operation is still returned after this logged exception.
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
				operation = (EntityRefreshOperation) op;
			}
			return operation;
		}
	}

	// --------------------------------------------------------
	// Field Accessors
	// --------------------------------------------------------

	public int getBackgroundColor()
	{
		_readLock.lock();
		try
		{
			return _backgroundColor;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean useBackgroundImage()
	{
		_readLock.lock();
		try
		{
			return _useBackgroundImage;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public int getCellsPerRow()
	{
		_readLock.lock();
		try
		{
			return _cellsPerRow;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getLateralMargin()
	{
		_readLock.lock();
		try
		{
			return _lateralMargin;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getTopMargin()
	{
		_readLock.lock();
		try
		{
			return _topMargin;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getGutter()
	{
		_readLock.lock();
		try
		{
			return _gutter;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public float getCellAspectRatio()
	{
		_readLock.lock();
		try
		{
			return _cellAspectRatio;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	// Foreign entities

	public List<LayoutCardTemplate> getCardTemplates()
	{
		// Loads the joins for this layout from the database on first use.

		synchronized (_hasLoadedTemplates)
		{
			// getAndSet lets only the first caller load from the database, and the lock on the
			// flag makes the others wait until that load finishes. On SQLException the list stays
			// cleared and the flag stays true, so the load is not retried.
			if (!_hasLoadedTemplates.getAndSet(true))
			{
				// The query on the join table runs while CardTemplate.DATABASE_LOCK is held.
				synchronized (CardTemplate.DATABASE_LOCK)
				{
					try
					{
						_templates.clear();
						_templates.addAll(LayoutCardTemplate.getDao().queryForEq("layoutId", this));
					}
					catch (final SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e,
							"Failed to load LayoutCardTemplates from Database for: " + this);
					}
				}
			}
		}
		_readLock.lock();
		try
		{
			// The live internal list is returned, so callers see later updateWith rebuilds.
			return _templates;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * A linear scan that may trigger the lazy database load and compares templates with equals.
	 */
	public boolean hasTemplate(final CardTemplate template)
	{
		for (final LayoutCardTemplate lct : getCardTemplates())
		{
			if (lct.getCardTemplate().equals(template))
			{
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------

	public Signal<Void> getInvalidateSignal()
	{
		return _invalidateSignal;
	}

	public void invalidate()
	{
		// Listeners receive null as the payload. postConstruct must have run first.
		_invalidateSignal.dispatch(null);
	}

	@Override
	protected Dao<Layout, String> getInternalDao()
		throws SQLException
	{
		// Gives the base class the shared static DAO, created on first use.
		return getDao();
	}

	@Override
	protected Object getDatabaseLock()
	{
		return DATABASE_LOCK;
	}

}
