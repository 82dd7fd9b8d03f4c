/*
 * Routes each touch gesture to the views under the pointer instead of leaving the choice to
 * Android's own dispatch. onDown rebuilds three participant lists by walking the attached window's
 * view tree from the decor view and adding each view's listeners after those of its children, so
 * every list runs innermost first. The detector's later callbacks walk those lists. Every listener
 * sees onDown, onShowPress and onUp. Taps, double taps and flings stop at the first listener that
 * consumes them, and a scroll delta is shared out along the list. Two per-gesture flags on who
 * took the tap decide whether an unconsumed single tap toggles the HUD.
 */
package au.com.nordario.digital.virgindestinations.collectionview.gesture;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener.ScrollDescriptor;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener.Vector2D;
import au.com.nordario.digital.virgindestinations.utils.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The listener of the central DpsGestureDetector. On each down it collects, from the attached activity's window, the
 * views under the pointer that take part in the gesture system (OnGestureListener views, and views with
 * HasOnGestureListener, HasOnDoubleTapListener or HasOnScaleGestureListener), innermost first, and routes the
 * gesture to them: a scroll delta is offered to each in turn (allowScroll, canScroll, doScroll) and what one consumes
 * is taken off what the next is offered; taps, flings and ups go innermost first until one consumes them. A single
 * tap that nothing consumes, and that no view outside the gesture system took, toggles the HUD of a CollectionActivity.
 */
