package au.com.nordario.digital.virgindestinations.placeholder.peekaboo;

import au.com.nordario.digital.virgindestinations.collectionview.controller.AbstractEntityViewController;
import au.com.nordario.digital.virgindestinations.collectionview.controller.WindowLocation;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;

/**
 * Per-entity debug data drawn by a PeekabooView.
 */
public class PeekabooInfo
{
	/**
	 * The entity view controller for this peekaboo.
	 */
	public AbstractEntityViewController viewController = null;
	
	
	/**
	 * The number of elements in the collection.
	 */
	public int currentCollectionSize = 0;
	
	
	/**
	 * Set once the entity's content is on the device; it turns the preview green even with no
	 * operation.
	 */
	public boolean downloaded = false;
	
	
	/**
	 * Stored boxed, so the zero defaults keep these fields non-null.
	 */
	public Long downloadStartTime = 0l;
	
	
	/**
	 * Compared with zero in the view, where zero shows as "N/A".
	 */
	public Long downloadDuration = 0l;


	/**
	 * The currently running download operation (if there is one).
	 */
	public Operation<OperationProgress> operation = null;
	

	/**
	 * The window location relative to the current page. 
	 */
	public WindowLocation location = null;
	
	
	/**
	 * The lifecycle state of the controller.
	 */
	public IContentLifecycle.LifecycleState state = null;
}
