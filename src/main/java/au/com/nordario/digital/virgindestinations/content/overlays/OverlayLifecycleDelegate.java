package au.com.nordario.digital.virgindestinations.content.overlays;

import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.controller.WindowLocation;
import au.com.nordario.digital.virgindestinations.content.LoadPriority;
import au.com.nordario.digital.virgindestinations.content.delegates.ContentLifecycleDelegate;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.content.overlays.binding.OverlayBindingActionService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import java.util.concurrent.Executor;

/**
 * A {@link ContentLifecycleDelegate} extension for {@link Overlay}
 * that provides overlay-specific auto-start functionality.
 */
public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {

	/**
	 * Needed whenever the auto-start delay is above zero; with no delay and no executor the start
	 * runs on the calling thread.
	 */
	private Executor _executor;	
	private int _autoStartDelay;
	private boolean _autoStart;
	/**
	 * Non-null while an auto-start is pending or has run; autoStart skips while it is set, so it
	 * must be cleared before the overlay can auto-start again.
	 */
	private DelayedStarter _starter;
	private OverlayBindingActionService _bindingService;
	private final CollectionContext _context;
	private final Signal.Handler<Void> _fragmentPausedHandler;
	
	/**
	 * Construct an OverlayLifecycleDelegate
	 * @param content the overlay view to provide lifecycle events to.
	 * @param bindingService the binding service that should control overlay-event binding.
	 * @param shouldAutoStart true if the overlay should automatically start when in view and gaining focus.
	 * @param autoStartDelay if shouldAutoStart is true, number of milliseconds to wait before starting after gaining focus.
	 * @param context the {@link CollectionContext} that contains this overlay
	 * @param executor an {@link Executor} to be used for auto-start (required if autoStartDelay > 0).
	 * @param signalFactory signal factory
	 */
	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService,
			boolean shouldAutoStart, int autoStartDelay, CollectionContext context, Executor executor, SignalFactory signalFactory) {
		super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
		_bindingService = bindingService;
		_autoStart = shouldAutoStart;
		_autoStartDelay = autoStartDelay;
		_executor = executor;
		_context = context;
		
		// Without a context nothing listens for fragment pause, so a pending auto-start is not
		// cancelled when the fragment pauses.
		if (_context != null) {
			this._fragmentPausedHandler = new Signal.Handler<Void>() {
				@Override
				public void onDispatch(Void data) {
					// When we're rotating we don't want to cancel the auto start.
					if (!_context.getActivity().isChangingConfigurations())
						cancelAutoStart();
				}
			};
			// Removed again in onExitFar; skipping that would keep this delegate attached to the
			// fragment's signal.
			this._context.getFragment().getPausedSignal().add(this._fragmentPausedHandler);
		} else {
			_fragmentPausedHandler = null;
		}
	}
	
	/**
	 * Construct an OverlayLifecycleDelegate
	 * @param content the overlay view to provide lifecycle events to.
	 * @param shouldAutoStart true if the overlay should automatically start when in view and gaining focus.
	 * @param autoStartDelay if shouldAutoStart is true, number of milliseconds to wait before starting after gaining focus.
	 * @param context the {@link CollectionContext} that contains this overlay
	 * @param executor an {@link Executor} to be used for auto-start (required if autoStartDelay > 0).
	 * @param signalFactory signal factory
	 */
	public OverlayLifecycleDelegate(IOverlayView content, boolean shouldAutoStart, int autoStartDelay, CollectionContext context, Executor executor,
			SignalFactory signalFactory) {
		this(content, null, shouldAutoStart, autoStartDelay, context, executor, signalFactory);
	}
	
	/**
	 * Construct an OverlayLifecycleDelegate
	 * @param content the overlay view to provide lifecycle events to.
	 * @param bindingService the binding service that should control overlay-event binding.
	 * @param signalFactory signal factory
	 */
	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory) {
		this(content, bindingService, false, 0, null, null, signalFactory);
	}
	
	@Override
	public void onInView() {
		// Registration comes first, so bindings exist before the base class and the auto-start
		// react to the in-view state.
		registerWithBindingService();
		super.onInView();
		autoStart();		
	}
	
	/**
	 * Called when this overlay automatically starts. Overriding methods should always call super.
	 */
	public void onAutoStart() { }
	
	/**
	 * Called when the overlay is started manually; cancels a pending autostart.
	 */
	public void manuallyStart() {
		// Only valid while in view; otherwise the call is logged and a pending auto-start is left
		// as it is.
		if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
			DpsLog.e(DpsLogCategory.OVERLAYS, 
					"OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW",  
					_content.getClass().getSimpleName(), _state);
			return;
		}
		cancelAutoStart();
	}
	
	@Override
	public void onNear(int subPriority, WindowLocation location) {
		registerWithBindingService();
		super.onNear(subPriority, location);
		// Leaving view stops a pending start, but a starter that already ran stays set, so it will
		// not auto-start again until unfocused.
		cancelAutoStart();		
	}
	
	@Override
	public void onFar(int subPriority, WindowLocation location) {
		registerWithBindingService();
		super.onFar(subPriority, location);
		cancelAutoStart();		
	}
	
	@Override
	public void onExitFar() {
		super.onExitFar();
		cancelAutoStart();
		unregisterWithBindingService();
		
		if (_context != null)
			this._context.getFragment().getPausedSignal().remove(this._fragmentPausedHandler);
	}
	
	@Override
	public void onFocus() {
		super.onFocus();
		autoStart();
	}
	
	@Override
	public void onUnfocus() {
		super.onUnfocus();
		// Unfocus drops the starter even after it has run, which lets a later focus auto-start
		// again.
		resetAutoStart();
	}
	
	@Override
	public boolean removeVisibilityBlocker(Object blocker) {
		boolean setVisible = super.removeVisibilityBlocker(blocker);
		// Removing the last blocker may be the condition that allows a pending auto-start.
		autoStart();		
		return setVisible;
	}
	
	/**
	 * Returns true if the current object should auto start. This method should be overriden
	 * by the implementation and the base implementation must be called.
	 * @return true if the current object should auto start
	 */
	protected boolean canAutoStart() {
		return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty();
	}	
	
	private void autoStart() {
		if (_autoStart && _starter == null && canAutoStart()) {
			// With zero or negative delay the start runs on the executor if there is one,
			// otherwise right away on this thread.
			if (_autoStartDelay <= 0) {
				_starter = new DelayedStarter(0);
				if (_executor != null) _executor.execute(_starter);
				else _starter.run();
			} else {
				_starter = new DelayedStarter(_autoStartDelay);
				// Throws if no executor was given, which is why a positive delay requires one.
				_executor.execute(_starter);
			}
		}
	}
	
	/**
	 * Reset autostart. Cancels any pending starter and releases it, so that
	 * autostart is eligible to occur again.
	 */
	protected void resetAutoStart() {
		if (_starter != null) {
			_starter.cancel();
			_starter = null;
		}
	}
	
	private void cancelAutoStart() {
		// The starter is cleared only when it had not started, so a finished start still blocks
		// repeat auto-starts.
		if (_starter != null && _starter.cancel()) {
			_starter = null;
		}
	}
	
	private void registerWithBindingService() {
		if (_bindingService != null) {
			Article article = ((IOverlayView)_content).getArticle();
			Overlay overlay = ((IOverlayView)_content).getData();
			_bindingService.registerOverlay(article, overlay, _content.getView());
		}
	}
	
	private void unregisterWithBindingService() {
		if (_bindingService != null) {
			Article article = ((IOverlayView)_content).getArticle();
			Overlay overlay = ((IOverlayView)_content).getData();
			_bindingService.unregisterOverlay(article, overlay);
		}
	}
	
	private class DelayedStarter  implements Runnable {
		private int _delay;
		private boolean _canceled = false;
		private boolean _hasStarted = false;
		
		public DelayedStarter(int delay) {
			_delay = delay;
		}
		
		@Override
		public synchronized void run() {
			// Waits on the starter's own monitor so cancel can wake it early through notifyAll; an
			// interrupt just ends the wait.
			if (_delay > 0) {
				try {
					this.wait(_delay);
				} catch (InterruptedException e) { }				
			}
				
			// The state and focus are checked again after the wait, since either may have changed
			// during the delay.
			if (!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
				_hasStarted = true;
				onAutoStart();
			}
		}
		
		public synchronized boolean cancel() {
			_canceled = true;
			notifyAll();
			// True means the start did not happen and will not happen now.
			return !_hasStarted;
		}
	}
}
