package au.com.nordario.digital.virgindestinations.model;

import android.util.DisplayMetrics;

import au.com.nordario.digital.virgindestinations.browseview.utils.CardTemplateDistiller;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.enums.Orientation;
import au.com.nordario.digital.virgindestinations.model.vo.CardTemplateDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.persistence.Persistent;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParserException;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;
import au.com.nordario.digital.virgindestinations.utils.PrimitiveUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Describes, in data, the style of the card that will be created to display content in the DPS app
 */
@DatabaseTable
public class CardTemplate extends Entity<CardTemplate> implements Persistent 
{
	/**
	 * Enumeration of possible card layouts to lay out content
	 */
	public static enum CardBlueprint
	{
		/**
		 * ORMLite stores enum fields by constant name by default, so renaming a constant leaves
		 * existing rows unreadable.
		 */
		IMAGE_ON_TOP,
		IMAGE_ON_LEFT,
		IMAGE_ON_RIGHT,
		FULL_IMAGE,
		METADATA_ONLY;
		
		/**
		 * Parse the given string into an enumeration value
		 * 
		 * @param layout the layout name 
		 * @return the parsed enumeration
		 */
		public static CardBlueprint parse(String layout)
		{
			// Matching is exact and case-sensitive. An unknown string is logged and null is
			// returned, and a null argument throws NullPointerException.
			CardBlueprint result = null;
			
			// Check for each possible layout type
			if(layout.equals("no-image"))
				result = METADATA_ONLY;
			else if(layout.equals("full-image"))
				result = FULL_IMAGE;
			else if(layout.equals("image-top"))
				result = IMAGE_ON_TOP;
			else if(layout.equals("image-left"))
				result = IMAGE_ON_LEFT;
			else if(layout.equals("image-right"))
				result = IMAGE_ON_RIGHT;
			else // Can't parse!
				DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Layout Specified: " + layout);
			
			return result;
		}
	}
	
	/**
	 * Enumeration of possible text alignment modes that can be applied to a card template
	 */
	public static enum TextAlignment
	{
		LEFT,
		CENTER,
		RIGHT;
		
		/**
		 * Parse the given string into an enumeration value
		 * 
		 * @param align the name of the alignment 
		 * @return the parsed enumeration value
		 */
		public static TextAlignment parse(String align)
		{
			TextAlignment result = null;
			
			// Check for each possible alignment value
			if(align.equals("left"))
				result = LEFT;
			else if(align.equals("center"))
				result = CENTER;
			else if(align.equals("right"))
				result = RIGHT;
			else // Can't parse!
				DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Text Alignment: " + align);
			
			return result;
		}
	}
	
	/**
	 * Enumeration of possible ways to align the metadata within the text section of a card
	 */
	public static enum GroupAlignment
	{
		/**
		 * The feed value "middle" maps to CENTER (see parse), so the constant names are not the
		 * accepted strings.
		 */
		TOP,
		CENTER,
		BOTTOM;
		
		/**
		 * Parse the given string into an enumeration value
		 * 
		 * @param align the name of the alignment 
		 * @return the parsed enumeration value
		 */
		public static GroupAlignment parse(String align)
		{
			GroupAlignment result = null;
			
			// Check for each possible alignment value
			if(align.equals("top"))
				result = TOP;
			else if(align.equals("middle"))
				result = CENTER;
			else if(align.equals("bottom"))
				result = BOTTOM;
			else // Can't parse!
				DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Metadata Alignment: " + align);
			
			return result;
		}
	}
	
	/**
	 * Basic enumeration that enumerates the possible sides of a layout
	 */
	public static enum Layout
	{
		/**
		 * These constants key the maps that are stored as serialized columns, so renaming one
		 * breaks reading maps already saved.
		 */
		LEFT, RIGHT, TOP, BOTTOM;
	}
	
	@Inject static PersistenceManager _persistenceManager;
	
	// DAO to work with the CardTemplate table
	static Dao<CardTemplate, String> _dao = null;
	
	/**
	 * -1 means not yet seeded from the table's row count. getNextIndex replaces it on first use.
	 */
	private static int _count = -1; // Monotonic sequence pointer
	
	// Lock for use when modifying the state of this object's database row
	public static final Object DATABASE_LOCK = new Object();
	
	@Inject EntityDeliveryServiceParser _entityParser;
	
