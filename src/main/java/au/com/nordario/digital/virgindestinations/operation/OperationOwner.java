package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.utils.KeyValidator;

/**
 * Provides the callbacks that any object can use to manage the lifecycle of {@link Operation}s.
 * The owner can answer queries from the operations if it has a current state-changing operation or not.
 */
public interface OperationOwner extends KeyValidator
{
    void registerOperation(Operation<?> operation);
    void operationComplete(Operation<?> operation);
    /**
     * Returns the single operation currently allowed to modify the owner, or null.
     */
    Operation<?> getCurrentStateChangingOperation();
}
