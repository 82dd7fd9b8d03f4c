/*
 * Holds the shared metadata of a content item as ORMLite-mapped columns, built from or updated by
 * a ContentDescriptor: titles, abstracts, author, ad flags, image links, product ids and keywords.
 * updateWith merges a descriptor under the entity's write lock, records each changed property as a
 * PropertyChange, marks the element unpersisted and dispatches the changes after unlocking; the
 * getters read under the read lock. Entitlement checks and the refresh-entitlements,
 * refresh-offers and purchase operations all work from the product ids, and each operation method
 * returns a running operation of its kind instead of starting another. Static queryById finds an
 * element by id and type name, first in the injected cache, then in that type's database table.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.Entitlement;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.model.vo.ContentDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.LinkDescriptor;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.PurchaseOperation;
import au.com.nordario.digital.virgindestinations.operation.RefreshEntitlementsOperation;
import au.com.nordario.digital.virgindestinations.operation.RefreshOffersOperation;
import au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.utils.DpsActivity;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParserException;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;
import au.com.nordario.digital.virgindestinations.utils.PrimitiveUtils;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * T is the concrete subtype, so PropertyChange records are typed to it. This class has no DAO,
 * parser or database lock of its own; see the overrides near the end.
 */
public class ContentElement<T extends ContentElement> extends Entity<T>
{
    // -----------------------------------------------------------------------------------------------------------------
    // Instance Variables
    // -----------------------------------------------------------------------------------------------------------------

    @DatabaseField(columnName = "title")
    private String _title;

    @DatabaseField(columnName = "shortTitle")
    private String _shortTitle;

    /**
     * LONG_STRING maps the abstract to ORMLite's long-text type instead of the width-limited
     * default string column.
     */
    @DatabaseField(columnName = "abstract",
                   dataType = DataType.LONG_STRING)
    private String _abstract;

    @DatabaseField(columnName = "shortAbstract")
    private String _shortAbstract;

    @DatabaseField(columnName = "category")
    private String _category;

    @DatabaseField(columnName = "author")
    private String _author;

    @DatabaseField(columnName = "advertiser")
    private String _advertiser;

    @DatabaseField(columnName = "isAd")
    private boolean _isAd;

    /**
     * Stored as a serialized object, so DynamicSizedImageHref must stay Serializable for saved
     * rows to load again.
     */
    @DatabaseField(columnName = "thumbnailHref",
                   dataType = DataType.SERIALIZABLE)
    private DynamicSizedImageHref _thumbnailHref;

    @DatabaseField(columnName = "socialSharingUrl")
    private String _socialSharingUrl;

    @DatabaseField(columnName = "socialSharingImageHref",
                   dataType = DataType.SERIALIZABLE)
    private DynamicSizedImageHref _socialSharingImageHref;

    /**
     * Product ids are kept as one comma-joined string: the list ["p1","p2"] becomes "p1,p2", and
     * getProductIds splits it back into a list.
     */
    @DatabaseField(columnName = "productIds")
    private String _productIds;

    /**
     * Only the constructors assign this field, always to false; isUpgradePending reads it.
     */
    @DatabaseField(columnName = "isUpgradePending")
    private boolean _isUpgradePending;

    @DatabaseField(columnName = "importance")
    private String _importance;

    @DatabaseField(columnName = "availabilityDate")
    private Date _availabilityDate;

    /**
     * Serialized as an ArrayList, so the declared type must remain a serializable list for the
     * column to round-trip.
     */
    @DatabaseField(columnName = "keywords",
                   dataType = DataType.SERIALIZABLE)
    private ArrayList<String> _keywords;

    @DatabaseField(columnName = "url")
    private String _url;

    /**
     * Static so that queryById can reach the cache without an instance. It must be injected before
     * queryById runs, or the cache read throws NullPointerException.
     */
    @Inject static ModelObjectCache _modelObjectCache;
    /**
     * Injected per instance; isEntitled and hasEntitlement read it, so an element must be
     * member-injected before either is called.
     */
    @Inject        EntitlementService _entitlementService;
    /**
     * One monitor per operation kind makes the check-then-start in refreshEntitlements,
     * refreshOffers and purchase atomic against concurrent calls of the same kind, while calls of
     * different kinds do not wait on each other.
     */
    private final Object                          _refreshEntitlementsLock = new Object();
    private final Object                          _refreshOffersLock       = new Object();
    private final Object                          _purchaseLock            = new Object();

