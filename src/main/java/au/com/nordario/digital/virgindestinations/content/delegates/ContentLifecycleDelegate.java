package au.com.nordario.digital.virgindestinations.content.delegates;

import android.view.View;

import au.com.nordario.digital.virgindestinations.collectionview.controller.WindowLocation;
import au.com.nordario.digital.virgindestinations.content.IContent;
import au.com.nordario.digital.virgindestinations.content.LoadPriority;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Delegate class to provide basic {@link IContentLifecycle} capabilities.
 */
public class ContentLifecycleDelegate implements IContentLifecycle {

	protected LoadPriority _loadPriority;
    /**
     * Both states start at OUTSIDE, so the first transition records OUTSIDE as the previous state.
     */
    protected LifecycleState _state = LifecycleState.OUTSIDE;
    protected LifecycleState _prevState = LifecycleState.OUTSIDE;
    protected WindowLocation _location = null;
    protected boolean _isFocused = false;
    /**
     * Set semantics: adding the same blocker twice counts once, so one remove lifts it.
     */
    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
    protected ReadyState _readyState = ReadyState.NONE;
    protected final IContent _content;
	protected final LoadPriority.ContentType _contentType;

	private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
	/**
	 * Mirrors the signal's handlers so duplicate adds and removes of unknown handlers are ignored
	 * without asking the signal.
	 */
	private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
	private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

	/**
     * Constructor.
     */
    public ContentLifecycleDelegate(final IContent content,
			final LoadPriority.ContentType contentType,
			final SignalFactory signalFactory) {
        _content = content;
		_contentType = contentType;
		_readyToDisplaySignal = signalFactory.createSignal();
		_readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
        _changingVisibilitySignal = signalFactory.createSignal();
    }

    @Override
    public void onOutside() {
        _prevState = _state;
        _state = LifecycleState.OUTSIDE;
        _location = null;
    }

    @Override
    public void onFar(final int subPriority,
			final WindowLocation location) {
        _prevState = _state;
        _state = LifecycleState.FAR;
        _location = location;
		// Called after _state is set, because the priority is built from the new state.
		updateLoadPriority(subPriority);
    }
    
    @Override
    public void onNear(final int subPriority,
			final WindowLocation location) {
        _prevState = _state;
        _state = LifecycleState.NEAR;
        _location = location;
		updateLoadPriority(subPriority);
    }

    @Override
    public void onInView() {
        _prevState = _state;
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;
		// In-view content always gets sub priority 0.
		updateLoadPriority(0);
    }
        
    @Override
    public void onExitFar() {
        _prevState = _state;
        _state = LifecycleState.EXIT_FAR;
        _location = null;
		// Cleared rather than rebuilt; the next onFar, onNear or onInView creates a fresh
		// LoadPriority.
		_loadPriority = null;

		// Remove all ReadyToDisplay listener references.
		_readyToDisplaySignal.removeAll();
		// Both the signal and the mirror set are cleared together so they never disagree about
		// which handlers are attached.
		_readyToDisplayHandlers.clear();
    }

    @Override
    public void onFocus() {
        _isFocused = true;
    }

    @Override
    public void onUnfocus() {
        _isFocused = false;
    }

    @Override
    public synchronized LifecycleState getLifecycleState() {
        return _state;
    }

    /**
     * Gets the location of the collection view's content position.
     * 
     * @return The window location.
     */
    public synchronized WindowLocation getWindowLocation() {
        return _location;
    }

    @Override
    public synchronized boolean isFocused() {
        return _isFocused;
    }

    /**
     * Sets the current ready state.  The ready to display handlers
     * will be notified whenever this state changes.
     * 
     * @param readyState The state of the content's readiness.
     */
    @Override
    public void setReadyState(final ReadyState readyState) {
        // Locks on the current enum constant, which is replaced inside the block, so two threads
        // can hold different monitors; the lock does not make setReadyState exclusive.
        synchronized (_readyState) {
            if (_readyState != readyState) {
                _readyState = readyState;
                // Dispatches only on a real change; setting the same state again notifies no one.
                _readyToDisplaySignal.dispatch(_content);
            }
        }
    }

    /**
     * Gets the current load priority of this content.
     * 
     * @return The LoadPriority instance.
     */
    public synchronized LoadPriority getLoadPriority() {
        return _loadPriority;
    }

    @Override
    public void addReadyToDisplayHandler(final Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.add(handler)) {
            _readyToDisplaySignal.add(handler);
        }
    }

    @Override
	public void removeReadyToDisplayHandler(final Signal.Handler<IContent> handler) {
		if (_readyToDisplayHandlers.remove(handler)) {
			_readyToDisplaySignal.remove(handler);
		}
	}

	@Override
    public ReadyState getReadyState() {
        synchronized (_readyState) {
            return _readyState;
        }
    }

    @Override
    public boolean addVisibilityBlocker(final Object blocker) {
        // Add the blocker 
        boolean blockersChanged = _visibilityBlockers.add(blocker);
        // Only the first blocker, going from 0 to 1, hides the view; later blockers return false
        // since visibility is unchanged.
        if (blockersChanged && _visibilityBlockers.size() == 1) {
            // Hide the content if there was a change in visibility blockers and
            // the previous number of blockers was 0
            setContentVisibility(blocker, View.INVISIBLE);
        } else {
            // The visibility does not change
            blockersChanged = false;
        }
        return blockersChanged;
    }

    @Override
    public boolean removeVisibilityBlocker(final Object blocker) {
        // Remove the blocker
        boolean blockersChanged = _visibilityBlockers.remove(blocker); 
        // Only removing the last blocker shows the view; removing an unknown blocker or one of
        // several returns false.
        if (blockersChanged && _visibilityBlockers.isEmpty()) {
            // Make the content visible if there was a change in visibility 
            // blockers and the number of visibility blockers is now 0
            setContentVisibility(blocker, View.VISIBLE);
        } else {
            // The visibility does not change
            blockersChanged = false;
        }
        return blockersChanged;
    }

    /**
     * Sets the visibility of the content and 
     * dispatches the {@link IContentLifecycle#getChangingVisibilitySignal()}
     * signal.
     * 
     * @param blocker The visibility blocker currently enforcing the change.
     * @param visibility The desired visibility. See {@link View#setVisibility(int)}
     */
    protected void setContentVisibility(final Object blocker,
			final int visibility) {
        // Must run on the UI thread because it touches the view directly.
        _content.getView().setVisibility(visibility);
        _changingVisibilitySignal.dispatch(visibility);
    }

    @Override
    public Signal<Integer> getChangingVisibilitySignal() {
        return _changingVisibilitySignal;
    }

	protected void updateLoadPriority(final int subPriority) {
		// Builds a new LoadPriority only when type, state or sub priority differs, so callers can
		// compare by identity to detect a change.
		if (_loadPriority == null) {
			_loadPriority = new LoadPriority(_contentType, _state, subPriority);
		}
		else if (_loadPriority.getContentType() != _contentType
				|| _loadPriority.getLifecycleState() != _state
				|| _loadPriority.getSubPriority() != subPriority) {
			_loadPriority = new LoadPriority(_contentType, _state, subPriority);
		}
	}
}
