package au.com.nordario.digital.virgindestinations.operation.purge;

import au.com.nordario.digital.virgindestinations.model.Purgeable;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;

/**
 * Logic common between purge operations.
 */
public abstract class AbstractPurgeOperation extends Operation<OperationProgress>
{
	/**
	 * Constructor. Purge operations are always cancelable.
	 * @param isStateChanging passed through to the base operation.
	 */
	protected AbstractPurgeOperation(boolean isStateChanging)
	{
		// The flag is passed through unchanged.
		super(isStateChanging);
		// Set after the base constructor, so this value wins over anything it sets; every purge
		// subclass inherits it.
		_isCancelable = true;
	}

	/**
	 * Get the purgeable item being purged
	 */
	abstract Purgeable getPurgeable();

	/**
	 * Get the number of bytes purged
	 */
	abstract long getBytesPurged();
}
