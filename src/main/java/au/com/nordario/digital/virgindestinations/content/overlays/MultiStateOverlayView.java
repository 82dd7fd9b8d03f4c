/*
 * Stacks one StateView per state as full-size children and tracks the visible one by
 * _currentIndex. Every state change goes through showState, which is reached from swipes
 * (finishSwipe then step), from executeAction and handleMatch (posted to the main thread), and
 * from a PlaySlideshowTask that reposts itself. showState ends any running Transition, updates the
 * children's lifecycles and this view's ready state, publishes the state property, and starts a
 * SlideshowAnimator crossfade whose completion ends the new Transition. The overlay's lifecycle
 * delegate forwards each lifecycle change to the states and remembers the last state, sub-priority
 * and location so showState can reapply them. On exit-far, the current state's name is written to
 * the data store, and the constructor reads it back to choose the starting state.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import au.com.nordario.digital.virgindestinations.articlemodel.ChangeStateOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.IOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.MatchOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.MultiStateOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.NextStateOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.OnEventOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.OverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.PlaySlideshowOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.ResetOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.SetPropertyOverlayAction;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.controller.WindowLocation;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnDoubleTapListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;
import au.com.nordario.digital.virgindestinations.content.IContent;
import au.com.nordario.digital.virgindestinations.content.IScalableContent;
import au.com.nordario.digital.virgindestinations.content.OnImmediateScreenChangeListener;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle.LifecycleState;
import au.com.nordario.digital.virgindestinations.content.overlays.binding.IBindableOverlayView;
import au.com.nordario.digital.virgindestinations.content.overlays.binding.IOverlayActionTarget;
import au.com.nordario.digital.virgindestinations.content.overlays.binding.OverlayBindingActionService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * View of a multi-state overlay (MSO): one StateView per state, of which only the current one is
 * visible (none while hidden until triggered). States change by swipe, by overlay actions
 * (next/change state, set property "state", play slideshow, reset) and by match bindings, with a
 * crossfade of the overlay's transition duration. The current state is published as the "state"
 * property, so bound buttons can show themselves selected. The current state gets this view's
 * lifecycle, its neighbours are kept near while this view is near or in view, and the other
 * states are kept outside.
 */
