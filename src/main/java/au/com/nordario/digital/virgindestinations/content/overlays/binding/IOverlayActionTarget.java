package au.com.nordario.digital.virgindestinations.content.overlays.binding;

import au.com.nordario.digital.virgindestinations.articlemodel.OnEventOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.OverlayAction;

/**
 * Interface to be implemented by an IOverlayView class that is capable of emitting actions due to content binding.
 */
public interface IOverlayActionTarget {

	/**
	 * Exactly one of done or cancel should be called per executeAction call, so the caller learns
	 * when the action finished.
	 */
	public static interface ExecutionDelegate {
		void done();
		void cancel();
	}
	
	/**
	 * Execute an action requested by the content binding feature.
	 * 
	 * This allows the content binding feature to request that this instance execute some animation to reflect a change in the binding.
	 * 
	 * @param action		Action details, specifying how this class's interface should be presented.
	 * @param delegate		A delegate instance that this class can use to communicate back with when it is done altering its state.
	 * @param eventType		The event type under which this action is being performed.
	 */
	public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType);
	
}
