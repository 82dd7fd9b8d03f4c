/*
 * Persistent record of one product entitlement, stored through ORMLite with the product ID as
 * primary key. An instance is built from an EntitlementDescriptor or left empty for the database
 * layer to fill, and a read/write lock guards its mutable state. Sources are kept in one
 * comma-joined column and split back into a list on read. persist and unpersist go through a DAO
 * created once from the injected PersistenceManager, and postConstruct places loaded entitlements
 * into the ModelObjectCache. An object without an access ticket counts as empty and is never
 * saved, deleted or cached.
 */
package au.com.nordario.digital.virgindestinations.entitlement;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.persistence.Persistent;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class Entitlement implements Persistent {

    /**
     * Set by static injection; it must be in place before getDao is first called.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Created by the first getDao call and then shared by all instances.
     */
    static Dao<Entitlement, String> _dao = null;

    /**
     * Primary key, so persist updates an existing row with the same productId instead of inserting
     * a second one.
     */
    @DatabaseField(columnName = "productId", id = true)
    private String _productId = null;

    /**
     * Comma-joined list written by setSources; null stands for no sources.
     */
    @DatabaseField(columnName = "sources")
    private String _sources = null;

    @DatabaseField(columnName = "subscriberId")
    private String _subscriberId = null;

    @DatabaseField(columnName = "subscriberType")
    private String _subscriberType = null;

    /**
     * Validity window in milliseconds, measured from _timeStamp by isExpired.
     */
    @DatabaseField(columnName = "duration")
    private long _duration = 0;

    @DatabaseField(columnName = "timeStamp")
    private long _timeStamp = 0;

    @DatabaseField(columnName = "accessTicket")
    private String _accessTicket = null;

    @DatabaseField(columnName = "signature")
    private String _signature = null;

    @DatabaseField(columnName = "signingKeyId")
    private String _signingKeyId = null;

    /**
     * Getters and setSources take these locks. persist holds the read lock and unpersist holds the
     * write lock while they call the DAO.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    // members used for persistence
    private final Object _persistenceLock = new Object();
    /**
     * Set once postConstruct has run on a real entitlement, or at once for an instance built from
     * a null descriptor, so that shouldPostConstruct then reports no work.
     */
    private boolean _hasPostConstructed = false;

    /**
     * Fetch the DAO for this class from persistence manager.
     * @return              the DAO for the {@linkplain Entitlement} class.
     * @throws SQLException if an error occurs fetching the DAO.
     */
    public static Dao<Entitlement, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Entitlement.class);
        }
        return _dao;
    }

    /**
     * Used by ORMLite when loading rows; such objects still need postConstruct.
     */
    Entitlement() {}

    /**
     * A null descriptor leaves every field at its default, giving an empty object for which
     * isEntitlement returns false.
     */
    public Entitlement(EntitlementDescriptor entitlementDescriptor) {
        if (entitlementDescriptor != null) {
            _productId           = entitlementDescriptor.productId;
            _subscriberId        = entitlementDescriptor.subscriberId;
            _subscriberType      = entitlementDescriptor.subscriberType;
            _duration            = entitlementDescriptor.duration;
            _timeStamp           = entitlementDescriptor.timeStamp;
            _accessTicket        = entitlementDescriptor.accessTicket;
            _signature           = entitlementDescriptor.signature;
            _signingKeyId        = entitlementDescriptor.signingKeyId;
            // Goes through setSources so the list is joined into a single column value.
            setSources(entitlementDescriptor.sources);
        } else {
            _hasPostConstructed = true;
        }
    }

    /**
     * Helper method to determine that this is truly an entitlement.
     * Will return <code>false</code> for an empty entitlement object, which
     * might be returned where a caller attempts to fetch an entitlement that
     * does not exist.
     */
    public boolean isEntitlement() {
        // Only the access ticket is checked, so a row with a productId but no ticket still counts
        // as empty.
        return _accessTicket != null;
    }

    public void setSources(List<String> sources) {
        _writeLock.lock();
        try {
            // Null and empty lists both store null, so getSources returns an empty list for
            // either; ["a","b"] is stored as "a,b".
            if (sources != null && !sources.isEmpty()) {
                _sources = Joiner.on(',').join(sources);
            } else {
                _sources = null;
            }
        } finally {
            _writeLock.unlock();
        }
    }

    public String getProductId() {
        _readLock.lock();
        try {
            return _productId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSubscriberId() {
        _readLock.lock();
        try {
            return _subscriberId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSubscriberType() {
        _readLock.lock();
        try {
            return _subscriberType;
        } finally {
            _readLock.unlock();
        }
    }

    public String getAccessTicket() {
        _readLock.lock();
        try {
            return _accessTicket;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSignature() {
        _readLock.lock();
        try {
            return _signature;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSigningKeyId() {
        _readLock.lock();
        try {
            return _signingKeyId;
        } finally {
            _readLock.unlock();
        }
    }

    public List<String> getSources() {
        _readLock.lock();
        try {
            if (_sources != null) {
                // Splitting "a,b" yields ["a","b"]. Each call builds a fresh list, so a caller can
                // change it without affecting this object.
                return Lists.newArrayList(
                        Splitter.on(',').split(_sources));
            } else {
                return new ArrayList<String>();
            }
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public String toString() {
        // Returns the access ticket, which is null for an empty entitlement.
        return _accessTicket;
    }

    @Override
    public int hashCode() {
        // Equality and hash use only productId and accessTicket, so two objects that differ only
        // in other fields still compare equal.
        return Objects.hashCode(_productId, _accessTicket);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Entitlement) {
            Entitlement other = (Entitlement) o;
            result = Objects.equal( _productId,
                                    other._productId ) &&
                     Objects.equal( _accessTicket,
                                    other._accessTicket);
        }
        return result;
    }

    public boolean isExpired() {
        _readLock.lock();
        try {
            // With timeStamp 1000 and duration 500, the entitlement is expired once the clock
            // passes 1500 ms; at exactly 1500 it is not yet expired.
            return (System.currentTimeMillis() - _timeStamp) > _duration;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public void postConstruct() {
        // Empty entitlements are neither cached nor marked, so shouldPostConstruct keeps returning
        // true for them.
        if (isEntitlement()) {
            _hasPostConstructed = true;
            // The object cache is cast to ModelObjectCache, and this instance is stored there
            // keyed by class and productId.
            try {
                ((ModelObjectCache)getDao().getObjectCache()).silentPut(Entitlement.class, _productId, this);
            } catch (SQLException e) {
                // A cache failure is only logged, because the object has already been marked as
                // post-constructed.
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Entitlement to the ModelObjectCache");
            }
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    public void persist() {
        // Empty entitlements are never written, so an object with no access ticket does not reach
        // the DAO.
        if (isEntitlement()) {
            _readLock.lock();
            try {
                // _persistenceLock serializes database calls on this instance. persist holds only
                // the read lock, so getters can still run during the write.
                synchronized (_persistenceLock) {
                    try {
                        getDao().createOrUpdate(this);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist entitlement to database");
                    }
                }
            } finally {
                _readLock.unlock();
            }
        }
    }

    public void unpersist() {
        if (isEntitlement()) {
            // The write lock blocks getters and setSources while the row is deleted.
            _writeLock.lock();
            try {
                synchronized (_persistenceLock) {
                    try {
                        getDao().delete(this);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove entitlement from database");
                    }
                }
            } finally {
                _writeLock.unlock();
            }
        }
    }

}
