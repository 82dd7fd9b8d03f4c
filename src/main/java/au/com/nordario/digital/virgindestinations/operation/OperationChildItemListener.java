/*
 * Receives each state of a bucket's child operation, together with that child.
 */
package au.com.nordario.digital.virgindestinations.operation;

public interface OperationChildItemListener {

	void onOperationChildItemStateChange(Operation<OperationProgress> childItem, OperationState state);

}