@Singleton
public class DpsGestureListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Held weakly so this singleton does not keep a finished activity alive; before attach, or
     * once the activity is collected, get() returns null and onDown finds no participants.
     */
    private WeakReference<Activity> _activity = new WeakReference<>(null);
    /**
     * Rebuilt on every down; each list is ordered innermost view first.
     */
    private final List<OnGestureListener> _gestureListeners = new ArrayList<>();
    private final List<GestureDetector.OnDoubleTapListener> _doubleTapListeners = new ArrayList<>();
    private final List<ScaleGestureDetector.OnScaleGestureListener> _scaleListeners = new ArrayList<>();
    /**
     * The scale listener that accepted onScaleBegin; only it receives onScale and onScaleEnd.
     */
    private ScaleGestureDetector.OnScaleGestureListener _activeScaleListener = null;
    /** Whether a view outside the gesture system took the down (a drawer item, the open drawer): its taps leave the HUD. */
    private boolean _takenByOtherView = false;
    /** Whether a participant consumed the single tap up of the current gesture: its tap leaves the HUD. */
    private boolean _tapConsumed = false;

    @Inject
    public DpsGestureListener() {
    }

    /** The activity whose window the following gestures happen in. */
    public void attach(Activity activity) {
        _activity = new WeakReference<>(activity);
    }

    /**
     * Total across the three lists; comparing it before and after a subtree's walk tells whether
     * that subtree added any participant.
     */
    private int participants() {
        return _gestureListeners.size() + _doubleTapListeners.size() + _scaleListeners.size();
    }

    /**
     * Collects the participants under the pointer; returns whether the view takes the touch from what lies under it: it
     * takes part, or it or a view in it under the pointer is clickable, as in Android's dispatch.
     */
    private boolean collect(View view, float x, float y) {
        // An invisible view, or one the pointer misses, neither takes the touch nor contributes
        // participants.
        if (!UiUtils.childViewVisibilityTest(view) || !UiUtils.childViewHitTest(view, x, y)) {
            return false;
        }
        int before = participants();
        boolean taken = false;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // the topmost child under the pointer that takes the touch gets it; an open drawer and its scrim lie over
            // the content, whose views don't get it (CollectionDrawerLayout consumes it)
            boolean drawerOpen = view instanceof DrawerLayout && ((DrawerLayout) view).isDrawerVisible(GravityCompat.START);
            // Children are visited from the last index down, the order in which they lie on top,
            // and the walk stops at the first child that takes the touch. With the drawer open
            // that is the first child visited, whatever it returned, so the content beneath is
            // never collected.
            for (int i = group.getChildCount() - 1; i >= 0 && !taken; i--) {
                int beforeChild = participants();
                taken = collect(group.getChildAt(i), x, y) || drawerOpen;
                // A child that took the touch yet added no participant marks the gesture as taken
                // by a view outside the gesture system.
                _takenByOtherView |= taken && participants() == beforeChild;
            }
        }
        int afterChildren = participants();
        // Added only after the children are walked, which puts inner views ahead of outer ones in
        // each list; a view that is itself an OnGestureListener is not asked for a
        // HasOnGestureListener one.
        if (view instanceof OnGestureListener) {
            _gestureListeners.add((OnGestureListener) view);
        }
        else if (view instanceof HasOnGestureListener && ((HasOnGestureListener) view).getOnGestureListener() != null) {
            _gestureListeners.add(((HasOnGestureListener) view).getOnGestureListener());
        }
        if (view instanceof HasOnDoubleTapListener && ((HasOnDoubleTapListener) view).getOnDoubleTapListener() != null) {
            _doubleTapListeners.add(((HasOnDoubleTapListener) view).getOnDoubleTapListener());
        }
        if (view instanceof HasOnScaleGestureListener && ((HasOnScaleGestureListener) view).getOnScaleGestureListener() != null) {
            _scaleListeners.add(((HasOnScaleGestureListener) view).getOnScaleGestureListener());
        }
        // a view that takes part around the one that took the touch gets its taps
        _takenByOtherView &= participants() == afterChildren;
        // A view also takes the touch when any participant was added at or below it, or when it is
        // clickable or long-clickable.
        return taken || participants() > before || view.isClickable() || view.isLongClickable();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The previous gesture's state is dropped before collecting, so a down with no attached
        // activity leaves empty lists and the later callbacks do nothing.
        _gestureListeners.clear();
        _doubleTapListeners.clear();
        _scaleListeners.clear();
        _takenByOtherView = false;
        _tapConsumed = false;
        Activity activity = _activity.get();
        if (activity != null) {
            // Raw screen coordinates are used because the walk starts at the window's decor view,
            // not at the view that received the event.
            collect(activity.getWindow().getDecorView(), e.getRawX(), e.getRawY());
        }
        boolean handled = false;
        // Every gesture listener sees the down, and the result is true if any of them handled it,
        // so one false does not stop the others.
        for (OnGestureListener listener : _gestureListeners) {
            handled |= listener.onDown(e);
        }
        return handled;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Deltas are rounded to whole pixels, e.g. 2.6 becomes 3 and 0.4 becomes 0, and each event
        // is rounded on its own.
        Vector2D remaining = new Vector2D(Math.round(distanceX), Math.round(distanceY));
        boolean handled = false;
        for (OnGestureListener listener : _gestureListeners) {
            // A listener may narrow what it is offered; null leaves the delta unchanged.
            Vector2D allowed = listener.allowScroll(remaining);
            remaining = allowed == null ? remaining : allowed;
            // A null descriptor means this listener cannot scroll now, and the delta passes on
            // untouched.
            ScrollDescriptor descriptor = listener.canScroll(remaining);
            if (descriptor != null) {
                listener.doScroll(descriptor.delta, remaining, descriptor);
                // Only the unconsumed part is passed on: offered (10, 0) with consumed (4, 0), the
                // next, outer listener is offered (6, 0).
                remaining = new Vector2D(remaining.x - descriptor.consumed.x, remaining.y - descriptor.consumed.y);
                handled = true;
            }
            // Once nothing is left, outer listeners are not offered the scroll at all.
            if (remaining.x == 0 && remaining.y == 0) {
                break;
            }
        }
        return handled;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The first listener, innermost first, that consumes the fling ends it.
        for (OnGestureListener listener : _gestureListeners) {
            if (listener.onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        for (OnGestureListener listener : _gestureListeners) {
            if (listener.onSingleTapUp(e)) {
                // Remembered so that the confirmed single tap that may follow does not also toggle
                // the HUD.
                _tapConsumed = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        for (OnGestureListener listener : _gestureListeners) {
            listener.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Double-tap listeners get the first claim on a confirmed single tap, innermost first.
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapListeners) {
            if (listener.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        Activity activity = _activity.get();
        // The HUD toggles only in a CollectionActivity, and only when no view outside the gesture
        // system took the down and no gesture listener consumed the tap up.
        if (activity instanceof CollectionActivity && !_takenByOtherView && !_tapConsumed) {
            ((CollectionActivity) activity).toggleHud();
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // The first double-tap listener that consumes it wins; with none, false is returned and
        // nothing else reacts.
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapListeners) {
            if (listener.onDoubleTap(e)) {
                return true;
            }
        }
        return false;
    }

    /** The up of a gesture goes to every participant, so each can finish what it started. */
    public boolean onUp(MotionEvent e) {
        boolean handled = false;
        for (OnGestureListener listener : _gestureListeners) {
            handled |= listener.onUp(e);
        }
        return handled;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Cleared first so that a pinch no listener accepts leaves no listener from an earlier
        // pinch active.
        _activeScaleListener = null;
        for (ScaleGestureDetector.OnScaleGestureListener listener : _scaleListeners) {
            if (listener.onScaleBegin(detector)) {
                _activeScaleListener = listener;
                // Once a pinch is accepted, every gesture listener is told to cancel, so an
                // ongoing scroll or press does not carry on alongside the scale.
                for (OnGestureListener gestureListener : _gestureListeners) {
                    gestureListener.onCancel();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Without an accepted listener the scale is reported as not handled.
        return _activeScaleListener != null && _activeScaleListener.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_activeScaleListener != null) {
            _activeScaleListener.onScaleEnd(detector);
            // Cleared so that the next pinch has to go through onScaleBegin again.
            _activeScaleListener = null;
        }
    }
}