    /**
     * Unlike the other columns, department and authorUrl are not cleared in the constructors
     * before copying, and keep Java's default null.
     */
    @DatabaseField(columnName = "department")
    private String _department;
    @DatabaseField(columnName = "authorUrl")
    private String _authorUrl;

    /**
     * Returns the element with this id from the cache if present, otherwise from the named type's
     * table. Returns null when neither has it or when type matches none of the four case labels. A
     * null type throws NullPointerException from the string switch in the cache lookup.
     */
    public static ContentElement<?> queryById(String id, String type) throws SQLException
    {
        ContentElement<?> retVal = queryByIdFromCache(id, type);

        if (retVal == null)
        {
            switch (type)
            {
                case "Article":
                    // Each table read holds that type's DATABASE_LOCK, so it cannot overlap other
                    // database work guarded by the same lock.
                    synchronized (Article.DATABASE_LOCK)
                    {
                        retVal = Article.getDao().queryForId(id);
                    }
                    break;

                case "Collection":
                    synchronized (Collection.DATABASE_LOCK)
                    {
                        retVal = Collection.getDao().queryForId(id);
                    }
                    break;

                case "FilteredCollection":
                    // A filtered collection has no row of its own. Its parent collection id is
                    // derived from the filtered id, the parent is loaded through
                    // Entity.queryForId, and the filtered view is fetched or created on that
                    // parent; if there is no parent, the result is null.
                    final Collection entity = (Collection) Entity.queryForId(Collection.getCollectionIdFromFilteredCollectionId(id), "Collection");
                    if (entity != null)
                    {
                        retVal = entity.getOrCreateFilteredCollection(id);
                    }
                    break;

                case "Banner":
                    synchronized (Banner.DATABASE_LOCK)
                    {
                        retVal = Banner.getDao().queryForId(id);
                    }
                    break;
            }
        }

        return retVal;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------

    ContentElement()
    {
        // Used by the injection adapter's get; the column fields start out empty until they are
        // filled from a row or by updateWith.
        _title = null;
        _shortTitle = null;
        _abstract = null;
        _shortAbstract = null;
        _category = null;
        _author = null;
        _advertiser = null;
        _isAd = false;
        _thumbnailHref = null;
        _socialSharingUrl = null;
        _socialSharingImageHref = null;
        _productIds = null;
        _isUpgradePending = false;
        _importance = null;
        _availabilityDate = null;
        _keywords = null;
        _url = null;
    }

    protected ContentElement(ContentDescriptor desc)
    {
        // The base Entity is set up from the descriptor first. The fields are then cleared and
        // copied, so any descriptor field that is null stays null here.
        super(desc);

        _title = null;
        _shortTitle = null;
        _abstract = null;
        _shortAbstract = null;
        _category = null;
        _author = null;
        _advertiser = null;
        _isAd = false;
        _thumbnailHref = null;
        _socialSharingUrl = null;
        _socialSharingImageHref = null;
        _productIds = null;
        _isUpgradePending = false;
        _importance = null;
        _availabilityDate = null;
        _keywords = null;
        _url = null;

        _title = desc.title;
        _shortTitle = desc.shortTitle;
        _abstract = desc.longAbstract;
        _shortAbstract = desc.shortAbstract;
        _category = desc.category;
        _department = desc.department;
        _author = desc.author;
        _authorUrl = desc.authorUrl;
        // The descriptor's isAd is a boxed Boolean (updateWith tests it against null); safeAssign
        // converts it into the primitive field.
        _isAd = PrimitiveUtils.safeAssign(desc.isAd);
        // Example: ["p1","p2"] is stored as "p1,p2". An empty list joins to "", which
        // getProductIds reads back as an empty list; a null list stays null.
        _productIds = (desc.productIds == null) ? null : Joiner.on(',').join(desc.productIds);
        _importance = desc.importance;
        _advertiser = desc.advertiser;
        _keywords = desc.keywords;
        _url = desc.url;
        _availabilityDate = desc.availabilityDate;
        _socialSharingUrl = desc.socialShareUrl;

        // Only the links named thumbnail and socialSharing are used; other keys are ignored, and a
        // missing key leaves that href null.
        if (desc.links != null)
        {
            Map<String, LinkDescriptor> links = desc.links;

            if (links.containsKey("thumbnail"))
            {
                _thumbnailHref = new DynamicSizedImageHref(links.get("thumbnail"));
            }

            if (links.containsKey("socialSharing"))
            {
                _socialSharingImageHref = new DynamicSizedImageHref(links.get("socialSharing"));
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Public Methods
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     *
     * Only the thumbnail link is taken over from the descriptor's links.
     */
    @Override
    @SuppressWarnings("checkstyle:cyclomaticcomplexity")
    public List<PropertyChange<T>> updateWith(ModificationKey rtKey, Object sender, EntityDescriptor descriptor, boolean suppressChangeSignal)
    {
        // Any other descriptor type is rejected, including null, because instanceof is false for
        // null.
        if (!(descriptor instanceof ContentDescriptor))
        {
            throw new IllegalArgumentException("You must provide a ContentDescriptor to update a ContentElement");
        }

        ContentDescriptor _descriptor = (ContentDescriptor) descriptor;

        // The write lock is taken before the base update, so Entity's changes and the ones here
        // happen under one lock hold. The base call passes true to suppress its own signal, so one
        // combined list is dispatched at the end.
        _writeLock.lock();

        List<PropertyChange<T>> changeList = super.updateWith(rtKey, sender, descriptor, true);

        try
        {
            // Each property follows the same rule: a null descriptor value means no update, and
            // only a value that differs from the current one is recorded as old and new and then
            // applied. Example: with title "A", a descriptor title "B" adds a change from A to B,
            // while a null title keeps "A".
            if ((_descriptor.title != null) && !_descriptor.title.equals(_title))
            {
                changeList.add(new PropertyChange<T>((T) this, "title", _title, _descriptor.title, null));
                _title = _descriptor.title;
            }

            if ((_descriptor.shortTitle != null) && !_descriptor.shortTitle.equals(_shortTitle))
            {
                changeList.add(new PropertyChange<T>((T) this, "shortTitle", _shortTitle, _descriptor.shortTitle, null));
                _shortTitle = _descriptor.shortTitle;
            }

            if ((_descriptor.longAbstract != null) && !_descriptor.longAbstract.equals(_abstract))
            {
                changeList.add(new PropertyChange<T>((T) this, "abstract", _abstract, _descriptor.longAbstract, null));
                _abstract = _descriptor.longAbstract;
            }

            if ((_descriptor.shortAbstract != null) && !_descriptor.shortAbstract.equals(_shortAbstract))
            {
                changeList.add(new PropertyChange<T>((T) this, "shortAbstract", _shortAbstract, _descriptor.shortAbstract, null));
                _shortAbstract = _descriptor.shortAbstract;
            }

            if ((_descriptor.category != null) && !_descriptor.category.equals(_category))
            {
                changeList.add(new PropertyChange<T>((T) this, "category", _category, _descriptor.category, null));
                _category = _descriptor.category;
            }

            if ((_descriptor.department != null) && !_descriptor.department.equals(_department))
            {
                changeList.add(new PropertyChange<T>((T) this, "department", _department, _descriptor.department, null));
                _department = _descriptor.department;
            }

            if ((_descriptor.author != null) && !_descriptor.author.equals(_author))
            {
                changeList.add(new PropertyChange<T>((T) this, "author", _author, _descriptor.author, null));
                _author = _descriptor.author;
            }

            if ((_descriptor.authorUrl != null) && !_descriptor.authorUrl.equals(_authorUrl))
            {
                changeList.add(new PropertyChange<T>((T) this, "authorUrl", _authorUrl, _descriptor.authorUrl, null));
                _authorUrl = _descriptor.authorUrl;
            }

            if ((_descriptor.advertiser != null) && !_descriptor.advertiser.equals(_advertiser))
            {
                changeList.add(new PropertyChange<T>((T) this, "advertiser", _advertiser, _descriptor.advertiser, null));
                _advertiser = _descriptor.advertiser;
            }

            // The null check keeps the boxed isAd from being unboxed when it is absent; after that
            // it is unboxed for the comparison.
            if ((_descriptor.isAd != null) && _isAd != _descriptor.isAd)
            {
                changeList.add(new PropertyChange<T>((T) this, "isAd", _isAd, _descriptor.isAd, null));
                _isAd = _descriptor.isAd;
            }

            // The comparison uses the joined strings, so the same ids in a different order count
            // as a change: ["a","b"] against a stored "b,a" is recorded. The old value in the
            // change is the list from getProductIds, read before the field is replaced.
            if (_descriptor.productIds != null)
            {
                String newProductIds = Joiner.on(',').join(_descriptor.productIds);

                if (!newProductIds.equals(_productIds))
                {
                    changeList.add(new PropertyChange<>((T) this, "productIds", getProductIds(), _descriptor.productIds, null));
                    _productIds = newProductIds;
                }
            }

            if ((_descriptor.importance != null) && !_descriptor.importance.equals(_importance))
            {
                changeList.add(new PropertyChange<T>((T) this, "importance", _importance, _descriptor.importance, null));
                _importance = _descriptor.importance;
            }

            // The comparison relies on DynamicSizedImageHref.equals. If the thumbnail key is
            // absent, the current href is kept, not cleared.
            if (_descriptor.links != null)
            {
                Map<String, LinkDescriptor> links = _descriptor.links;

                if (links.containsKey("thumbnail"))
                {
                    DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get("thumbnail"));
                    if (!newValue.equals(_thumbnailHref))
                    {
                        changeList.add(new PropertyChange<>((T) this, "thumbnailHref", _thumbnailHref, newValue, null));
                        _thumbnailHref = newValue;
                    }
                }
            }

            // Any change, from the base update or from this method, marks the element as needing
            // to be saved again.
            if (!changeList.isEmpty())
            {
                _persisted.set(false);
            }
        }
        finally
        {
            // The signal is dispatched only after unlocking, so listeners that call the getters do
            // not wait on the write lock. When suppressChangeSignal is true, the caller gets the
            // list but nothing is dispatched, just as this method does with its base update.
            _writeLock.unlock();

            if (!changeList.isEmpty() && !suppressChangeSignal)
            {
                _changedSignal.dispatch(changeList);
            }
        }

        return changeList;
    }

    public String getTitle()
    {
        // Each getter reads its field under the shared read lock, so it waits for any updateWith
        // that is in progress.
        _readLock.lock();
        try
        {
            return _title;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getShortTitle()
    {
        _readLock.lock();
        try
        {
            return _shortTitle;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getAbstract()
    {
        _readLock.lock();
        try
        {
            return _abstract;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getShortAbstract()
    {
        _readLock.lock();
        try
        {
            return _shortAbstract;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getCategory()
    {
        _readLock.lock();
        try
        {
            return _category;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getDepartment()
    {
        _readLock.lock();
        try
        {
            return _department;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getAuthor()
    {
        _readLock.lock();
        try
        {
            return _author;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getAuthorUrl()
    {
        _readLock.lock();
        try
        {
            return _authorUrl;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getAdvertiser()
    {
        _readLock.lock();
        try
        {
            return _advertiser;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isAd()
    {
        _readLock.lock();
        try
        {
            return _isAd;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public DynamicSizedImageHref getDynamicThumbnailHref()
    {
        _readLock.lock();
        try
        {
            // Returns the stored href object itself; it is not copied.
            return _thumbnailHref;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getSocialSharingUrl()
    {
        _readLock.lock();
        try
        {
            return _socialSharingUrl;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public DynamicSizedImageHref getDynamicSocialSharingImageHref()
    {
        _readLock.lock();
        try
        {
            return _socialSharingImageHref;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isUpgradePending()
    {
        _readLock.lock();
        try
        {
            return _isUpgradePending;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public List<String> getKeywords()
    {
        _readLock.lock();
        try
        {
            // Returns the stored list itself, not a copy. It is null when the descriptor had no
            // keywords.
            return _keywords;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getUrl()
    {
        _readLock.lock();
        try
        {
            return _url;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Example: a stored "p1,p2" gives the list [p1, p2].
     */
    public List<String> getProductIds()
    {
        _readLock.lock();
        try
        {
            if (_productIds != null)
            {
                // Each call builds a new list. Empty pieces are dropped, so an element stored with
                // no product ids ("") gives an empty list.
                return Lists.newArrayList(Splitter.on(',').omitEmptyStrings().split(_productIds));
            }
            else
            {
                // A null field, as on a new element, gives an empty list rather than null, so the
                // entitlement checks can pass the result straight on.
                return new ArrayList<>();
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getImportance()
    {
        _readLock.lock();
        try
        {
            return _importance;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Date getAvailabilityDate()
    {
        _readLock.lock();
        try
        {
            return _availabilityDate;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isEntitled()
    {
        // Passes false for acceptExpiredEntitlements.
        return isEntitled(false);
    }

    public boolean isEntitled(boolean acceptExpiredEntitlements)
    {
        // True only when the entitlement service finds an entitlement for this element's product
        // ids and that entitlement reports isEntitlement. With no product ids, the service
        // receives an empty list.
        Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds(), acceptExpiredEntitlements);
        return ((entitlement != null) && entitlement.isEntitlement());
    }

    public boolean hasEntitlement()
    {
        // Unlike isEntitled, any entitlement the service returns counts, whether or not it reports
        // isEntitlement; this call uses the overload without the expired flag.
        Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds());
        return entitlement != null;
    }

    public RefreshEntitlementsOperation refreshEntitlements()
    {
        synchronized (_refreshEntitlementsLock)
        {
            // The running refresh is reused only if it is this element's current state-changing
            // operation. If another kind of state-changing operation is current, a new refresh is
            // created through the factory and started on the executor.
            Operation<?> existingOperation = getCurrentStateChangingOperation();
            RefreshEntitlementsOperation operation;
            if (existingOperation instanceof RefreshEntitlementsOperation)
            {
                operation = (RefreshEntitlementsOperation) existingOperation;
            }
            else
            {
                operation = _operationFactory.createRefreshEntitlementsOperation(this);

                try
                {
                    operation.start(_executor);
                }
                catch (Operation.DoubleStartException e)
                {
                    // The operation was just created here, so a double start is logged as
                    // unexpected and the operation is still returned.
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
            }
            return operation;
        }
    }

    public RefreshOffersOperation refreshOffers()
    {
        synchronized (_refreshOffersLock)
        {
            // Unlike the other two operation methods, this one searches every current operation,
            // not only the state-changing one, so a running offers refresh is reused even while,
            // for example, a purchase is current.
            Map<String, Operation<?>> activeOperations = getCurrentOperations();
            for (Operation<?> operation : activeOperations.values())
            {
                if (operation instanceof RefreshOffersOperation)
                {
                    return (RefreshOffersOperation) operation;
                }
            }
            final RefreshOffersOperation operation;
            operation = _operationFactory.createRefreshOffersOperation(this);

            try
            {
                operation.start(_executor);
            }
            catch (Operation.DoubleStartException e)
            {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }

            return operation;
        }
    }

    public PurchaseOperation purchase(String productId, DpsActivity activity)
    {
        synchronized (_purchaseLock)
        {
            // A current purchase is returned even if it was started for a different productId or
            // activity; the arguments are used only when a new operation is created.
            Operation<?> existingOperation = getCurrentStateChangingOperation();
            PurchaseOperation operation;
            if (existingOperation instanceof PurchaseOperation)
            {
                operation = (PurchaseOperation) existingOperation;
            }
            else
            {
                operation = _operationFactory.createPurchaseOperation(this, productId, activity);

                try
                {
                    operation.start(_executor);
                }
                catch (Operation.DoubleStartException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
            }
            return operation;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Overridden Entity Methods
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream is) throws EntityDeliveryServiceParserException
    {
        // Always returns null; parsing a descriptor is left to the concrete types.
        return null;
    }

    @Override
    protected Dao<T, String> getInternalDao() throws SQLException
    {
        // Always returns null; queryById reads through the Article, Collection and Banner DAOs
        // directly.
        return null;
    }

    @Override
    protected Object getDatabaseLock()
    {
        // Logs an error and returns null, because this type has no table of its own to lock.
        DpsLog.e(DpsLogCategory.DATABASE, "Attempting to get a database lock from an Abstract class: ContentElement");

        return null;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Private Methods
    // -----------------------------------------------------------------------------------------------------------------

    @SuppressWarnings("checkstyle:cyclomaticcomplexity")
    private static ContentElement<?> queryByIdFromCache(String id, String type) throws SQLException
    {
        // Uses the same type names as queryById. An unknown type leaves retVal null, so the caller
        // falls back to the database, where the same type also gives null.
        ContentElement<?> retVal = null;
        switch (type)
        {
            case "Article":
                retVal = _modelObjectCache.get(Article.class, id);
                break;

            case "Collection":
                retVal = _modelObjectCache.get(Collection.class, id);
                break;

            case "FilteredCollection":
                // Only the parent collection is looked up in the cache, and the filtered view
                // comes from getOrCreateFilteredCollection on it. If the parent is not cached, the
                // result is null and queryById tries the database.
                final Collection collection = _modelObjectCache.get(Collection.class, Collection.getCollectionIdFromFilteredCollectionId(id));
                if (collection != null)
                {
                    retVal = collection.getOrCreateFilteredCollection(id);
                }
                break;

            case "Banner":
                retVal = _modelObjectCache.get(Banner.class, id);
                break;
        }

        return retVal;
    }
}
