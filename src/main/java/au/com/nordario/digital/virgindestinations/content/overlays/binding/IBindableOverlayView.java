package au.com.nordario.digital.virgindestinations.content.overlays.binding;

import au.com.nordario.digital.virgindestinations.articlemodel.MatchOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.OnEventOverlayBinding;
import au.com.nordario.digital.virgindestinations.content.overlays.IOverlayView;
import au.com.nordario.digital.virgindestinations.signal.Signal;

/**
 * Interface for an overlay view that can make use of the content bindings features. See {@link MatchOverlayBinding} and {@link OnEventOverlayBinding}.
 */
public interface IBindableOverlayView extends IOverlayView {

	/**
	 * Event type that can be emitted by an IBindableOverlayView class when certain events occur, such as the view appearing or disappearing.
	 */
	public static final class Event {
		/**
		 * Which binding event occurred, such as the view appearing or disappearing.
		 */
		public OnEventOverlayBinding.Type type;
		public IBindableOverlayView view;
	}
	
	/**
	 * Property change type that can be emitted by an IBindableOverlayView class when certain properties change, such as the visual state of the view.
	 */
	public static final class PropertyChange {
		public IBindableOverlayView view;
		/**
		 * Name and value are both strings, so listeners compare them as text.
		 */
		public String name;
		public String value;
	}

	public Signal<Event> getEventSignal();
	
	public Signal<PropertyChange> getPropertyChangeSignal();
	
	/**
	 * Register and unregister should be called in pairs with the same service so child views stop
	 * receiving bindings.
	 */
	public void registerChildrenForBinding(OverlayBindingActionService overlayBindingActionService);
	
	public void unregisterChildrenForBinding(OverlayBindingActionService overlayBindingActionService);
	
	/**
	 * The matched flag says whether the binding's condition now holds for this view.
	 */
	public void handleMatch(MatchOverlayBinding binding, boolean matched);

}
