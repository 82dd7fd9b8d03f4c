package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.signal.collection.SignalingHashMap;
import au.com.nordario.digital.virgindestinations.utils.KeyValidator;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;

import java.util.Map;

/**
 * Tracks an owner's registered operations and allows at most one state-changing operation at a
 * time. That operation is given the owner's current modification key.
 */
public class OperationOwnerDelegate implements OperationOwner
{
    /** The current modification key of this owner.*/
    protected ModificationKey _modificationKey = new ModificationKey();
    
    /** The current operations that have been registered and not completed. */
    private final SignalingHashMap<String, Operation<?>> _currentOperations      = new SignalingHashMap<>();
    
    /** Validator consulted for keys that are not this owner's own key */
    protected KeyValidator _parentValidator = null;
    
    /**
     * Also held around the check-and-set in registerOperation, so two callers cannot both become
     * the state-changing operation.
     */
    private final Object _stateChangingOperationLock = new Object();
    private Operation _stateChangingOperation = null;

    /**
     * {@inheritDoc}
     * <p>
     * This method can be overridden to change the logic of how keys are validated it is called on every operation that changes state on value
     * objects so if their is safety checks that need to occur on every operation modifying the object then they can be done here.
     * <p>
     * This implementation checks the given key against the internal reference or it delegates to the parent validator.
     * 
     */
    @Override
    public synchronized boolean validateKey(ModificationKey key)
    {
        // Compared by reference, so only the exact key object handed out passes. Once the key is
        // regenerated, the old one passes only if the parent accepts it.
        return key == _modificationKey || (_parentValidator != null && _parentValidator.validateKey(key));
    }
    
    public Map<String, Operation<?>> getCurrentOperations()
    {
        // Returns the live map itself. registerOperation and operationComplete synchronize on it
        // when changing it.
        return _currentOperations;
    }
    
    /**
     * @param parentValidator  The parent validator to delegate key validation to, may be null
     */
    public OperationOwnerDelegate(KeyValidator parentValidator)
    {
        _parentValidator = parentValidator;
    }
    
    /**
     * The current operation that is state changing so it can modify the object. Later queries could return a different
     * state changing operation. Access is synchronized.
     * 
     * @return The current state-changing operation
     */
    public final Operation<?> getCurrentStateChangingOperation()
    {
        synchronized(_stateChangingOperationLock)
        {
            return _stateChangingOperation;
        }
    }
    
    public final void setCurrentStateChangingOperation(Operation<?> operation)
    {
        synchronized(_stateChangingOperationLock)
        {
            Operation oldOperation = _stateChangingOperation;
            _stateChangingOperation = operation;
            // Runs with the lock held, so an override must not wait on another thread that needs
            // this lock.
            onStateChangingOperationChange(oldOperation, _stateChangingOperation);
        }
    }
    
    public final void registerOperation(Operation<?> operation)
    {
        if(operation.isStateChanging())
        {
            synchronized(_stateChangingOperationLock)
            {
                // Java monitors are reentrant, so taking the same lock again inside the getter
                // does not block.
                Operation<?> currentOp = getCurrentStateChangingOperation();
                
                // Only a different operation is rejected. The same instance, or one with an equal
                // id, is accepted again.
                if(currentOp != null && !currentOp.equals(operation) && !currentOp.getId().equals(operation.getId()))
                {
                    DpsLog.d(DpsLogCategory.OPERATIONS, "Cannot add a StateChanging Operation %s@%s to %s@%s when one already exists. Existing operation: %s@%s", operation.getClass().getSimpleName(), Integer.toHexString(operation.hashCode()), operation._owner.getClass().getSimpleName(), Integer.toHexString(operation._owner.hashCode()), currentOp.getClass().getSimpleName(), Integer.toHexString(currentOp.hashCode()));  
                    throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists. Existing operation: " + currentOp);
                }
                if(currentOp != operation)
                {
                    setCurrentStateChangingOperation(operation);
                }
    
                // The key is handed over on every registration, including a repeated one of the
                // current operation.
                operation.provideKey(_modificationKey);
            }
        }
        synchronized(_currentOperations)
        {
            _currentOperations.put(operation.getId(), operation);
        }
    }
    
    public void operationComplete(Operation<?> operation)
    {
        synchronized(_currentOperations)
        {
            _currentOperations.remove(operation.getId());
        }
        synchronized(_stateChangingOperationLock)
        {
            // Identity check: only the operation that holds the slot frees it. The key is replaced
            // first, so the finished operation's key stops validating.
            if(getCurrentStateChangingOperation() == operation)
            {
                // Regenerate the key
                _modificationKey = new ModificationKey();
                setCurrentStateChangingOperation(null);
            }
        }
    }
    
    /**
     * Optional method that gets called within the synchronized state-changing operation lock when it changes. The default
     * implementation does nothing.
     * 
     * @param oldOperation  The previous operation, may be null
     * @param newOperation  The new operation, may be null
     */
    protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation)
    {
    }
}
