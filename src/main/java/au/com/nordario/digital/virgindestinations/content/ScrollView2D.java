/*
 * Hosts one inner content view and moves it by scroll offset and scale in response to gestures.
 * The gesture detector calls onDown, canScroll, doScroll, onFling, the scale callbacks and onUp;
 * each scroll is clamped against the content size, the chunk size times the chunk count times the
 * current scale. When a gesture ends, release either animates to the nearest chunk or settles at
 * once, and settle reports the direction of the whole movement to listeners once touch, pinch and
 * animation are all over. Children that are IScalableContent are sent the scale after each change
 * and the visible rect after each scroll or layout, flagged as in motion while any of the three is
 * active.
 */
package au.com.nordario.digital.virgindestinations.content;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.DpsGestureDetector;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnDoubleTapListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnScaleGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Two-dimensional scrolling, paging and pinch-zooming container of one content view.
 * <p>
 * Views added to this view go into the content view, placed by their layout params (margins and
 * size) in content units, and shown at a scale: the one given by
 * {@link #setScalingFactor(float, float, Rect, boolean)} times the user's zoom. The scrollable
 * content is a grid of chunks (pages) of the size set by
 * {@link #setDimensionsOfScrollableContent}. Positions given to {@link #scrollToScaledPosition}
 * and reported to {@link ScrollListener}s are in content units; {@link #getScrollX()} is in pixels.
 * Scalable children are told the scale and the visible part of the content view.
 * <p>
 * Touches reach this view through its gesture listeners (see {@link DpsGestureDetector}).
 */
public class ScrollView2D extends ViewGroup implements IScalableContent, OnGestureListener, HasOnGestureListener,
        HasOnDoubleTapListener, HasOnScaleGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    public enum Direction { NONE, LEFT, RIGHT, UP, DOWN }

    public enum OverscrollType { NONE, BOUNCE }

    /** Axis along which a released scroll settles on a chunk boundary, while not zoomed in. */
    public enum SnappingType { NONE, HORIZONTAL_ONLY, VERTICAL_ONLY }

    /** Where in the viewport {@link #getChunkIndex} looks: an edge, or the middle of an axis. */
    public enum ViewportRegion { LEFT, RIGHT, TOP, BOTTOM, INNER_HORIZONTAL, INNER_VERTICAL }

    public interface ScrollListener {
        /**
         * Positions are in content units; read {@link #getChunkIndex} for the chunks in view.
         */
        void onScrollChanged(View scrollView, int left, int top, int oldLeft, int oldTop);

        /**
         * Called when a scroll has come to rest, with its direction on each axis (RIGHT/DOWN when the
         * content moved on, towards higher positions).
         */
        void onScrollEnd(Direction horizontal, Direction vertical);
    }

    public interface ScrollView2DGestureListener {
        boolean onSingleTapConfirmed(MotionEvent e);

        boolean onDoubleTap(MotionEvent e);
    }

    /**
     * Length in milliseconds of programmatic scrolls and snaps.
     */
    private static final int ANIMATION_DURATION = 300;
    /**
     * A zoom of 4 on top of the parent's scale, until setScalingLimits changes it.
     */
    private static final float DEFAULT_MAX_ZOOM = 4.0f;

    @Inject ThreadUtils _threadUtils;
    @Inject DpsGestureDetector _gestureDetector;
    @Inject ScrollerFactory _scrollerFactory;

    private final ContentView _contentView;
    private final OverScroller _scroller;
    /**
     * Notified through copies of this list, so a listener may add or remove listeners during its
     * callback.
     */
    private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
    private ScrollView2DGestureListener _gestureListener = null;

    private SnappingType _snappingType = SnappingType.NONE;
    private OverscrollType _horizontalOverscrollType = OverscrollType.BOUNCE;
    private OverscrollType _verticalOverscrollType = OverscrollType.BOUNCE;
    /**
     * Chunk sizes are in content units and counts may be fractional; all stay zero until the
     * dimensions are set, which makes the scroll range zero.
     */
    private int _chunkWidth = 0;
    private int _chunkHeight = 0;
    private float _horizontalChunks = 0;
    private float _verticalChunks = 0;

    /** Scale and visible area given by the parent, the viewport in the parent's coordinates. */
    private float _anchorScalingFactor = 1.0f;
    /**
     * Starts at 1 and only ever takes positive values, so the ratio in setScalingFactor never
     * divides by zero.
     */
    private float _parentScalingFactor = 1.0f;
    private Rect _parentViewport = null;
    /** The user's zoom on top of the parent's scale. */
    private float _zoom = 1.0f;
    /**
     * setScalingLimits clamps the default zoom into this range.
     */
    private float _minZoom = 1.0f;
    private float _maxZoom = DEFAULT_MAX_ZOOM;
    private float _defaultZoom = 1.0f;

    private boolean _scrollingEnabled = true;
    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;
    private boolean _horizontalNavigationEnabled = true;

    /**
     * Together these make isInMotion; settle does its final work only when all three are false.
     */
    private boolean _touchActive = false;
    private boolean _scaling = false;
    private boolean _animating = false;
    /** Scroll (pixels) and snapping chunk when the current gesture or animation started. */
    private int _startScrollX = 0;
    private int _startScrollY = 0;
    /**
     * Chunk under the middle of the viewport on the snapping axis; a fling moves one chunk on from
     * here.
     */
    private int _startChunk = 0;

    /**
     * Reads the motion state when it runs, not when it is posted.
     */
    private final Runnable _dispatchViewportRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchViewport(isInMotion());
        }
    };

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must come before the next line, which uses the injected scroller factory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _scroller = _scrollerFactory.createOverScroller(context);
        _contentView = new ContentView(context);
        // addViewInLayout goes straight to this ViewGroup; addView is overridden to forward to the
        // content view.
        addViewInLayout(_contentView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Scroll bars are drawn by View.draw, which a ViewGroup skips otherwise.
        setWillNotDraw(false);
    }

    // ---------------------------------------------------------------------------------------------
    // Configuration

    public void addScrollListener(ScrollListener listener) {
        // Adding the same listener twice leaves one entry, compared by equals.
        if (!_scrollListeners.contains(listener)) {
            _scrollListeners.add(listener);
        }
    }

    public void setGestureListener(ScrollView2DGestureListener listener) {
        _gestureListener = listener;
    }

    public ViewGroup getContentView() {
        return _contentView;
    }

    /**
     * Sets the scrollable content to horizontalChunks by verticalChunks chunks (fractions allowed)
     * of chunkWidth by chunkHeight content units, and the axis to snap to.
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float horizontalChunks,
            int chunkHeight, float verticalChunks) {
        _snappingType = snappingType;
        _chunkWidth = chunkWidth;
        _horizontalChunks = horizontalChunks;
        _chunkHeight = chunkHeight;
        _verticalChunks = verticalChunks;
        // The request travels up to this view, whose onMeasure resizes the content view from the
        // new dimensions.
        _contentView.requestLayout();
    }

    public void setHorizontalOverscrollType(OverscrollType type) {
        _horizontalOverscrollType = type;
    }

    public void setVerticalOverscrollType(OverscrollType type) {
        _verticalOverscrollType = type;
    }

    /**
     * When disabled, the user can not scroll past the horizontal chunk in view.
     */
    public void setHorizontalNavigationEnabled(boolean enabled) {
        _horizontalNavigationEnabled = enabled;
    }

    public void setScrollingEnabled(boolean enabled) {
        _scrollingEnabled = enabled;
    }

    public void setScalingEnabled(boolean enabled) {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled) {
        _doubletapEnabled = enabled;
    }

    /**
     * Sets the range of the user's zoom and the zoom to return to; applyDefault zooms to it now.
     */
    public void setScalingLimits(float minZoom, float maxZoom, float defaultZoom, boolean applyDefault) {
        _minZoom = minZoom;
        _maxZoom = maxZoom;
        // Example: with limits 1 to 4, a default of 6 becomes 4 and a default of 0.5 becomes 1.
        _defaultZoom = Math.max(minZoom, Math.min(maxZoom, defaultZoom));
        if (applyDefault) {
            setScaleToDefault();
        }
    }

    public void setScaleToDefault() {
        if (_zoom != _defaultZoom) {
            // The content at the top left corner stays in place.
            zoomTo(_defaultZoom, 0, 0, true);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Scale and viewport

    private float getScale() {
        // Pixels per content unit: a parent scale of 0.5 and a zoom of 2 give 1.
        return _parentScalingFactor * _zoom;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean scaleEnd) {
        // Non-positive factors are ignored and leave all state unchanged.
        if (currentScalingFactor > 0) {
            // The ratio keeps the same content at the top left corner: a scroll of 300 pixels at
            // scale 1 becomes 450 at 1.5.
            final float ratio = currentScalingFactor / _parentScalingFactor;
            _anchorScalingFactor = anchorScalingFactor;
            _parentScalingFactor = currentScalingFactor;
            _parentViewport = viewport != null ? new Rect(viewport) : null;
            _contentView.requestLayout();
            // The clamps already use the new parent scale, though the view's own size is
            // unchanged.
            scrollTo(clampX(Math.round(getScrollX() * ratio), false), clampY(Math.round(getScrollY() * ratio)));
            dispatchScalingFactor(scaleEnd);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean inputActive) {
        // Only the viewport changes here, so no relayout or scroll adjustment is needed.
        _parentViewport = viewport != null ? new Rect(viewport) : null;
        dispatchViewport(inputActive || isInMotion());
    }

    /**
     * The visible part of the content view, in its own pixel coordinates.
     */
    private Rect getVisibleRect() {
        // Starts as this view's bounds, before any scroll, in its own coordinates.
        final Rect visible = new Rect(0, 0, getWidth(), getHeight());
        if (_parentViewport != null) {
            final Rect parent = new Rect(_parentViewport);
            // The parent viewport is moved into this view's coordinates by subtracting its
            // position in the parent.
            parent.offset(-getLeft(), -getTop());
            // Rect.intersect leaves the rect unchanged when there is no overlap, so the empty rect
            // is set by hand.
            if (!visible.intersect(parent)) {
                visible.setEmpty();
            }
        }
        // Example: parent viewport 0 to 500 wide, this view at left 100 and 1000 wide, scrollX
        // 200: the parent rect becomes -100 to 400, the overlap 0 to 400, and the result 200 to
        // 600 in content view pixels.
        visible.offset(getScrollX(), getScrollY());
        return visible;
    }

    /**
     * Children get the anchor times the default zoom, the scale the content shows at default zoom,
     * along with the current scale and a freshly computed visible rect.
     */
    private void dispatchScalingFactor(boolean scaleEnd) {
        for (int i = 0; i < _contentView.getChildCount(); i++) {
            final View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setScalingFactor(_anchorScalingFactor * _defaultZoom, getScale(), getVisibleRect(), scaleEnd);
            }
        }
    }

    private void dispatchViewport(boolean inputActive) {
        for (int i = 0; i < _contentView.getChildCount(); i++) {
            final View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setViewportWhenScaled(getVisibleRect(), inputActive);
            }
        }
    }

    /**
     * Sets the user's zoom (within the limits), keeping the content under the focus point (pixels
     * from this view's top left corner) in place.
     */
    private void zoomTo(float zoom, float focusX, float focusY, boolean scaleEnd) {
        // The old scale is read before the zoom changes, for the ratio below.
        final float oldScale = getScale();
        // Example: with a maximum of 4, a requested zoom of 5 becomes 4.
        _zoom = Math.max(_minZoom, Math.min(_maxZoom, zoom));
        final float ratio = getScale() / oldScale;
        _contentView.requestLayout();
        // The content under the focus sits at scroll plus focus pixels; after scaling it is at
        // that times the ratio, so subtracting the focus keeps it there. Example: scroll 100,
        // focus 200, ratio 2 gives (300 times 2) minus 200, a scroll of 400.
        scrollTo(clampX(Math.round((getScrollX() + focusX) * ratio - focusX), false),
                clampY(Math.round((getScrollY() + focusY) * ratio - focusY)));
        dispatchScalingFactor(scaleEnd);
    }

    // ---------------------------------------------------------------------------------------------
    // Scrolling

    private boolean isInMotion() {
        // True during a touch, a pinch or an animation; children receive viewports flagged with
        // it.
        return _touchActive || _scaling || _animating;
    }

    private boolean isSnapping() {
        // Snapping applies only at exactly the default zoom; any other zoom scrolls freely.
        return _snappingType != SnappingType.NONE && _zoom == _defaultZoom;
    }

    /**
     * Clamps a horizontal scroll (pixels) to the content; for the user, also to the chunk in view
     * when horizontal navigation is disabled.
     */
    private int clampX(int x, boolean byUser) {
        int min = 0;
        // Content width in pixels less the view width, never below 0: 3 chunks of 768 at scale 1
        // in a 768-pixel view give 1536.
        int max = Math.max(0, Math.round(_chunkWidth * _horizontalChunks * getScale()) - getWidth());
        // The chunk is whichever holds the middle of the viewport at the time of this call.
        if (byUser && !_horizontalNavigationEnabled) {
            final float chunk = _chunkWidth * getScale();
            final int index = getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
            // Example: chunk 1 of 768 pixels in a 768-pixel view pins the scroll at 768; at scale
            // 2 the chunk is 1536 pixels and the scroll may run from 1536 to 2304.
            min = Math.min(max, Math.round(index * chunk));
            max = Math.max(min, Math.min(max, Math.round((index + 1) * chunk) - getWidth()));
        }
        return Math.max(min, Math.min(max, x));
    }

    private int clampY(int y) {
        // The same clamp vertically; vertical scrolling is never limited to one chunk.
        return Math.max(0, Math.min(Math.max(0, Math.round(_chunkHeight * _verticalChunks * getScale()) - getHeight()), y));
    }

    /**
     * Index of the chunk under the given region of the viewport, within the content's chunks.
     */
    public int getChunkIndex(ViewportRegion region) {
        final boolean horizontal = region == ViewportRegion.LEFT || region == ViewportRegion.RIGHT
                || region == ViewportRegion.INNER_HORIZONTAL;
        final float chunk = (horizontal ? _chunkWidth : _chunkHeight) * getScale();
        // Fractional counts round up so a partial chunk has an index: 2.5 chunks give indices 0 to
        // 2.
        final int count = (int) Math.ceil(horizontal ? _horizontalChunks : _verticalChunks);
        // Before the dimensions are set, or at a zero scale, every region reports chunk 0.
        if (chunk <= 0 || count <= 0) {
            return 0;
        }
        final int start = horizontal ? getScrollX() : getScrollY();
        final int size = horizontal ? getWidth() : getHeight();
        final float position;
        // The edges look one pixel inside the viewport, so rounding never reports a chunk that
        // shows less than a pixel.
        switch (region) {
            case LEFT:
            case TOP:
                position = start + 1;
                break;
            case RIGHT:
            case BOTTOM:
                // For a view one pixel tall or wide, or with no size, this still looks one pixel
                // past the start.
                position = start + Math.max(1, size - 1);
                break;
            default:
                // Example: scrollX 1000, width 768, chunk 768: the middle is at 1384, which is
                // chunk 1.
                position = start + size / 2f;
                break;
        }
        // The result is bounded to the valid indices, so a bounce past either end reports the
        // first or last chunk.
        return Math.max(0, Math.min(count - 1, (int) (position / chunk)));
    }

    /**
     * Scrolls so that the given content position (content units) is at the top left corner. A
     * scroll that is not forced is skipped while the user scrolls or an animation runs.
     */
    public void scrollToScaledPosition(final int x, final int y, final boolean animate, final boolean force) {
        // Off the main thread the call is reposted with the same arguments, and the motion check
        // happens on the UI thread.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scrollToScaledPosition(x, y, animate, force);
                }
            });
        } else if (force || !isInMotion()) {
            // Content units become pixels at the current scale; the navigation lock does not apply
            // to programmatic scrolls.
            final int targetX = clampX(Math.round(x * getScale()), false);
            final int targetY = clampY(Math.round(y * getScale()));
            // Any running fling or snap stops, and the start position is reset so settle reports
            // only this scroll's direction.
            _scroller.forceFinished(true);
            _animating = false;
            _startScrollX = getScrollX();
            _startScrollY = getScrollY();
            if (animate) {
                animateTo(targetX, targetY);
            } else {
                scrollTo(targetX, targetY);
                // There is no settle on this path, so listeners get onScrollChanged from scrollTo
                // but no onScrollEnd.
                dispatchViewport(isInMotion());
            }
        }
    }

    /**
     * Ends a running fling or snap at its final position.
     */
    public void finishAnimation() {
        if (_animating) {
            // After the abort the scroller's current position is its final one, which is clamped
            // in case a bounce would end past the content.
            _scroller.abortAnimation();
            scrollTo(clampX(_scroller.getCurrX(), false), clampY(_scroller.getCurrY()));
            settle();
        }
    }

    private void animateTo(int x, int y) {
        // startScroll takes the distance, not the target, and runs for 300 milliseconds.
        _scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), ANIMATION_DURATION);
        startAnimation();
    }

    private void startAnimation() {
        _animating = true;
        // settle removes this registration once the animation and any gesture are over.
        _gestureDetector.addViewInMotion(this);
        // Schedules a frame whose draw calls computeScroll, which advances the animation.
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (_animating) {
            // Steps are not clamped, so a bounce's overscroll past the content is shown.
            if (_scroller.computeScrollOffset()) {
                scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
                postInvalidateOnAnimation();
            } else {
                settle();
            }
        }
    }

    /**
     * Called when the content comes to rest: children render for the final viewport and listeners
     * learn the direction of the finished scroll.
     */
    private void settle() {
        _animating = false;
        // During a touch or pinch only the animation flag clears; the gesture's own release
        // settles later.
        if (!_touchActive && !_scaling) {
            _gestureDetector.removeViewInMotion(this);
            dispatchViewport(false);
            // Measured from where the gesture or scroll started: dx of 768 reports RIGHT, dx of
            // -768 reports LEFT.
            final int dx = getScrollX() - _startScrollX;
            final int dy = getScrollY() - _startScrollY;
            // Reset so the next settle reports only movement after this one.
            _startScrollX = getScrollX();
            _startScrollY = getScrollY();
            // A gesture that ends where it began notifies no listener.
            if (dx != 0 || dy != 0) {
                final Direction horizontal = dx > 0 ? Direction.RIGHT : (dx < 0 ? Direction.LEFT : Direction.NONE);
                final Direction vertical = dy > 0 ? Direction.DOWN : (dy < 0 ? Direction.UP : Direction.NONE);
                for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
                    listener.onScrollEnd(horizontal, vertical);
                }
            }
        }
    }

    /**
     * Ends a gesture that did not fling: snaps to the nearest chunk, or comes to rest.
     */
    private void release() {
        // The chunk holding the viewport's middle is the one more than half in view, so the scroll
        // snaps to it.
        if (isSnapping()) {
            snapTo(getChunkIndex(_snappingType == SnappingType.HORIZONTAL_ONLY
                    ? ViewportRegion.INNER_HORIZONTAL : ViewportRegion.INNER_VERTICAL));
        } else {
            settle();
        }
    }

    private void snapTo(int chunkIndex) {
        final boolean horizontal = _snappingType == SnappingType.HORIZONTAL_ONLY;
        final int count = (int) Math.ceil(horizontal ? _horizontalChunks : _verticalChunks);
        // A fling past the first or last chunk snaps to that chunk instead.
        final int index = Math.max(0, Math.min(count - 1, chunkIndex));
        final int target = Math.round(index * (horizontal ? _chunkWidth : _chunkHeight) * getScale());
        // The user clamp applies, so with horizontal navigation disabled a snap stays inside the
        // current chunk.
        final int x = horizontal ? clampX(target, true) : getScrollX();
        final int y = horizontal ? getScrollY() : clampY(target);
        // When already in place, settling at once still sends onScrollEnd.
        if (x != getScrollX() || y != getScrollY()) {
            animateTo(x, y);
        } else {
            settle();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        final float scale = getScale();
        for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
            // Pixels become content units: a scroll of 1536 at scale 2 is reported as 768.
            listener.onScrollChanged(this, Math.round(l / scale), Math.round(t / scale), Math.round(oldl / scale),
                    Math.round(oldt / scale));
        }
        // Children get a viewport on every scroll step, flagged as in motion while touch, pinch or
        // animation lasts.
        dispatchViewport(isInMotion());
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Never less than the view, so the scroll bar fills the track when the content is smaller.
        return Math.max(getWidth(), Math.round(_chunkWidth * _horizontalChunks * getScale()));
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.max(getHeight(), Math.round(_chunkHeight * _verticalChunks * getScale()));
    }

    // ---------------------------------------------------------------------------------------------
    // Gestures

    @Override
    public OnGestureListener getOnGestureListener() {
        return this;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return this;
    }

    @Override
    public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener() {
        return this;
    }

    private void startGesture() {
        // A touch or pinch stops any fling or snap where it is.
        _scroller.forceFinished(true);
        _animating = false;
        _startScrollX = getScrollX();
        _startScrollY = getScrollY();
        // With no snapping the vertical middle is recorded, though only a snapping fling reads it.
        _startChunk = getChunkIndex(_snappingType == SnappingType.HORIZONTAL_ONLY
                ? ViewportRegion.INNER_HORIZONTAL : ViewportRegion.INNER_VERTICAL);
        _gestureDetector.addViewInMotion(this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        _touchActive = true;
        startGesture();
        // Claimed even with scrolling disabled, so taps still reach the gesture listener.
        return true;
    }

    @Override
    public ScrollDescriptor canScroll(Vector2D delta) {
        // Null means nothing would move: scrolling is disabled or the clamp leaves no movement on
        // either axis.
        ScrollDescriptor descriptor = null;
        if (_scrollingEnabled) {
            descriptor = new ScrollDescriptor();
            // The offered delta is clamped like a user scroll, so with horizontal navigation
            // disabled the current chunk's edges stop it.
            descriptor.delta.set(clampX(getScrollX() + delta.x, true) - getScrollX(),
                    clampY(getScrollY() + delta.y) - getScrollY());
            descriptor.consumed.set(descriptor.delta.x, descriptor.delta.y);
            if (descriptor.consumed.equals(0, 0)) {
                descriptor = null;
            }
        }
        return descriptor;
    }

    @Override
    public Vector2D allowScroll(Vector2D delta) {
        // Deltas pass through unchanged; limits are applied in canScroll and doScroll.
        return delta;
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D defaultDelta, ScrollDescriptor scrollDescriptor) {
        final Vector2D scrolled = new Vector2D(0, 0);
        if (_scrollingEnabled) {
            // Returns the movement actually applied, which is less than asked for at the content's
            // edges.
            scrolled.set(clampX(getScrollX() + delta.x, true) - getScrollX(), clampY(getScrollY() + delta.y) - getScrollY());
            scrollBy(scrolled.x, scrolled.y);
        }
        return scrolled;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!_scrollingEnabled) {
            return false;
        }
        if (isSnapping()) {
            // A fling along the snapping axis moves one chunk on from where the gesture started.
            final boolean horizontal = _snappingType == SnappingType.HORIZONTAL_ONLY;
            // A negative velocity means the finger moved left or up, which brings the next chunk
            // in.
            final float velocity = horizontal ? velocityX : velocityY;
            final float crossVelocity = horizontal ? velocityY : velocityX;
            int chunk = _startChunk;
            // When the cross-axis velocity is larger, the fling snaps back to the starting chunk.
            if (Math.abs(velocity) > Math.abs(crossVelocity)) {
                chunk += velocity < 0 ? 1 : -1;
            }
            snapTo(chunk);
        } else {
            // Bounce lets a fling overrun by an eighth of the view: 100 pixels for an 800-pixel
            // width.
            final int overX = _horizontalOverscrollType == OverscrollType.BOUNCE ? getWidth() / 8 : 0;
            final int overY = _verticalOverscrollType == OverscrollType.BOUNCE ? getHeight() / 8 : 0;
            // Velocities are negated because a finger moving right scrolls toward lower offsets;
            // the user clamps bound the fling, so the navigation lock holds here too.
            _scroller.fling(getScrollX(), getScrollY(), -Math.round(velocityX), -Math.round(velocityY),
                    clampX(0, true), clampX(Integer.MAX_VALUE, true), 0, clampY(Integer.MAX_VALUE), overX, overY);
            startAnimation();
        }
        return true;
    }

    @Override
    public boolean onUp(MotionEvent e) {
        _touchActive = false;
        // A fling, which comes before the up, has already started its animation.
        if (!_animating) {
            release();
        }
        return false;
    }

    @Override
    public void onCancel() {
        _touchActive = false;
        // A cancelled touch ends like a lifted finger.
        if (!_animating) {
            release();
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Without a gesture listener, single taps are not consumed.
        return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
    }

    /**
     * Unless the gesture listener takes it, a double tap zooms in to twice the default zoom around
     * the tap, or back out to the default zoom.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (_gestureListener != null && _gestureListener.onDoubleTap(e)) {
            return true;
        }
        if (!_doubletapEnabled || !_scalingEnabled) {
            return false;
        }
        final int[] location = new int[2];
        getLocationOnScreen(location);
        // Above the default zoom this zooms back to the default, otherwise to twice the default
        // within the limits; screen coordinates minus this view's screen position give the focus
        // inside the view.
        zoomTo(_zoom > _defaultZoom ? _defaultZoom : _defaultZoom * 2, e.getRawX() - location[0], e.getRawY() - location[1], true);
        // If the finger is still down, onUp releases later.
        if (!_touchActive) {
            release();
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning false declines the pinch when scaling is disabled.
        if (_scalingEnabled) {
            _scaling = true;
            startGesture();
        }
        return _scalingEnabled;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        final int[] location = new int[2];
        getLocationOnScreen(location);
        // The detector's factor is relative to the previous event, so multiplying the current zoom
        // accumulates the pinch; children are told the scale is still changing.
        zoomTo(_zoom * detector.getScaleFactor(), detector.getFocusX() - location[0], detector.getFocusY() - location[1], false);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        _scaling = false;
        // A last dispatch tells children the final scale has been reached.
        dispatchScalingFactor(true);
        // If a finger is still down, onUp releases when it lifts.
        if (!_touchActive) {
            release();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Children and layout

    @Override
    public void addView(View child, int index, LayoutParams params) {
        // Children always live in the content view, which places them by scale.
        _contentView.addView(child, index, params);
    }

    @Override
    public void removeView(View view) {
        _contentView.removeView(view);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Margin params are read from XML so ContentView.onLayout can place children by their
        // margins.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This view takes whatever size it is offered; the content view is at least that big, or
        // the scaled content size if larger.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        _contentView.measure(
                MeasureSpec.makeMeasureSpec(Math.max(width, Math.round(_chunkWidth * _horizontalChunks * getScale())), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(height, Math.round(_chunkHeight * _verticalChunks * getScale())), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The content view always sits at the origin; scrolling this view moves it.
        _contentView.layout(0, 0, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
        // Scrolls made before the size was known are brought back into range.
        if (!_animating) {
            scrollTo(clampX(getScrollX(), false), clampY(getScrollY()));
        }
    }

    /**
     * Lays its children out at their layout params' margins and sizes times the current scale.
     */
    private class ContentView extends ViewGroup {

        ContentView(Context context) {
            super(context);
        }

        @Override
        public void addView(View child, int index, LayoutParams params) {
            // A child added after scaling began gets the current scale.
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setScalingFactor(_anchorScalingFactor * _defaultZoom, getScale(), getVisibleRect(), true);
            }
            // The scale is sent before the child joins the content view.
            super.addView(child, index, params);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            // Explicit sizes are content units times the scale: a width of 768 at scale 0.5 is
            // measured 384 pixels wide.
            final float scale = getScale();
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                final LayoutParams params = child.getLayoutParams();
                // MATCH_PARENT and WRAP_CONTENT children take the whole content view.
                child.measure(
                        MeasureSpec.makeMeasureSpec(params.width >= 0 ? Math.round(params.width * scale) : width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(params.height >= 0 ? Math.round(params.height * scale) : height, MeasureSpec.EXACTLY));
            }
            // The content view keeps the exact size this view measured for it.
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final float scale = getScale();
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    final LayoutParams params = child.getLayoutParams();
                    // Children without margin params are placed at the top left corner.
                    int left = 0;
                    int top = 0;
                    if (params instanceof MarginLayoutParams) {
                        left = ((MarginLayoutParams) params).leftMargin;
                        top = ((MarginLayoutParams) params).topMargin;
                    }
                    // Far edges are rounded from the scaled far edge, so neighbouring children
                    // meet without gaps.
                    final int x = Math.round(left * scale);
                    // Example at scale 0.5: a child at margin 100 and 101 wide spans 50 to 101,
                    // and a neighbour at margin 201 starts at 101.
                    final int y = Math.round(top * scale);
                    child.layout(x, y,
                            params.width >= 0 ? Math.round((left + params.width) * scale) : x + child.getMeasuredWidth(),
                            params.height >= 0 ? Math.round((top + params.height) * scale) : y + child.getMeasuredHeight());
                }
            }
            // Children's places changed, so their viewports are sent again once layout is done.
            _threadUtils.postOnUiThread(_dispatchViewportRunnable, 0, true);
        }
    }
}
