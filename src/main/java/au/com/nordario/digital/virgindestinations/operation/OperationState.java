/*
 * The six lifecycle states an Operation reports through getState.
 */
package au.com.nordario.digital.virgindestinations.operation;

public enum OperationState
{
    INITIALIZED, PAUSED, ACTIVE, COMPLETED, FAILED, CANCELLED;
}