public class MultiStateOverlayView extends ViewGroup implements IBindableOverlayView, IOverlayActionTarget, IScalableContent,
		HasOnGestureListener, HasOnDoubleTapListener, OnImmediateScreenChangeListener {

	/**
	 * Creates the tasks that play a slideshow through the states.
	 */
	public static class PlaySlideshowTaskFactory {
		/**
		 * PlaySlideshowTask is an inner class, so the task is created on the given view and uses
		 * that view's states, thread utils and slideshow field.
		 */
		PlaySlideshowTask createTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate) {
			return view.new PlaySlideshowTask(action, delegate);
		}
	}

	private final Article _article;
	private final MultiStateOverlay _overlay;
	private final IOverlayDataStore _store;
	private final PlaySlideshowTaskFactory _taskFactory;
	private final SignalFactory _signalFactory;
	private final ThreadUtils _threadUtils;
	private final List<StateView> _states = new ArrayList<StateView>();
	private final OverlayLifecycleDelegate _lifecycleDelegate;
	private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
	private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
	/**
	 * Shared by every SlideshowAnimator this view creates.
	 */
	private final Object _animatorLock = new Object();
	private final OnGestureListener.SimpleOnGestureListener _gestureListener;

	/** Index of the visible state, -1 while hidden. */
	private int _currentIndex = -1;
	/**
	 * The crossfade under way, or null when none is running. At most one runs at a time because
	 * showState ends the old one first.
	 */
	private Transition _transition = null;
	/**
	 * The slideshow under way. A task whose identity no longer matches this field stops acting on
	 * its next run.
	 */
	private PlaySlideshowTask _slideshow = null;
	/**
	 * Last lifecycle arguments passed to updateStateLifecycles. showState reapplies them so a
	 * newly current state and its neighbours get the right lifecycle.
	 */
	private LifecycleState _state = LifecycleState.OUTSIDE;
	private int _subPriority = 0;
	private WindowLocation _location = null;
	/** Swipe distance along the swipe axis during the current gesture, 0 when not swiping. */
	private int _swipeDistance = 0;
	/**
	 * Set once a swipe has stepped. It blocks further scroll claims and steps until the next touch
	 * down, so one gesture moves at most one state.
	 */
	private boolean _swipeHandled = false;

	public MultiStateOverlayView(CollectionContext context, Article article, MultiStateOverlay overlay, IOverlayDataStore store, OverlayFactory overlayFactory,
			PlaySlideshowTaskFactory taskFactory, SignalFactory signalFactory, ThreadUtils threadUtils) {
		super(context.getActivity());
		_article = article;
		_overlay = overlay;
		_store = store;
		_taskFactory = taskFactory;
		_signalFactory = signalFactory;
		_threadUtils = threadUtils;
		_eventSignal = signalFactory.createSignal();
		_propertyChangeSignal = signalFactory.createSignal();

		if (overlay.contentDescriptionForAutomation != null) {
			setContentDescription(overlay.contentDescriptionForAutomation);
		}

		// The current state follows the readiness of its content.
		final Signal.Handler<IContent> readyHandler = new Signal.Handler<IContent>() {
			@Override
			public void onDispatch(IContent data) {
				// Readiness changes of states other than the current one are ignored.
				if (data == getCurrentState()) {
					updateReadyState();
				}
			}
		};
		// States are stacked in the iteration order of overlay.states, and that order defines next
		// and previous for swipes, steps and slideshows.
		for (MultiStateOverlay.State state : overlay.states.values()) {
			StateView stateView = overlayFactory.createStateView(context, article, state, store);
			stateView.getLifecycleDelegate().addReadyToDisplayHandler(readyHandler);
			_states.add(stateView);
			addView(stateView);
		}

		// A state kept in the data store wins over the default one.
		Object stored = store != null ? store.retrieveDataForOverlay(overlay) : null;
		if (stored instanceof String) {
			// A stored name that matches no state gives -1, so the overlay starts hidden. A stored
			// null, written on exit-far while hidden, is not a String and falls through to the
			// default choice below.
			_currentIndex = indexOf((String) stored);
		} else if (!overlay.hiddenUntilTriggered && !_states.isEmpty()) {
			// A default state id that matches no state falls back to index 0 through Math.max.
			_currentIndex = overlay.defaultState != null ? Math.max(0, indexOf(overlay.defaultState.id)) : 0;
		}
		for (int i = 0; i < _states.size(); i++) {
			if (i != _currentIndex) {
				_states.get(i).getLifecycleDelegate().addVisibilityBlocker(this);
			}
		}

		_lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), signalFactory) {
			// The states are updated first, so their children exist when this view registers them
			// with the binding service.
			@Override
			public void onInView() {
				updateStateLifecycles(LifecycleState.IN_VIEW, 0, WindowLocation.IN_VIEW);
				super.onInView();
			}

			@Override
			public void onNear(int subPriority, WindowLocation location) {
				updateStateLifecycles(LifecycleState.NEAR, subPriority, location);
				super.onNear(subPriority, location);
			}

			@Override
			public void onFar(int subPriority, WindowLocation location) {
				updateStateLifecycles(LifecycleState.FAR, subPriority, location);
				super.onFar(subPriority, location);
			}

			@Override
			public void onOutside() {
				updateStateLifecycles(LifecycleState.OUTSIDE, 0, null);
				super.onOutside();
			}

			@Override
			public void onExitFar() {
				// The slideshow and the crossfade are finished first, so their delegates are told
				// done and the state left is released before the children exit.
				stopSlideshow();
				if (_transition != null) {
					_transition.end();
				}
				if (_store != null) {
					StateView current = getCurrentState();
					_store.storeDataForOverlay(_overlay, current != null ? current.getName() : null);
				}
				updateStateLifecycles(LifecycleState.EXIT_FAR, 0, null);
				super.onExitFar();
			}

			@Override
			public void onFocus() {
				super.onFocus();
				StateView current = getCurrentState();
				if (current != null) {
					// Focus makes the current state active, and unfocus below returns it to no
					// active change.
					current.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
				}
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();
				stopSlideshow();
				StateView current = getCurrentState();
				if (current != null) {
					current.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
				}
			}
		};
		// The starting ready state follows the starting state's content, or FULL when the overlay
		// starts hidden.
		updateReadyState();

		_gestureListener = new OnGestureListener.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				_swipeDistance = 0;
				_swipeHandled = false;
				return false;
			}

			@Override
			public ScrollDescriptor canScroll(Vector2D delta) {
				MultiStateOverlay.SwipeBehavior swipe = _overlay.swipeBehavior;
				// A swipe that has already stepped claims no more scrolls in this gesture, so they
				// pass to the surrounding content.
				if (swipe == MultiStateOverlay.SwipeBehavior.NONE || swipe == null || _swipeHandled) {
					return null;
				}
				boolean horizontal = swipe == MultiStateOverlay.SwipeBehavior.HORIZONTAL || swipe == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
				// The along and across components depend on the swipe axis. For a vertical swipe,
				// along is delta.y.
				int along = horizontal ? delta.x : delta.y;
				int across = horizontal ? delta.y : delta.x;
				// A new swipe must go along the axis and have a state to go to; otherwise the
				// gesture is left to the content around this overlay.
				if (_swipeDistance == 0 && (along == 0 || Math.abs(along) < Math.abs(across) || !canStep(swipeDirection(along)))) {
					return null;
				}
				ScrollDescriptor descriptor = new ScrollDescriptor();
				descriptor.consumed = new Vector2D(delta);
				descriptor.delta = new Vector2D(delta);
				return descriptor;
			}

			@Override
			public Vector2D doScroll(Vector2D delta, Vector2D defaultDelta, ScrollDescriptor descriptor) {
				MultiStateOverlay.SwipeBehavior swipe = _overlay.swipeBehavior;
				// Only the along component is accumulated; finishSwipe reads its sign.
				_swipeDistance += (swipe == MultiStateOverlay.SwipeBehavior.HORIZONTAL || swipe == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE) ? delta.x : delta.y;
				return descriptor.consumed;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Both fling and up call finishSwipe. The second call in the same gesture finds
				// _swipeHandled set, so it does not step again but still reports the gesture as
				// handled.
				return finishSwipe();
			}

			@Override
			public boolean onUp(MotionEvent e) {
				return finishSwipe();
			}

			@Override
			public void onCancel() {
				// A cancelled gesture drops its distance without stepping.
				_swipeDistance = 0;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return dispatchEvent(OnEventOverlayBinding.Type.CLICK);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
			}
		};
	}

	/**
	 * Steps one state in the swipe's direction, once per gesture; true while a swipe is going on.
	 */
	private boolean finishSwipe() {
		if (_swipeDistance == 0) {
			return false;
		}
		if (!_swipeHandled) {
			_swipeHandled = true;
			stopSlideshow();
			// Swipes pass stopAtEnd as false, so a circular overlay wraps from the last state to
			// the first.
			step(swipeDirection(_swipeDistance), false, _overlay.stateTransitionDuration, null);
		}
		return true;
	}

	/**
	 * A positive scroll distance (finger moving left or up) goes to the next state, unless the
	 * swipe behavior is reversed.
	 */
	private int swipeDirection(int distance) {
		// For example, with HORIZONTAL a distance of 40 gives 1. With HORIZONTAL_REVERSE the same
		// distance gives (true != true) = false, so -1.
		boolean reverse = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
				|| _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
		return (distance > 0) != reverse ? 1 : -1;
	}

	private int indexOf(String stateId) {
		for (int i = 0; i < _states.size(); i++) {
			// Returns the first state with a matching name, or -1 when no state matches.
			if (_states.get(i).getName().equals(stateId)) {
				return i;
			}
		}
		return -1;
	}

	private StateView getCurrentState() {
		return _currentIndex >= 0 ? _states.get(_currentIndex) : null;
	}

	private boolean canStep(int direction) {
		int next = _currentIndex + direction;
		// While hidden, either direction is allowed, because step then picks the first or the last
		// state.
		return !_states.isEmpty() && (_currentIndex < 0 || _overlay.circularViewEnabled || (next >= 0 && next < _states.size()));
	}

	/**
	 * Shows the next (direction 1) or previous (-1) state, wrapping around when the overlay is
	 * circular and stopAtEnd is false. Main thread only.
	 */
	private void step(int direction, boolean stopAtEnd, int duration, IOverlayActionTarget.ExecutionDelegate delegate) {
		int count = _states.size();
		if (count == 0) {
			if (delegate != null) {
				delegate.done();
			}
			return;
		}
		// Examples with 4 states: from hidden with direction -1 the next index is 3. From index 3
		// with direction 1 the next index is 4, which becomes 0 when circular and not stopping at
		// the end; otherwise it stays 3, and showState then only tells the delegate done.
		int next = _currentIndex < 0 ? (direction > 0 ? 0 : count - 1) : _currentIndex + direction;
		if (next < 0 || next >= count) {
			next = (_overlay.circularViewEnabled && !stopAtEnd) ? (next + count) % count : _currentIndex;
		}
		showState(next, duration, delegate);
	}

	/**
	 * Crossfades from the current state to the state at the given index (-1 hides all states).
	 * The delegate, if any, is told done once the fade has ended. Main thread only.
	 */
	private void showState(int index, int duration, IOverlayActionTarget.ExecutionDelegate delegate) {
		// The running crossfade is ended first, so its delegate is told done and the state it left
		// is released before a new change starts.
		if (_transition != null) {
			_transition.end();
		}
		final StateView in = index >= 0 ? _states.get(index) : null;
		final StateView out = getCurrentState();
		// Covers both moving to the same index and hiding while already hidden. Nothing changes,
		// but the delegate is still told done so the caller's action completes.
		if (in == out) {
			if (delegate != null) {
				delegate.done();
			}
			return;
		}
		DpsLog.d(DpsLogCategory.MSO, "MSO %s: state %s -> %s", _overlay.id, out != null ? out.getName() : null, in != null ? in.getName() : null);

		_currentIndex = index;
		if (in != null) {
			// The incoming state restarts from its initial state and becomes active only while
			// this overlay has focus.
			in.resetToInitialState();
			if (_lifecycleDelegate.isFocused()) {
				in.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
			}
		}
		if (out != null) {
			out.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
		}
		// Reapplying the last lifecycle with the new index gives the new state this view's
		// lifecycle, makes its neighbours near and can drop the old state to outside.
		updateStateLifecycles(_state, _subPriority, _location);
		updateReadyState();
		dispatchStateProperty();

		// A negative duration is clamped to 0.
		SlideshowAnimator animator = new SlideshowAnimator(this, in, out, Math.max(0, duration), _signalFactory, _animatorLock);
		_transition = new Transition(animator, out, delegate);
		// The completion handler is set before start, so the end of the fade reaches the
		// Transition.
		animator.setAnimationsCompleteHandler(_transition);
		animator.start();
	}

	/**
	 * One crossfade between two states; ending it (by the animation or by a newer change)
	 * unfocuses the state left.
	 */
	private final class Transition implements Signal.Handler<StateView> {
		private final SlideshowAnimator _animator;
		private final StateView _out;
		private final IOverlayActionTarget.ExecutionDelegate _delegate;

		Transition(SlideshowAnimator animator, StateView out, IOverlayActionTarget.ExecutionDelegate delegate) {
			_animator = animator;
			_out = out;
			_delegate = delegate;
		}

		@Override
		public void onDispatch(StateView fadeInView) {
			// Fired when the animator reports its animations complete.
			end();
		}

		void end() {
			// Ignores an end for a transition that is no longer current, such as a late completion
			// after showState has already replaced it. This also makes repeated calls harmless.
			if (_transition != this) {
				return;
			}
			_transition = null;
			// Cancelling covers an early end caused by a newer state change or by exit-far.
			_animator.cancel();
			if (_out != null) {
				_out.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
			}
			if (_delegate != null) {
				_delegate.done();
			}
		}
	}

	/**
	 * Plays the states one after another, delayInMs apart, on the main thread. A pass ends at the
	 * last state (first when reversed); the show stops there when stopAtEnd is set or after
	 * loopCount passes (a negative count plays until stopped).
	 */
	class PlaySlideshowTask implements Runnable {
		private final PlaySlideshowOverlayAction _action;
		private final IOverlayActionTarget.ExecutionDelegate _delegate;
		private int _passes = 0;

		PlaySlideshowTask(PlaySlideshowOverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate) {
			_action = action;
			_delegate = delegate;
		}

		void start() {
			_threadUtils.postOnUiThread(this, _action.delayInMs, true);
		}

		@Override
		public void run() {
			// A run posted before the task was stopped or replaced does nothing.
			if (_slideshow != this || _states.isEmpty()) {
				return;
			}
			int direction = _action.reverseDirection ? -1 : 1;
			int count = _states.size();
			int next = _currentIndex < 0 ? (direction > 0 ? 0 : count - 1) : _currentIndex + direction;
			if (next < 0 || next >= count) {
				_passes++;
				// A loopCount of 0 counts as 1. With 3 states, loopCount 2 and a forward show
				// starting at 0, the show goes to states 1 and 2, wraps to 0 with _passes 1, goes
				// to 1 and 2 again, and stops when _passes reaches 2.
				if (_action.stopAtEnd || (_action.loopCount >= 0 && _passes >= Math.max(1, _action.loopCount))) {
					stop();
					return;
				}
				next = (next + count) % count;
			}
			// The action's own transition duration overrides the overlay's duration when it is
			// positive.
			int duration = _action.stateTransitionDurationInMs > 0 ? _action.stateTransitionDurationInMs : _overlay.stateTransitionDuration;
			showState(next, duration, null);
			// Each run reposts the task for the next state after delayInMs.
			start();
		}

		void stop() {
			// Removes any pending run and clears the slideshow field if it still points here. The
			// delegate is told done on every call, including when a newer action replaces the
			// task.
			_threadUtils.removeUiThreadRunnable(this);
			if (_slideshow == this) {
				_slideshow = null;
			}
			if (_delegate != null) {
				_delegate.done();
			}
		}
	}

	private void stopSlideshow() {
		if (_slideshow != null) {
			_slideshow.stop();
		}
	}

	/**
	 * Lifecycle a state should have while this view is in the given one: the current state
	 * follows this view, its neighbours are near while this view is near or in view, the others
	 * are outside.
	 */
	private LifecycleState stateLifecycle(int index, LifecycleState state) {
		// On exit-far every state exits, not only the current one.
		if (state == LifecycleState.EXIT_FAR || index == _currentIndex) {
			return state;
		}
		int count = _states.size();
		// With 5 circular states and current index 0, state 4 is a neighbour because |4 - 0| = 4 =
		// count - 1. When the overlay is hidden, no state is a neighbour.
		boolean neighbour = _currentIndex >= 0 && (Math.abs(index - _currentIndex) == 1
				|| (_overlay.circularViewEnabled && Math.abs(index - _currentIndex) == count - 1));
		// Below NEAR, every state other than the current one is kept outside.
		return neighbour && state.ordinal() >= LifecycleState.NEAR.ordinal() ? LifecycleState.NEAR : LifecycleState.OUTSIDE;
	}

	private void updateStateLifecycles(LifecycleState state, int subPriority, WindowLocation location) {
		_state = state;
		_subPriority = subPriority;
		_location = location;
		for (int i = 0; i < _states.size(); i++) {
			IContentLifecycle stateLifecycle = _states.get(i).getLifecycleDelegate();
			LifecycleState target = stateLifecycle(i, state);
			// Non-current states already in their target lifecycle are skipped. The current state
			// always gets the callback, so new sub-priorities and locations reach it.
			if (target == stateLifecycle.getLifecycleState() && i != _currentIndex) {
				continue;
			}
			switch (target) {
				case IN_VIEW:
					stateLifecycle.onInView();
					break;
				case NEAR:
					// Neighbours get subPriority + 1 and the current state gets the given value.
					stateLifecycle.onNear(i == _currentIndex ? subPriority : subPriority + 1, location);
					break;
				case FAR:
					stateLifecycle.onFar(subPriority, location);
					break;
				case OUTSIDE:
					stateLifecycle.onOutside();
					break;
				case EXIT_FAR:
					stateLifecycle.onExitFar();
					break;
			}
		}
	}

	private void updateReadyState() {
		StateView current = getCurrentState();
		// While hidden, nothing needs loading, so the overlay reports FULL.
		_lifecycleDelegate.setReadyState(current != null ? current.getLifecycleDelegate().getReadyState() : IContentLifecycle.ReadyState.FULL);
	}

	/**
	 * Sends an event to the bindings; true when this overlay has a binding for it, so the gesture
	 * counts as handled.
	 */
	private boolean dispatchEvent(OnEventOverlayBinding.Type type) {
		IBindableOverlayView.Event event = new IBindableOverlayView.Event();
		event.type = type;
		event.view = this;
		// The event is always dispatched. Only the return value depends on whether a matching
		// binding exists.
		_eventSignal.dispatch(event);
		for (IOverlayBinding binding : _overlay.bindings) {
			if (binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).type == type) {
				return true;
			}
		}
		return false;
	}

	private void dispatchStateProperty() {
		IBindableOverlayView.PropertyChange change = new IBindableOverlayView.PropertyChange();
		change.view = this;
		// The same property name that SetPropertyOverlayAction and match bindings use to change
		// state.
		change.name = "state";
		StateView current = getCurrentState();
		change.value = current != null ? current.getName() : null;
		_propertyChangeSignal.dispatch(change);
	}

	// OnImmediateScreenChangeListener

	@Override
	public void onImmediateScreenEnter() {
		// Bound views learn the current state, and enter-view bindings (e.g. auto play) fire.
		dispatchStateProperty();
		dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
	}

	@Override
	public void onImmediateScreenExit() {
	}

	// IOverlayActionTarget

	@Override
	public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType) {
		// Actions may come from any thread, so all handling is posted to the main thread, where
		// state changes are allowed.
		DpsLog.d(DpsLogCategory.MSO, "MSO %s is handling action %s", _overlay.id, action.getClass().getSimpleName());
		_threadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (action instanceof PlaySlideshowOverlayAction) {
					PlaySlideshowOverlayAction playAction = (PlaySlideshowOverlayAction) action;
					// A play action while a slideshow runs first stops it, which tells the old
					// task's delegate done. A toggle action then ends there, while a non-toggle
					// action starts a fresh show.
					if (_slideshow != null) {
						stopSlideshow();
						if (playAction.toggle) {
							delegate.done();
							return;
						}
					}
					_slideshow = _taskFactory.createTask(MultiStateOverlayView.this, playAction, delegate);
					_slideshow.start();
					return;
				}
				// Any other action stops a running slideshow before it changes state.
				stopSlideshow();
				if (action instanceof NextStateOverlayAction) {
					NextStateOverlayAction nextAction = (NextStateOverlayAction) action;
					step(nextAction.isForwardDirection ? 1 : -1, nextAction.stopAtEnd, _overlay.stateTransitionDuration, delegate);
				} else if (action instanceof ChangeStateOverlayAction) {
					changeState(((ChangeStateOverlayAction) action).state, delegate);
				} else if (action instanceof SetPropertyOverlayAction && "state".equals(((SetPropertyOverlayAction) action).propertyName)) {
					changeState(((SetPropertyOverlayAction) action).propertyValue, delegate);
				} else if (action instanceof ResetOverlayAction) {
					// Reset shows the starting state without a crossfade: hidden when
					// hiddenUntilTriggered is set or there are no states, else the default state
					// or index 0.
					int index = _overlay.hiddenUntilTriggered || _states.isEmpty() ? -1
							: (_overlay.defaultState != null ? Math.max(0, indexOf(_overlay.defaultState.id)) : 0);
					showState(index, 0, delegate);
				} else {
					DpsLog.w(DpsLogCategory.MSO, "Unhandled action %s", action);
					// Unhandled actions are still reported done, so the action counts as finished.
					delegate.done();
				}
			}
		});
	}

	private void changeState(String stateId, IOverlayActionTarget.ExecutionDelegate delegate) {
		// A null or unknown id is logged, the state stays the same and the delegate is told done.
		int index = stateId != null ? indexOf(stateId) : -1;
		if (index < 0) {
			DpsLog.w(DpsLogCategory.MSO, "MSO %s has no state %s", _overlay.id, stateId);
			if (delegate != null) {
				delegate.done();
			}
		} else {
			showState(index, _overlay.stateTransitionDuration, delegate);
		}
	}

	// IBindableOverlayView

	@Override
	public Signal<IBindableOverlayView.Event> getEventSignal() {
		return _eventSignal;
	}

	@Override
	public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
		return _propertyChangeSignal;
	}

	@Override
	public void registerChildrenForBinding(OverlayBindingActionService service) {
		// Every state registers its children, not only the visible one.
		for (StateView state : _states) {
			state.registerChildrenForBinding(service);
		}
	}

	@Override
	public void unregisterChildrenForBinding(OverlayBindingActionService service) {
		for (StateView state : _states) {
			state.unregisterChildrenForBinding(service);
		}
	}

	@Override
	public void handleMatch(MatchOverlayBinding binding, boolean matched) {
		// Only the "state" attribute can be set on an MSO.
		if ("state".equals(binding.attributeToSet)) {
			// Picks the value for the match result. A null value leaves the state as it is.
			final String stateId = matched ? binding.valueToSetIfMatch : binding.valueToSetIfNoMatch;
			if (stateId != null) {
				// Posted because changeState must run on the main thread.
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						changeState(stateId, null);
					}
				});
			}
		}
	}

	// IOverlayView

	@Override
	public MultiStateOverlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public int getMemoryEstimate(LifecycleState state) {
		// Sums each state's estimate at the lifecycle stateLifecycle would give it. Near or in
		// view, this counts the current state and its neighbours, with other states counted at
		// their outside estimate.
		int memory = 0;
		for (int i = 0; i < _states.size(); i++) {
			memory += _states.get(i).getMemoryEstimate(stateLifecycle(i, state));
		}
		return memory;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean setLayerType(int layerType) {
		// Every state receives the layer type, and the result is true if any of them responds.
		boolean responds = false;
		for (StateView state : _states) {
			if (state.setLayerType(layerType)) {
				responds = true;
			}
		}
		return responds;
	}

	// Gestures

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	// IScalableContent

	@Override
	public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean scaleEnded) {
		for (StateView state : _states) {
			state.setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, scaleEnded);
		}
		// Relayout follows so the scaled states are measured and placed again.
		requestLayout();
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean isViewInMotion) {
		for (StateView state : _states) {
			state.setViewportWhenScaled(viewport, isViewInMotion);
		}
	}

	// Measuring and layout: every state fills this view.

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the spec sizes whatever their mode and forces every state to exactly that size.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Children that are not GONE are laid out at this view's full size, stacked on each
			// other.
			if (child.getVisibility() != GONE) {
				child.layout(0, 0, getWidth(), getHeight());
			}
		}
	}
}
