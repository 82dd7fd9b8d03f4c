package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.operation.OperationOwner;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;

import java.sql.SQLException;

/** 
 * Interface for objects that track their last accessed time and can be purged
 */
public interface Purgeable extends OperationOwner {

    public String getId();
    /**
     * Returned separately from getId(), so local storage can be keyed differently from the entity
     * id.
     */
    public String getLocalStorageId();
    /**
     * Requires a ModificationKey, the same kind of key that gates updateWith().
     */
    public void setLastAccessedTime(ModificationKey key, long newTime);
    public long getLastAccessedTime();
    
    /**
     *  Save the object to the database
     */
    public void persist() throws SQLException;

    
}
