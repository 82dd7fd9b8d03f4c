/*
 * Holds article content and forwards gestures to a ScrollView2D child when one is present. addView
 * and the remove overrides keep a reference to that child and count how many were added. onDown
 * hit-tests the touch against the child and sets a flag. Each later callback in the same gesture
 * forwards to the child only when that flag is set and the child is still referenced; otherwise it
 * returns a neutral result.
 */
package au.com.nordario.digital.virgindestinations.collectionview.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;
import au.com.nordario.digital.virgindestinations.content.ScrollView2D;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.UiUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * View container for any article.
 * It does not affect any content from {@link au.com.nordario.digital.virgindestinations.collectionview.view.EntityView}
 * and provides gesture handling.
 *
 * This provides a means to propagate certain gestures to a potential containing ScrollView2D
 * @see ScrollView2D
 * @see EntityView
 */
public class ArticleView extends EntityView implements OnGestureListener {

    /**
     * Counts ScrollView2D children added. Only the first becomes _scrollView; each later one only
     * logs a warning.
     */
    private AtomicInteger _scrollViewCounter = new AtomicInteger(0);
    private ScrollView2D _scrollView = null;
    /**
     * Set by onDown when the touch lands on the scroll view. It gates forwarding until the next
     * down, and onUp clears it.
     */
    private boolean _scrollViewReceivedOnDown = false;

    public ArticleView(Activity context) {
        super(context);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);

        if (child instanceof ScrollView2D)
        {
            // A count of 1 means this is the first scroll view since the count was last reset.
            if (_scrollViewCounter.incrementAndGet() == 1)
            {
                _scrollView = (ScrollView2D)child;
            }
            else
            {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }

    @Override
    public void removeAllViews()
    {
        super.removeAllViews();

        _scrollView = null;
        // Resetting the count lets the next added scroll view become the target again.
        _scrollViewCounter.set(0);
    }

    @Override
    public void removeView(View view)
    {
        super.removeView(view);

        if (view instanceof ScrollView2D)
        {
            _scrollView = null;
            // The reference is cleared on removal of any ScrollView2D; a nonzero count afterwards
            // logs the multiple-scroll-view warning.
            if (_scrollViewCounter.decrementAndGet() != 0)
            {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }

    /**
     * Propagate {@link OnGestureListener#onUp(android.view.MotionEvent)} to the
     * contained {@link au.com.nordario.digital.virgindestinations.content.ScrollView2D}.
     *
     * @param ev The up event.
     *
     * @return True if the event was consumed, false otherwise.
     */
    @Override
    public boolean onUp(MotionEvent ev) {

        boolean hasBeenConsumed = false;

        // The flag is cleared here so the next gesture starts unrouted; the child's return value
        // decides consumption.
        if (_scrollViewReceivedOnDown) {
            _scrollViewReceivedOnDown = false;

            if (_scrollView != null) {
                hasBeenConsumed = _scrollView.onUp(ev);
            }
        }

        return hasBeenConsumed;
    }

    @Override
    public ScrollDescriptor canScroll(Vector2D scrollDelta)
    {
        // Without a routed down, null is returned and no scroll is offered for the delta.
        return (_scrollViewReceivedOnDown && _scrollView != null)
                ? _scrollView.canScroll(scrollDelta)
                : null;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {

    }

    @Override
    public void onLongPress(MotionEvent e)
    {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,  float velocityX, float velocityY)
    {
        // Only a gesture whose down reached the scroll view can fling it; otherwise the fling is
        // not consumed.
        return (_scrollViewReceivedOnDown && _scrollView != null)
                ? _scrollView.onFling(e1, e2, velocityX, velocityY)
                : false;
    }

    @Override
    public void onCancel()
    {
        if (_scrollViewReceivedOnDown && _scrollView != null)
        {
            _scrollView.onCancel();
        }
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // The down is forwarded only when the hit test on raw screen coordinates succeeds for the
        // scroll view. Returning true claims every down.
        if (_scrollView != null && UiUtils.childViewHitTest(_scrollView, e.getRawX(), e.getRawY()))
        {
            _scrollViewReceivedOnDown = true;
            _scrollView.onDown(e);
        }
        else
        {
            _scrollViewReceivedOnDown = false;
        }

        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public Vector2D allowScroll(Vector2D scrollDelta)
    {
        // Without a target, the delta passes through unchanged, unlike canScroll and doScroll,
        // which return null.
        return (_scrollViewReceivedOnDown && _scrollView != null)
                ? _scrollView.allowScroll(scrollDelta)
                : scrollDelta;
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor scrollDescriptor)
    {
        return (_scrollViewReceivedOnDown && _scrollView != null)
                ? _scrollView.doScroll(delta, scroll, scrollDescriptor)
                : null;
    }
}
