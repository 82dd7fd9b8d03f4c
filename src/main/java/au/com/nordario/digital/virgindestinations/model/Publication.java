/*
 * Models a publication stored with ORMLite and its own lock. A Publication is built from a parsed
 * PublicationDescriptor, copying the title, sharing flag, search settings and link hrefs, and
 * choosing a top-level content descriptor. postConstruct adds the object to the shared
 * ModelObjectCache and turns that descriptor into a persisted Collection and CollectionElement
 * through the injected factory. updateWith merges a later descriptor under the write lock, returns
 * a PropertyChange for each field that differs, and marks the object as not persisted. Getters
 * read under the read lock, and getTopLevelContent reloads its element from the database once for
 * instances not built from a descriptor.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.ContentDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.LinkDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.PublicationDescriptor;
import au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParserException;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;
import au.com.nordario.digital.virgindestinations.utils.PrimitiveUtils;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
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
 * A <b>Publication</b> entity, holding its top-level content, logo and search settings.
 * 
 */
@DatabaseTable
public class Publication extends Entity<Publication> {	
	/**
	 * Shared by all instances and built on the first getDao call.
	 */
	static Dao<Publication, String> _dao = null;
	
	@Inject static PersistenceManager _persistenceManager;
	/**
	 * Returned by getDatabaseLock, so every Publication shares this one lock object for database
	 * work.
	 */
	public final static Object DATABASE_LOCK = new Object();
	
	/**
	 * Creates the DAO through the injected persistence manager on the first call and returns the
	 * cached DAO on later calls.
	 */
	public static Dao<Publication, String> getDao() throws SQLException {	
		if (_dao == null) {
			_dao = _persistenceManager.<Publication, String>createDao(Publication.class, "Publication");
		}
		return _dao;
	}

	/** ** Create non-persisted instances via Dagger ** **/
	@Inject EntityFactory _entityFactory;
	@Inject EntityDeliveryServiceParser _entityParser;
	/**
	 * Used by the Dagger adapter's get. This path leaves _hasLoadedTopLevelContent false, so the
	 * first getTopLevelContent call reloads the element from the database.
	 */
	Publication() { }
	