	// Boolean for whether or not we've been fully loaded with immutable publication
	private AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);
	
	// Cache of distilled card templates
	private Map<String, DistilledCardTemplate> _distilledCache = new HashMap<String, DistilledCardTemplate>();
	
	// Fields that determine how this template is to lay
	// out a piece of content for display
	@DatabaseField(columnName = "index", unique = true) private int _index;
	@DatabaseField(columnName = "width") private int _width;
	@DatabaseField(columnName = "height") private int _height;
	@DatabaseField(columnName = "cardBlueprint") private CardBlueprint _blueprint;
	@DatabaseField(columnName = "backgroundColor") private int _backgroundColor;
	@DatabaseField(columnName = "borders", dataType = DataType.SERIALIZABLE) private HashMap<Layout, CardTemplateDescriptor.Border> _borders;
	@DatabaseField(columnName = "margins", dataType = DataType.SERIALIZABLE) private HashMap<Layout, String> _margins;
	@DatabaseField(columnName = "padding", dataType = DataType.SERIALIZABLE) private HashMap<Layout, String> _padding;
	@DatabaseField(columnName = "image", dataType = DataType.SERIALIZABLE) private CardTemplateDescriptor.TemplateImage _image;
	@DatabaseField(columnName = "metadataGroup", dataType = DataType.SERIALIZABLE) private CardTemplateDescriptor.MetadataGroup _metadataGroup;
	
	/**
	 * Get the DAO for the database storing CardTemplate models
	 * 
	 * @return the DAO for the CardTemplate table
	 * 
	 * @throws SQLException if the underlying database fails in retrieving the DAO
	 */
	public static Dao<CardTemplate, String> getDao() throws SQLException
	{
		// Only load the DAO if we haven't yet
		if(_dao == null)
			_dao = _persistenceManager.createDao(CardTemplate.class, "CardTemplate");
		
		return _dao;
	}
	
	/**
	 * Get the next number in the monotonic sequence of card template numbers
	 * 
	 * @return the next number to use as the index in a new card template
	 * 
	 * @throws SQLException if an error occurs retrieving the current count of rows in the database
	 */
	public static synchronized int getNextIndex() throws SQLException
	{
		// Seeding happens once per process. With 5 rows stored, the calls return 5, 6, 7 and so
		// on, counting only from this process.
		if(_count == -1)
		{
			synchronized(DATABASE_LOCK)
			{
				// countOf queries the table, so it runs under the same lock used for row writes.
				_count = (int) getDao().countOf();
			}
		}
		
		return _count++;
	}
	
	/**
	 * Create an empty CardTemplate, as used by the injector.
	 */
	public CardTemplate()
	{
		// Ensure we are flagged as persisted, because we come to life from the database
		_persisted.set(true);
	}
	
	/**
	 * Create a new CardTemplate model object from a given CardTemplateDescriptor.
	 * Used to shallow copy or convert a description of a CardTemplate into a full
	 * CardTemplate object.
	 * 
	 * @param desc the descriptor to construct from
	 */
	public CardTemplate(CardTemplateDescriptor desc)
	{
		super(desc);
		
		// If the count query fails, the error is only logged and _index keeps its default of 0.
		try
		{
			// Get the next index through synchronized method
			_index = getNextIndex();
		}
		catch(SQLException exception)
		{
			DpsLog.e(DpsLogCategory.DATABASE, exception, "Failed to generate new unique CardTemplate index");
		}
		
		_width = PrimitiveUtils.safeAssign(desc.width);
		_height = PrimitiveUtils.safeAssign(desc.height);
		
		_blueprint = desc.blueprint;
		_backgroundColor = PrimitiveUtils.safeAssign(desc.backgroundColor);
		
		// The descriptor's maps and objects are shared by reference, not copied.
		_borders = desc.borders;
		_margins = desc.margins;
		_padding = desc.padding;
		
		_image = desc.image;
		_metadataGroup = desc.metadataGroup;
		_hasLoadedPublication.set(true);
	}
	
	/**
	 * Override implementation of {@link Entity#postConstruct()} to
	 * add this complete CardTemplate to the ModelObjectCache
	 */
	@Override
	public void postConstruct()
	{
		// Call super implementation to do common tasks
		super.postConstruct();
		
		try 
		{
			// Add to the ModelObjectCache
			((ModelObjectCache) CardTemplate.getDao().getObjectCache()).silentPut(CardTemplate.class, getId(), this);
		}
		catch(SQLException exception)
		{
			DpsLog.e(DpsLogCategory.DATABASE, exception, "Failed to add a CardTemplate to the ModelObjectCache");
		}
	}
	
	/**
	 * @return the type name of this entity
	 */
	@Override
	public String getType()
	{
		return "CardTemplate";
	}
	
	/**
	 * @return {@link #_index}
	 */
	public int getIndex()
	{
		return _index;
	}
	
	/**
	 * @return {@link #_width}
	 */
	public int getWidth()
	{
		return _width;
	}
	
	/**
	 * @return {@link #_height}
	 */
	public int getHeight()
	{
		return _height;
	}
	
	/**
	 * Retrieve the margin defined on the given side of the card
	 * 
	 * @param margin the side of the card for which margins should
	 * be returned
	 * 
	 * @return {@link #_margins} at the given side
	 */
	public String getMargin(Layout margin)
	{
		// Returns null when no value is stored for that side.
		return _margins.get(margin);
	}
	
	/**
	 * Retrieve the padding defined on the given side of the card
	 * 
	 * @param padding the side of the card for which padding should
	 * be returned
	 * 
	 * @return {@link #_padding} at the given side
	 */
	public String getPadding(Layout padding)
	{
		return _padding.get(padding);
	}
	
	/**
	 * @return {@link #_blueprint}
	 */
	public CardBlueprint getBlueprint()
	{
		return _blueprint;
	}
	
	/**
	 * @return {@link #_backgroundColor}
	 */
	public int getBackgroundColor()
	{
		return _backgroundColor;
	}
	
	/**
	 * Retrieve the border descriptions defined for one side of the card
	 * 
	 * @param boarder the side of the card for which border descriptions should
	 * be returned
	 * 
	 * @return {@link #_borders} for the given side
	 */
	public CardTemplateDescriptor.Border getBorder(Layout boarder)
	{
		return _borders.get(boarder);
	}
	
	/**
	 * @return {@link #_image}
	 */
	public CardTemplateDescriptor.TemplateImage getImage()
	{
		return _image;
	}
	
	/**
	 * @return {@link #_metadataGroup}
	 */
	public CardTemplateDescriptor.MetadataGroup getMetadataGroup()
	{
		return _metadataGroup;
	}
	
	/**
	 * Get the DAO for CardTemplate objects
	 */
	@Override
	protected Dao<CardTemplate, String> getInternalDao() throws SQLException 
	{
		return getDao();
	}
	
	/**
	 * @return the {@link CardTemplate} database lock. 
	 */
	@Override
	protected Object getDatabaseLock()
	{
		return DATABASE_LOCK;
	}
	
	/**
	 * Check whether a given distilled version of this card template exists
	 * for the given matrix and orientation
	 * 
	 * @param matrix the matrix the distillation is made for
	 * @param orientation the orientation the distillation is made for
	 * 
	 * @return true if the distilled template exists, false otherwise
	 */
	public boolean hasDistilled(CardMatrix matrix, Orientation orientation)
	{
		// The cache key is the matrix hashCode, "_", and the orientation's string form.
		// hasDistilled, getDistilled and distill must build it identically.
		return _distilledCache.containsKey(matrix.hashCode() + "_" + orientation);
	}
	
	/**
	 * Get a distilled version of this card format for the given matrix
	 * and orientation from the cache
	 * 
	 * @param matrix the matrix to retrieve the distilled version of
	 * @param orientation the orientation to retrieve the distilled
	 * version of
	 * 
	 * @return a DistilledCardTemplate if present in the cache, or
	 * null if it was not present
	 */
	public DistilledCardTemplate getDistilled(CardMatrix matrix, Orientation orientation)
	{
		return _distilledCache.get(matrix.hashCode() + "_" + orientation);
	}
	
	/**
	 * Distill this card template to a DistilledCardTemplate using the
	 * given metrics and matrix and insert the now-distilled template
	 * into the cache
	 * 
	 * @param cellWidth the width of a cell in the matrix
	 * @param cellHeight the height of a cell in the matrix
	 * @param margin the width of the margins around the cards
	 * @param gutter the width of the gutter between cards
	 * @param numColumns the number of columns in the matrix
	 * @param displayMetrics the current display metrics
	 * @param matrix the matrix to distill for
	 * @param orientation the orientation to distill for
	 * @param distilled the distilled CardTemplate to write to
	 */
	public void distill(
			DistilledCardTemplate distilled, 
			int cellWidth, 
			int cellHeight,
			int margin, 
			int gutter,
			int numColumns, 
			DisplayMetrics displayMetrics, 
			CardMatrix matrix,
			Orientation orientation)
	{
		// If we are a shell, we should not be distilled, the owner
		// instance is the one that should be distilled
		if(isShell())
		{
			// A shell leaves `distilled` untouched and adds nothing to the cache.
			DpsLog.e(DpsLogCategory.BROWSE_VIEW, getName() + " [" + getId() + "] Attempting to distill shell template!");
		}
		else
		{
			// Distill into the result and then put into the cache
			CardTemplateDistiller.distill(distilled, this, cellWidth, cellHeight, margin, gutter, numColumns, displayMetrics);
			// A later distill for the same matrix and orientation replaces the cached entry.
			_distilledCache.put(matrix.hashCode() + "_" + orientation, distilled);
		}
	}
	
	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException
	{		
		return _entityParser.parseCardTemplate(json);
	}
	
	/**
	 * Update this entity using information in a CardTemplateDescriptor
	 * 
	 * @param key the modification key for the update
	 * @param caller the object requesting the update
	 * @param desc the CardTemplateDescriptor to read updates from
	 * @param suppressChangeSignal true if the change signal should not be fired, false otherwise
	 *  
	 * @return a list of PropertyChange objects that represent what changes were made
	 */
	@Override
	public List<PropertyChange<CardTemplate>> updateWith(
			ModificationKey key, 
			Object caller, EntityDescriptor desc, 
			boolean suppressChangeSignal)
	{
		// Make sure we are given a CardTemplateDescriptor
		if((desc instanceof CardTemplateDescriptor) == false)
			throw new IllegalArgumentException("You must provide a CardTemplateDescriptor to update a CardTemplate");
		
		// Construct the CardTemplateDescriptor in short notation
		CardTemplateDescriptor ctd = (CardTemplateDescriptor) desc;
		
		// Obtain a write lock for this CardTemplate
		_writeLock.lock();
		
		// Super class call to update base fields; its signal is suppressed so
		// all changes are dispatched together below
		List<PropertyChange<CardTemplate>> changeList = super.updateWith(key, caller, desc, true);
		
		try
		{
			// Check all fields individually to find what needs to change. Some will
			// not change. For other changes, create a change object to be added to the
			// list of changes that will be passed by the changed signal
			
			if((ctd.width != null) && !ctd.width.equals(_width))
			{
				changeList.add(new PropertyChange<CardTemplate>(this, "width", _width, ctd.width, caller));
				_width = ctd.width;
			}
			if((ctd.height != null) && !ctd.height.equals(_height))
			{
				changeList.add(new PropertyChange<CardTemplate>(this, "height", _height, ctd.height, caller));
				_height = ctd.height;
			}
			if((ctd.blueprint != null) && !ctd.blueprint.equals(_blueprint))
			{
				changeList.add(new PropertyChange<CardTemplate>(this, "cardBlueprint", _blueprint, ctd.blueprint, caller));
				_blueprint = ctd.blueprint;
			}
			if((ctd.backgroundColor != null) && !ctd.backgroundColor.equals(_backgroundColor))
			{
				changeList.add(new PropertyChange<CardTemplate>(this, "backgroundColor", _backgroundColor, ctd.backgroundColor, caller));
				_backgroundColor = ctd.backgroundColor;
			}
			// Map and object fields have no equality check. Any non-null value is recorded as a
			// change, even when it equals the current one.
			if(ctd.borders != null)
			{
				changeList.add(new PropertyChange<CardTemplate>(this, "borders", _borders, ctd.borders, caller));
				_borders = ctd.borders;
			}
			if(ctd.margins != null)
			{
				changeList.add(new PropertyChange<CardTemplate>(this, "margins", _margins, ctd.margins, caller));
				_margins = ctd.margins;
			}
			if(ctd.padding != null)
			{
				changeList.add(new PropertyChange<CardTemplate>(this, "padding", _padding, ctd.padding, caller));
				_padding = ctd.padding;
			}
			if(ctd.image != null)
			{
				changeList.add(new PropertyChange<CardTemplate>(this, "image", _image, ctd.image, caller));
				_image = ctd.image;
			}
			if(ctd.metadataGroup != null)
			{
				changeList.add(new PropertyChange<CardTemplate>(this, "metadataGroup", _metadataGroup, ctd.metadataGroup, caller));
				_metadataGroup = ctd.metadataGroup;
			}
			
			// Flag this instance as not persisted since
			// it has changed and will need an update in the database
			if(changeList.isEmpty() == false)
				_persisted.set(false);
		}
		finally
		{
			// Release the write lock and afterwards fire the changed signal with
			// the list of changed properties (ONLY if the signal was not suppressed and
			// at least one change was actually recorded)
			_writeLock.unlock();
			// The signal fires after unlocking, so listeners run without holding the write lock.
			if((changeList.isEmpty() == false) && !suppressChangeSignal)
				_changedSignal.dispatch(changeList);
		}
		
		return changeList;
	}
}
