package au.com.nordario.digital.virgindestinations.collectionview.controller;

import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle.LifecycleState;

/**
 * The places around the focus that content can be loaded for, nearest first: the ordinal order is the order in which
 * memory estimates are added. The distance is signed (left/up negative), so the difference of two distances is a
 * tile or element offset. Enabling and the lifecycle state are shared by every window (MemoryManager changes them).
 */
public enum WindowLocation {
    IN_VIEW(0, false, LifecycleState.IN_VIEW),
    NEAR_LEFT(-1, true, LifecycleState.NEAR),
    NEAR_RIGHT(1, true, LifecycleState.NEAR),
    NEAR_UP(-1, false, LifecycleState.NEAR),
    NEAR_DOWN(1, false, LifecycleState.NEAR),
    FAR_LEFT(-2, true, LifecycleState.FAR),
    FAR_RIGHT(2, true, LifecycleState.FAR),
    FAR_UP(-2, false, LifecycleState.FAR),
    FAR_DOWN(2, false, LifecycleState.FAR);

    private final int _distance;
    private final boolean _horizontal;
    private final LifecycleState _initialState;
    private LifecycleState _state;
    private boolean _enabled = true;

    WindowLocation(int distance, boolean horizontal, LifecycleState state) {
        _distance = distance;
        _horizontal = horizontal;
        _initialState = state;
        _state = state;
    }

    public int getDistanceFromInView() {
        return _distance;
    }

    public int getSubPriorityWithinWindow() {
        return Math.abs(_distance);
    }

    public synchronized LifecycleState getLifecycleState() {
        return _state;
    }

    public synchronized void setLifecycleState(LifecycleState state) {
        _state = state;
    }

    public synchronized boolean isEnabled() {
        return _enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    /** Restores the lifecycle state this location starts with. */
    public synchronized void reset() {
        _state = _initialState;
    }

    boolean isHorizontal() {
        return _horizontal && _distance != 0;
    }

    boolean isVertical() {
        return !_horizontal && _distance != 0;
    }

    boolean isRight() {
        return isHorizontal() && _distance > 0;
    }

    boolean isLeft() {
        return isHorizontal() && _distance < 0;
    }
}