	/**
	 * Create a new Publication object from a EntityDeliveryService object
	 */
	public Publication(PublicationDescriptor desc) {
		super(desc);
		
		_title = desc.title;
		_isSocialSharingEnabled = PrimitiveUtils.safeAssign(desc.socialSharingEnabled);
		
		// The element built in postConstruct comes from this descriptor, so getTopLevelContent
		// must not replace it with a database row.
		_hasLoadedTopLevelContent.set(true);
		
		// Each link is optional, and an absent key leaves that href null.
		if (desc.links != null) {
			Map<String, LinkDescriptor> links = desc.links;
			if (links.containsKey("getEntity")) {
				_getEntityHref = links.get("getEntity").href;
			}
			if (links.containsKey("logo")) {
				_logoHref = desc.links.get("logo").href;
			}
			if (links.containsKey("search")) {
				_searchHref = desc.links.get("search").href;
			}
		}

		_isSearchEnabled = getIsSearchEnabledFromDesc(desc);
		
		// Shell descriptors may lack top-level content, so the missing-content error is logged
		// only for descriptors that are not shells.
		_topLevelContentDescriptor = getTopLevelContentDescriptor(desc);
		if(_topLevelContentDescriptor == null) {
			if(!desc.isShell) {
			    DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
			}
		} else {
			// Stores this publication's id on the descriptor before postConstruct passes it to the
			// factory.
			_topLevelContentDescriptor.publicationId = getId();
		}
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		
		try {
			// A SQLException is only logged, and the top-level content is still built below.
			ModelObjectCache cache = (ModelObjectCache)getDao().getObjectCache();
			cache.silentPut(Publication.class, getId(), this);
		} catch (SQLException e) {
		    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Publication to the ModelObjectCache");
		}
		
		if(_topLevelContentDescriptor != null) {
			// The selected descriptor is always a CollectionDescriptor, which makes the cast hold.
			// If persisting fails, the error is logged and _topLevelContent stays set in memory.
			Collection collection = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor)_topLevelContentDescriptor);
			_topLevelContent = _entityFactory.createCollectionElement(null, collection, -1, 0, null, null);
			try {
				collection.persist();
				_topLevelContent.persist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
			}
		}
	}
	
    @Override
    public String getType() {
        return "Publication";
    }
    
	@Override
	public List<PropertyChange<Publication>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
		if (!(desc instanceof PublicationDescriptor)) {
			throw new IllegalArgumentException("You must provide an PublicationDescriptor to update a Publication");
		}
		PublicationDescriptor publicationDescriptor = (PublicationDescriptor) desc;
		
		List<PropertyChange<Publication>> changes;
		// Every read and write of fields below happens under the write lock, and the finally block
		// releases it even if a factory call throws.
		_writeLock.lock();
		try {
			// Entity's update is called with true rather than the caller's flag, and the list it
			// returns is extended with this class's changes.
			changes = super.updateWith(key, caller, desc, true);
			
			String newTitle = publicationDescriptor.title;
			// A null title in the descriptor means no change, not a cleared title.
			if (newTitle != null && !newTitle.equals(_title)) {
				changes.add(new PropertyChange<Publication>(
			        this, "title", _title, newTitle, caller));
				_title = newTitle;
			}

			String newGetEntityHref = null;
			Boolean newIsSocialSharingEnabled = publicationDescriptor.socialSharingEnabled;
			// A null flag leaves the value unchanged. The stored primitive is boxed for the equals
			// check, so a false-to-true update records one change.
			if (newIsSocialSharingEnabled != null && !newIsSocialSharingEnabled.equals(_isSocialSharingEnabled)) {
				changes.add(new PropertyChange<Publication>(
				        this, "isSocialSharingEnabled", _isSocialSharingEnabled, newIsSocialSharingEnabled, caller));
				_isSocialSharingEnabled  = newIsSocialSharingEnabled;
			}
			
			String newSearchHref = null;
			
			if (publicationDescriptor.links != null) {
				Map<String, LinkDescriptor> links = publicationDescriptor.links;
				// The search href is read only when a getEntity link is also present. A descriptor
				// with a search link but no getEntity link leaves _searchHref unchanged. Links
				// that are absent never clear an existing href.
				if(links.containsKey("getEntity")) {
					newGetEntityHref = publicationDescriptor.links.get("getEntity").href;
					if (!newGetEntityHref.equals(_getEntityHref)) {
						changes.add(new PropertyChange<Publication>(
						        this, "getEntityHref", _getEntityHref, newGetEntityHref, caller));
						_getEntityHref = newGetEntityHref;
					}
					if (links.containsKey("search")) {
						newSearchHref = publicationDescriptor.links.get("search").href;
						if (!newSearchHref.equals(_searchHref)) {
							changes.add(new PropertyChange<Publication>(
							        this, "searchHref", _searchHref, newSearchHref, caller));
							_searchHref = newSearchHref;
						}
					}
				}
			}

			// Unlike the hrefs, this flag is recomputed from the descriptor each time, so it can
			// turn off.
			boolean newIsSearchEnabled = getIsSearchEnabledFromDesc(publicationDescriptor);
			if (newIsSearchEnabled != _isSearchEnabled) {
				changes.add(new PropertyChange<Publication>(
			        this, "isSearchEnabled", _isSearchEnabled, newIsSearchEnabled, caller));
				_isSearchEnabled = newIsSearchEnabled;
			}
			
			// Content is replaced only when there is none or its entity id differs. For example,
			// if the current element's content has id "a" and the descriptor's entityId is "b", a
			// new collection and element are created and persisted, and the change records the old
			// and new elements.
			CollectionDescriptor cd =  getTopLevelContentDescriptor(publicationDescriptor);
            if(cd == null) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
            } else if(getTopLevelContent() == null || !cd.entityId.equals(getTopLevelContent().getContentElement().getEntityId())) {
    			CollectionElement oldTopLevel = getTopLevelContent();
    			Collection collection = _entityFactory.getOrCreateFilteredCollection(cd);
    			_topLevelContent = _entityFactory.createCollectionElement(null, collection, 0, 0, null, null);
    			try {
    				collection.persist();
    				_topLevelContent.persist();
    			} catch (SQLException e) {
    				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
    			}
    			changes.add(new PropertyChange<Publication>(
    					this, "topLevelContent", oldTopLevel, _topLevelContent, caller));
    		}

			// The logo changes only when the descriptor has a logo link, so a missing link keeps
			// the old href.
			String newLogoHref = getLogoHrefFromDesc((PublicationDescriptor)desc);

			if (newLogoHref != null && !newLogoHref.equals(_logoHref)) {
				changes.add(new PropertyChange<Publication>(
				        this, "logo", _logoHref, newLogoHref, caller));
				_logoHref = newLogoHref;
			}

			// Any recorded change, including ones from Entity, clears _persisted.
			if (!changes.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}

		return changes;
	}

	/**
	 * Returns true only when three things hold: searchEnabled is set, the flag for the current
	 * mode (preflight or production, per MainApplication.isPreflight) is set, and a search link
	 * exists. For example, searchEnabled true and searchProductionEnabled true but no search link
	 * gives false in production.
	 */
	private boolean getIsSearchEnabledFromDesc(PublicationDescriptor desc) {
		String newSearchHref = getSeachHrefFromDesc(desc);
		boolean newIsSearchEnabled = false;
		if(MainApplication.isPreflight()) {
			if(PrimitiveUtils.safeAssign(desc.searchEnabled) && PrimitiveUtils.safeAssign(desc.searchPreflightEnabled) && newSearchHref != null) {
				newIsSearchEnabled = true;
			}
		} else {
			if(PrimitiveUtils.safeAssign(desc.searchEnabled) && PrimitiveUtils.safeAssign(desc.searchProductionEnabled) && newSearchHref != null) {
				newIsSearchEnabled = true;
			}
		}
		return newIsSearchEnabled;
	}

	private String getSeachHrefFromDesc(PublicationDescriptor desc) {
		String newSearchHref = null;
		if(desc.links != null && desc.links.containsKey("search")) {
			newSearchHref = desc.links.get("search").href;
		}
		return newSearchHref;
	}
	
	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		// Uses the injected parser; the field is null on instances that were never injected.
		return _entityParser.parsePublication(json);
	}
	
	public String getGetEntityHref() {
		_readLock.lock();
		try {
			return _getEntityHref;
		} finally {
			_readLock.unlock();
		}
	}
	
	public boolean isSearchEnabled() {
		_readLock.lock();
		try {
			return _isSearchEnabled;
		} finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * The first call flips the flag before loading, so only one caller reloads, and it does so
	 * outside the lock. A failed query is logged and not retried. ORMLite's queryForId returns
	 * null for a missing row, which leaves the field null.
	 */
	public CollectionElement getTopLevelContent() {
		// Lazily reload the top-level element from the database on first access
		if(!_hasLoadedTopLevelContent.getAndSet(true) && _topLevelContent != null) {
			try {
				_topLevelContent = CollectionElement.getDao().queryForId(_topLevelContent.getId());
			} catch (SQLException e) {
			    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ContentElement from Database");
			}
		}
        _readLock.lock();
        try {
            return _topLevelContent;
        } finally {
            _readLock.unlock();
        }
	}
	
	public String getLogoHref() {
		_readLock.lock();
		try {
			return _logoHref ;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSearchHref() {
		_readLock.lock();
		try {
			return _searchHref ;
		} finally {
			_readLock.unlock();
		}
	}
	
	@Override
	protected Dao<Publication, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

	@Override
	public boolean isSimilar(EntityDescriptor desc) {
		// If Entity already finds the descriptor similar, the result is true at once. Otherwise
		// all four compared values must match: logo href, top-level content self href,
		// search-enabled flag and search href.
		if(super.isSimilar(desc)) {
			return true;
		}
		PublicationDescriptor pubDesc = (PublicationDescriptor)desc;
		// A descriptor without top-level content compares as a null self href.
		return Objects.equal(getLogoHref(), getLogoHrefFromDesc(pubDesc))
				&& Objects.equal(_topLevelContentDescriptor == null ? null : _topLevelContentDescriptor.selfHref, 
				                 getTopLevelContentDescriptor(pubDesc) == null ? null : getTopLevelContentDescriptor(pubDesc).selfHref)
				&& Objects.equal(isSearchEnabled(), getIsSearchEnabledFromDesc(pubDesc))
				&& Objects.equal(getSearchHref(), getSeachHrefFromDesc(pubDesc));
	}
	
	/**
	 * Picks the first match in priority order. Browse-page links come before embedded content,
	 * generic before tablet before phone, and tablet entries are only considered on a tablet.
	 * Returns null when nothing matches. A null links map is skipped. Requires a non-null
	 * topLevelContent map.
	 */
	public static CollectionDescriptor getTopLevelContentDescriptor(PublicationDescriptor desc) {
		// Example: on a tablet, a descriptor with only topLevelTabletContentBrowsePage and an
		// embedded topLevelPhoneContent yields the tablet link, because every browse-page link is
		// checked before embedded content. Link matches become new shell descriptors, while
		// embedded matches are returned as the same objects from the map.
		return desc.links != null && desc.links.containsKey("topLevelContentBrowsePage") ? linkToCollectionDesc(desc.links.get("topLevelContentBrowsePage")) 
				: (MainApplication.isTablet() && desc.links != null && desc.links.containsKey("topLevelTabletContentBrowsePage") ? linkToCollectionDesc(desc.links.get("topLevelTabletContentBrowsePage")) 
						: (desc.links != null && desc.links.containsKey("topLevelPhoneContentBrowsePage") ? linkToCollectionDesc(desc.links.get("topLevelPhoneContentBrowsePage"))
								: (desc.topLevelContent.containsKey("topLevelContent") ? desc.topLevelContent.get("topLevelContent")
										: ((MainApplication.isTablet() && desc.topLevelContent.containsKey("topLevelTabletContent")) ? desc.topLevelContent.get("topLevelTabletContent")
												: (desc.topLevelContent.containsKey("topLevelPhoneContent") ? desc.topLevelContent.get("topLevelPhoneContent") : null)))));
	}
	
	/**
	 * Both selfHref and the self and latestVersion links take the link's href, while entityId and
	 * name come from the link's otherData.
	 */
	private static CollectionDescriptor linkToCollectionDesc(LinkDescriptor tlcLink) {
		CollectionDescriptor cDesc = new CollectionDescriptor();
		cDesc.selfHref = tlcLink.href;
		cDesc.entityId = (String)tlcLink.otherData.get("entityId");
		cDesc.name = (String)tlcLink.otherData.get("entityName");
		Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
		LinkDescriptor linkDesc = new LinkDescriptor();
		linkDesc.name = "self";
		linkDesc.href = tlcLink.href;
		links.put("self", linkDesc);
		// Both keys map to one shared LinkDescriptor instance, so a change made through either key
		// shows through the other.
		links.put("latestVersion", linkDesc);

		cDesc.links = links;
		cDesc.isShell = true;
		return cDesc;
	}
	
	/**
	 * Returns null when there is no logo link, which updateWith treats as no change.
	 */
	private String getLogoHrefFromDesc(PublicationDescriptor desc) {
		if (desc.links != null && desc.links.containsKey("logo")) {
            LinkDescriptor logoLink = desc.links.get("logo");
			return logoLink.href;
		} else {
			return null;
		}
	}
	
	/** ** FIELDS ** **/
    @DatabaseField(columnName = "topLevelContent", foreign = true)
    private CollectionElement _topLevelContent;
	@DatabaseField(columnName = "getEntityHref")
	private String _getEntityHref = null;
    @DatabaseField(columnName = "searchHref")
    private String _searchHref = null;
    /**
     * Not a database column. It starts false and becomes true in the descriptor constructor or on
     * the first getTopLevelContent call.
     */
    private AtomicBoolean _hasLoadedTopLevelContent = new AtomicBoolean(false);
    /**
     * Set only by the descriptor constructor, and updateWith never changes it. isSimilar therefore
     * compares against the descriptor from construction, and instances loaded another way hold
     * null here.
     */
    private ContentDescriptor _topLevelContentDescriptor = null;
    @DatabaseField(columnName = "title") private String _title;
    @DatabaseField(columnName = "isSocialSharingEnabled") private boolean _isSocialSharingEnabled;
	@DatabaseField(columnName = "logo") private String _logoHref;
	/**
	 * Stored as a column, so a loaded row keeps the flag that was last computed from a descriptor.
	 */
	@DatabaseField(columnName = "isSearchEnabled") private boolean _isSearchEnabled;
}
