/*
 * RecyclerView that, while custom gestures are enabled, does not handle touches itself and instead
 * scrolls through the listener returned by getOnGestureListener. The listener locks each gesture
 * to horizontal or vertical on its first delta and scrolls only vertically. It hands the rest of a
 * vertical drag off once the list reaches its top or bottom. Dragging back past the handoff point
 * returns control to the list. Subclasses can override trackScroll to learn when a vertical drag
 * ends.
 */
package au.com.nordario.digital.virgindestinations.collectionview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;

/**
 * Extends RecyclerView to provide our own gesture system that mimics ScrollView.
 */
public abstract class DpsRecyclerView extends RecyclerView implements HasOnGestureListener
{
    /**
     * When true, onTouchEvent returns false without reaching RecyclerView; false restores normal
     * RecyclerView touch handling.
     */
    private boolean _customGesturesEnabled = true;

    public DpsRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Marked clickable so the view is treated as a touch target even though its own
        // onTouchEvent declines events.
        setClickable(true);
    }

    /**
     * @return True if the view can be scrolled vertically. False if the content already fits vertically.
     */
    protected boolean canScrollVertically()
    {
        // A range equal to the extent means the content exactly fills the viewport, leaving
        // nothing to scroll.
        return computeVerticalScrollRange() != computeVerticalScrollExtent();
    }

    /**
     * Called when a vertical scroll gesture ends, so subclasses can track it.
     */
    protected void trackScroll() { }

    public void setCustomGesturesEnabled(boolean customGesturesEnabled)
    {
        _customGesturesEnabled = customGesturesEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return _customGesturesEnabled ? false : super.onTouchEvent(event);
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
    {
        // Per-gesture state. onDown resets it, and the first canScroll call locks the direction.
        private boolean inScrollVerticalState = false;
        private boolean inScrollHorizontalState = false;
        // Sum of vertical deltas seen since the handoff; its sign relative to handoffUp decides
        // when the list takes the scroll back.
        private int verticalHandoffDistance = 0;
        private boolean hasHandedOffScroll = false;
        private boolean handoffUp = false;

        @Override
        public boolean onDown(MotionEvent ev)
        {
            inScrollVerticalState = false;
            inScrollHorizontalState = false;
            hasHandedOffScroll = false;
            verticalHandoffDistance = 0;
            return true;
        }

        /** Handles onSingleTapUp in order to consume the event. */
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // The velocity sign is flipped to turn finger motion into a RecyclerView fling
            // direction; horizontal drags never fling the list.
            return canScrollVertically() && !inScrollHorizontalState
                ? fling(0, (int)-velocityY)
                : false;
        }

        @Override
        public boolean onUp(MotionEvent ev)
        {
            if (inScrollVerticalState)
                trackScroll();

            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta)
        {
            if (!inScrollHorizontalState && !inScrollVerticalState)
            {
                // Ties lock vertical: a first delta of (5, 5) sets the vertical state.
                if (Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y))
                    inScrollHorizontalState = true;
                else
                    inScrollVerticalState = true;
            }

            ScrollDescriptor sd = null;

            // Once the scroll has been handed off, this view doesn't handle it.
            if (!hasHandedOffScroll)
            {
                sd = new ScrollDescriptor();

                if (!hasHandedOffScroll)
                {
                    if (inScrollHorizontalState)
                    {
                        // Horizontal drags put only the y part into the descriptor, so the
                        // vertical component is consumed as is.
                        sd.delta.y = scrollDelta.y;
                    }
                    else
                    {
                        // Get current position
                        int currentPosition = computeVerticalScrollOffset();
                        int maxPosition = computeVerticalScrollRange() - computeVerticalScrollExtent();

                        sd.delta.x = scrollDelta.x;

                        // The delta is clamped to the remaining room. For example, offset 900 of
                        // maximum offset 1000 with dy 250 gives 100, so the scroll is handed off.
                        if (scrollDelta.y > 0)
                            sd.delta.y = Math.min(scrollDelta.y, maxPosition - currentPosition);
                        else
                            sd.delta.y = Math.max(scrollDelta.y, currentPosition * -1);
                    }

                    // Any clamping, even down to zero, starts a handoff, and handoffUp records
                    // that it happened while moving toward the top.
                    if (sd.delta.y != scrollDelta.y)
                    {
                        hasHandedOffScroll = true;

                        if (scrollDelta.y > 0)
                            handoffUp = false;
                        else
                            handoffUp = true;
                    }

                    sd.consumed = sd.delta;
                }

                // A descriptor that consumes nothing becomes null, so a drag already at the edge
                // offers no scroll.
                if (sd.consumed.equals(0, 0))
                    sd = null;
            }

            return sd;
        }

        @Override
        public Vector2D allowScroll(Vector2D scrollDelta)
        {
            Vector2D result = scrollDelta;

            if (hasHandedOffScroll)
            {
                // Example: after a handoff at the top (handoffUp true), deltas of -30 and then +50
                // sum to 20. The handoff then ends and 50 - 20 = 30 is returned for the list to
                // use.
                verticalHandoffDistance += scrollDelta.y;

                if ((handoffUp && verticalHandoffDistance > 0) ||
                    (!handoffUp && verticalHandoffDistance < 0))
                {
                    hasHandedOffScroll = false;
                    result = new Vector2D(scrollDelta.x, scrollDelta.y - verticalHandoffDistance);
                    verticalHandoffDistance = 0;
                }
            }

            return result;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor scrollDescriptor)
        {
            // Only a vertical drag moves the list; the delta is returned unchanged in both cases.
            if (inScrollVerticalState)
                DpsRecyclerView.this.scrollBy(0, delta.y);
            return delta;
        }
    };
}
