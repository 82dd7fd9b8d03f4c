/*
 * Shows a rendered bitmap of an asset and loads or releases it as the lifecycle delegate reports
 * NEAR, IN_VIEW, FAR, OUTSIDE and EXIT_FAR transitions. Loads go through loadContent, which either
 * calls the renderer synchronously or starts one asynchronous render held in _future. Results
 * reach postBitmap, which moves to the main thread, stores the bitmap as posted and invalidates,
 * and onDraw then swaps it into the canvas bitmap and draws it. Scale and viewport changes
 * re-render through postLoadContent, which schedules the shared _loadAndUnloadRunnable that loads
 * or resets depending on _shouldRenderAsset. The view stays hidden by a visibility blocker until
 * the ready state is FULL.
 */
package au.com.nordario.digital.virgindestinations.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.articlemodel.Asset;
import au.com.nordario.digital.virgindestinations.articlemodel.PdfAsset;
import au.com.nordario.digital.virgindestinations.collectionview.controller.WindowLocation;
import au.com.nordario.digital.virgindestinations.content.delegates.ContentLifecycleDelegate;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.image.RefCountedBitmap;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.BitmapUtils;
import au.com.nordario.digital.virgindestinations.utils.UiUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.CalledFromWrongThreadException;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/***
 * <p>
 * View used to display the Asset (bitmap) at various sizes.
 * View which will be zoomable.
 * </p>
 */
public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {

    /***
     * Some content requires the posted Runnables to run on the UI thread whereas others do not
     */
    public enum ThreadPreference{
        /**
         * MAIN makes loadContent call the renderer's synchronous render on the calling thread,
         * while BACKGROUND starts renderAsync and delivers the result through a callback.
         */
        MAIN,
        BACKGROUND
    };

    /**
     * These three fields are filled by the application graph at the start of the constructor,
     * before the memory estimate uses _bitmapUtils.
     */
    @Inject ThreadUtils _threadUtils;
    @Inject MemoryManager _memoryManager;
    @Inject BitmapUtils _bitmapUtils;

    protected final Asset _asset;
    protected final AbstractRenderer _renderer;
    protected final LoadPriority.ContentType _contentType;
    /**
     * Estimated bytes for a bitmap at the asset's full size, computed once; getMemoryEstimate
     * reports it or zero depending on lifecycle state and content type.
     */
    private final int _memoryEstimate;
    protected final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Latest viewport handed to this view; postBitmap compares it with the viewport of each
     * rendered bitmap to decide whether a follow-up render is needed.
     */
    protected final Rect _currentViewport = new Rect();

    /**
     * At most one asynchronous render is tracked here; null or done means loadContent may start
     * another, and synchronous loads and cancelAndReset cancel it.
     */
    private ListenableFuture<RefCountedBitmap> _future = null;

    /**
     * Newest result not yet drawn; onDraw moves it into _canvasBitmap. Both references are
     * ref-counted and released whenever they are replaced or reset.
     */
    protected RefCountedBitmap _postedBitmap = null;
    protected RefCountedBitmap _canvasBitmap = null;
    protected float _scalingFactor = 1.0f;
    protected float _scalingFactorAdjuster = 1.0f; // extra scale applied to incoming scaling factors
    /**
     * Scale at which the content fits; on a scalable renderer, when the current scale equals it,
     * loadContent renders nothing and scale end hides the view.
     */
    protected float _anchorScalingFactor = 1.0f;
    private boolean _scaleActive = false;
    /**
     * Set by postBitmap when a result is accepted; while true, loadContent returns without
     * rendering. postLoadContent and cancelAndReset clear it.
     */
    protected boolean _isBitmapRendered = false;
    protected final Rect _canvasBitmapRect = new Rect();

    /**
     * Read by the shared runnable to choose between loading and cancelAndReset; loading lifecycle
     * states set it true and unloading states set it false.
     */
    private boolean _shouldRenderAsset = false;
    /**
     * True when no scheduled runnable is pending; the delayed path of postLoadContent only posts
     * while it is true, so repeated scheduled updates collapse into one pending post.
     */
    private boolean _loadRunnableCompleted = true;

    public AssetView(final Activity activity, final Asset asset, final AbstractRenderer renderer, final LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        super(activity);

        // Injection must happen first because the memory estimate below calls _bitmapUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (renderer == null){ throw new IllegalArgumentException("Renderer is null"); }
        if (asset == null) { throw new IllegalArgumentException("Asset is null"); }
        if (asset.size == null){ throw new IllegalArgumentException("Asset size is null"); }

        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;

        // A scalar of 1.0 makes the estimate use the asset's full width and height, rounded to
        // whole pixels.
        float mem_scalar = 1.0f;
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // Only a PDF asset shown as a foreground tile is estimated with RGB_565; every other asset
        // and content type keeps ARGB_8888. The config here only feeds the estimate.
        if (_asset instanceof PdfAsset) {
            if (contentType == LoadPriority.ContentType.TILE_FOREGROUND) {
                // Use reduced colour depth for fullsize images
                config = Bitmap.Config.RGB_565;
            }
        }

        _memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width * mem_scalar), Math
            .round(_asset.size.height * mem_scalar), config);

        // Lifecycle callbacks follow two patterns: loading states drop any pending runnable, set
        // the render flag and start a background load; unloading states drop the runnable, clear
        // the flag and unload through unloadInternal.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onNear(final int priority, final WindowLocation windowLocationNear) {
                super.onNear(priority, windowLocationNear);
                // The renderer's load priority is updated with the new state and priority before
                // the load that follows.
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.NEAR, priority));

                // a NEAR notification should cancel any pending operation and dispatch a background load
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);

                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onInView() {
                super.onInView();
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.IN_VIEW, 0));

                // an IN_VIEW notification should cancel any pending operation and dispatch a background load
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);

                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onFar(final int priority, final WindowLocation windowLocationFar) {
                super.onFar(priority, windowLocationFar);
                // Only background tile and overlay content stays loaded when FAR, matching
                // getMemoryEstimate, which counts memory in FAR only for those two types.
                switch (contentType)
                {
                    case TILE_BACKGROUND:
                    case OVERLAY_BACKGROUND:
                    {
                        _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.FAR, priority));

                        // a FAR notification should cancel any pending operation and dispatch a background load
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);

                        _shouldRenderAsset = true;
                        loadContent(ThreadPreference.BACKGROUND);
                        break;
                    }
                    default:
                    {
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _shouldRenderAsset = false;
                        unloadInternal();
                        break;

                    }
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _shouldRenderAsset = false;
                unloadInternal();
            }

            @Override
            public void onExitFar() {
                // an EXIT_FAR notification should cancel any pending operation and unload
                super.onExitFar();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _shouldRenderAsset = false;
                unloadInternal();
            }
        };

        // Hide view until the ready state becomes FULL.
        // See setReadyState() to hide/show this view when IContentLifecycle.ReadyState state changes.
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public void onImmediateScreenEnter() {

        // Only background content renders synchronously here, via loadContent(MAIN), which also
        // cancels any pending asynchronous render; other types rely on lifecycle-driven background
        // loads.
        switch(_contentType){
            case OVERLAY_BACKGROUND:
            case TILE_BACKGROUND:
                loadContent(ThreadPreference.MAIN);
                break;
            default:
                break;
        }
    }

    @Override
    public void onImmediateScreenExit() {
        //no-op
    }


    /***
     * Posts load content runnable.
     * @param shouldPostSynchronously - if should cause to perform without delay
     */
    private void postLoadContent(final boolean shouldPostSynchronously) {
        // The fields touched here are not synchronized, so calls off the main thread throw instead
        // of racing.
        if (!_threadUtils.isMainThread()){ throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected"); }

        // The immediate path always cancels the in-flight render and posts with no delay; the
        // delayed path posts with a delay of 500 only when no runnable is pending. Both clear
        // _isBitmapRendered so the runnable's loadContent will not skip.
        if (shouldPostSynchronously) {
            _isBitmapRendered = false;
            _loadRunnableCompleted = false;

            if (_future != null) {
                _future.cancel(true);
            }

            // an synchronous notification should cancel any pending operation and dispatch immediately
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);
        } else if (_loadRunnableCompleted) {
            _loadRunnableCompleted = false;
            _isBitmapRendered = false;
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500, true);
        }

    }

    /***
     * <p>
     *     Posted runnable that either starts a background load or cancels and resets, depending on _shouldRenderAsset
     * </p>
     */
    private final Runnable _loadAndUnloadRunnable = new Runnable(){

        @Override
        public void run() {
            try {
                // The finally block keeps _loadRunnableCompleted from staying false after an
                // exception, which would block every later delayed post.
                if (_shouldRenderAsset) {
                    loadContent(ThreadPreference.BACKGROUND);
                } else {
                    cancelAndReset();
                }
            }finally{
                _loadRunnableCompleted = true;
            }

        }
    };

    /***
     * Renders the asset either on the main thread or asynchronously
     * @param thread where the render should be performed
     */
    private void loadContent(final ThreadPreference thread){
        // Rendering is skipped once a bitmap is in place, or when a scalable renderer sits at the
        // fit scale. Example: scalable renderer, anchor 1.0 and current 1.0 render nothing;
        // current 2.0 renders.
        if (!_isBitmapRendered && (!_renderer.isViewportScalable() || _scalingFactor != _anchorScalingFactor)) {
            if (thread == ThreadPreference.MAIN) {
                DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()", SystemClock.uptimeMillis(), hashCode());
                // Cancels the in-flight asynchronous render before rendering synchronously.
                if (_future != null) {
                    _future.cancel(true);
                }

                try {
                    DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Rendering on ui thread: %s : %d : %s  : %s",
                             this.getClass().getSimpleName(), hashCode(), _contentType, _asset.uri);
                    // Each failure of the synchronous render resets state and releases held
                    // bitmaps; no partial result is posted.
                    postBitmap(_renderer.render());

                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Interrupted while synchronously displaying poster!");
                    cancelAndReset();

                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Exception thrown while synchronously displaying poster!");
                    cancelAndReset();

                } catch (OutOfMemoryError e){
                    DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);

                    // Bitmaps are released by the reset before the memory manager is told about
                    // the failure with the asset and current state.
                    cancelAndReset();
                    _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                }
            } else { // thread == ThreadPreference.BACKGROUND
                DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s", SystemClock.uptimeMillis(), hashCode(), _asset.uri);
                // A request while a render is still running is dropped rather than queued, and no
                // asynchronous render starts once the state is OUTSIDE.
                if ((_future == null || _future.isDone()) && _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE)
                {
                    _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
                        @Override
                        public void onSuccess(RefCountedBitmap data) {
                            postBitmap(data);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            // Cancellation is expected because resets and synchronous loads cancel
                            // the future, so it is not logged; out-of-memory goes to the memory
                            // manager and other errors are logged.
                            if (throwable instanceof OutOfMemoryError) {
                                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                                _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                            } else if (!(throwable instanceof CancellationException)) {
                                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, throwable, "Failed to render Asset, lifecycle state: %s, Asset: %s", _lifecycleDelegate.getLifecycleState(), _asset.uri);
                            }
                        }
                    });

                }
            }
        }
    }


    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        // Example: NEAR with TILE_VIEWPORT gives 0 while NEAR with TILE_FOREGROUND gives the full
        // estimate; FAR counts only background types, and OUTSIDE and EXIT_FAR always give 0.
        int estimate = 0;
        switch (lifecycleState) {
            case IN_VIEW:
                estimate = _memoryEstimate;
                break;
            case NEAR:
                switch (_contentType) {
                    case TILE_VIEWPORT: // note intentional drop through
                    case OVERLAY_VIEWPORT:
                        break;
                    default:
                        estimate=_memoryEstimate;
                }
                break;
            case FAR:
                switch (_contentType) {
                    case TILE_BACKGROUND: // note intentional drop through
                    case OVERLAY_BACKGROUND:
                        estimate=_memoryEstimate;
                        break;
                }
                break;
            case OUTSIDE:
            case EXIT_FAR:
                break;
            default:
                throw new IllegalArgumentException("Unhandled state: "+lifecycleState);
        }
        return estimate;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewportWhenScaled, boolean scaleEnd) {
        // The adjuster multiplies both incoming factors, so all later comparisons with
        // _scalingFactor use adjusted values.
        currentScalingFactor *= _scalingFactorAdjuster;
        _anchorScalingFactor = anchorScalingFactor * _scalingFactorAdjuster;
        // While a scale gesture is active, setViewportWhenScaled resets instead of loading.
        _scaleActive = !scaleEnd;

        if (_renderer.isViewportScalable()) {
            // The check uses the adjusted value, so a non-positive adjuster also triggers it.
            if (currentScalingFactor <= 0) {
                throw new IllegalArgumentException("Scaling factor must be greater than 0");
            }

            // The renderer only hears about scale changes, not repeats of the same factor.
            if (currentScalingFactor != _scalingFactor) {
                _scalingFactor = currentScalingFactor;
                _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
            }

            // only update viewport/content when viewport changes
            if(!_currentViewport.equals(viewportWhenScaled))
            {
                // A null viewport is stored as an empty rect; because Rect.equals(null) is false,
                // a null argument reaches the renderer on every call.
                if (viewportWhenScaled != null) {
                    _currentViewport.set(viewportWhenScaled);
                } else {
                    _currentViewport.setEmpty();
                }
                _renderer.setViewport(viewportWhenScaled);
            }

            // At scale end the current bitmaps are dropped; back at fit scale the view is hidden,
            // otherwise it reloads immediately if it is IN_VIEW and the viewport overlaps it.
            if (scaleEnd) {
                cancelAndReset();
                if (_scalingFactor == _anchorScalingFactor) { //we've scaled back to fit - hide this view
                    _lifecycleDelegate.addVisibilityBlocker(this);
                } else {
                    if (isRelativeRectInViewBounds(viewportWhenScaled) && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                        postLoadContent(true);
                    }
                }
            }
        } else {
            // A non-scalable renderer always receives the anchor as both factors, and onDraw
            // stretches its output to the view size.
            _scalingFactor = currentScalingFactor;
            _renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
        }
    }

    protected boolean isRelativeRectInViewBounds(final Rect rect) {
        // True when the rect is non-null, non-empty and overlaps 0..width by 0..height. Example
        // with width 100: (-50,0,10,20) passes since 10 > 0 and -50 < 100; (100,0,150,20) fails
        // since left 100 is not below 100.
        if ((rect != null) && !rect.isEmpty() && rect.right > 0 && rect.bottom > 0 &&
            rect.left < getWidth() && rect.top < getHeight()) {
            return true;
        }
        return false;
    }

    @Override
    public void setViewportWhenScaled(Rect viewportWhenScaled, boolean inputActive) {

        // When input is no longer active the block runs even for an unchanged viewport, forcing a
        // final load or reset.
        if (_renderer.isViewportScalable() && (!_currentViewport.equals(viewportWhenScaled) || !inputActive)) {
            if (viewportWhenScaled != null) {
                _currentViewport.set(viewportWhenScaled);
            } else {
                _currentViewport.setEmpty();
            }

            // While a render is pending the new viewport is only stored; postBitmap later compares
            // it with the rendered bitmap and re-renders if they differ.
            if (_future == null || _future.isDone()) {
                _renderer.setViewport(viewportWhenScaled);
                // don't load bitmap if it is not visible
                if (!_scaleActive && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW &&
                    isRelativeRectInViewBounds(viewportWhenScaled)) {
                    // Finished input loads immediately; during input, loads go through the
                    // delayed, coalesced post.
                    postLoadContent(!inputActive);
                } else {
                    cancelAndReset();
                }
            }
        }
    }

    private void postBitmap(final RefCountedBitmap bitmap) {
        // Render callbacks may arrive on another thread, so the call is re-posted to the main
        // thread, where all fields are touched.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    postBitmap(bitmap);
                }
            }, 0, false);

        } else {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap", SystemClock.uptimeMillis(), hashCode());
            _isBitmapRendered = true;
            // Clearing the future lets the next asynchronous render start.
            _future = null;

            // When the same bitmap arrives again it is only marked ready; releasing it here would
            // drop the reference still held as posted.
            if (_postedBitmap == bitmap) {
                setReadyState(IContentLifecycle.ReadyState.FULL);
                return;
            }

            if (bitmap != null) {
                // A previous result that onDraw never picked up is released before being replaced.
                if (_postedBitmap != null) {
                    _postedBitmap.release();
                    _postedBitmap=null;
                }
                _postedBitmap = bitmap;
                setReadyState(IContentLifecycle.ReadyState.FULL);
                UiUtils.postInvalidateWithCompatibility(this);

                // Check for viewport discrepancy between the current viewport and the rendered bitmap

                boolean isRendererViewportEmpty = _renderer.getViewport() == null || _renderer.getViewport().isEmpty();
                boolean isCurViewportEmpty = _currentViewport == null || _currentViewport.isEmpty();

                // Example: a current viewport left of 100 against a bitmap left of 102 differs by
                // 2 and is kept; 103 differs by 3 and schedules a delayed re-render.
                if (_renderer.isViewportScalable() && !isRendererViewportEmpty && !isCurViewportEmpty && !equalRectWithinThreshold(_currentViewport, bitmap.getViewport())) {
                    // viewport diffs of 3 pixels or more trigger a re-render
                    _renderer.setViewport(_currentViewport);
                    postLoadContent(false); // Scheduled Update
                }
            }

        }
    }

    private void cancelAndReset() {
        _isBitmapRendered = false;
        // NONE re-adds the visibility blocker, so the view is hidden until a new bitmap is posted.
        setReadyState(IContentLifecycle.ReadyState.NONE);

        if(_future != null) {
            _future.cancel(true);
            _future = null;
        }
        // The renderer's own work is cancelled too, not just the tracked future.
        _renderer.cancel();

        if(_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }

        // Releasing the drawn bitmap also clears the background and toggles visibility when the
        // view is visible.
        if(_canvasBitmap != null)
        {
            _canvasBitmap.release();
            _canvasBitmap = null;
            setBackgroundColor(Color.TRANSPARENT);
            if(getVisibility() == VISIBLE)
            {
                setVisibility(INVISIBLE);
                setVisibility(VISIBLE);
            }
        }
    }

    private void unloadInternal(){
        // Besides resetting, the renderer is told to unload; lifecycle states that drop content
        // use this.
        cancelAndReset();
        _renderer.unload();
    }

    private void setReadyState(final IContentLifecycle.ReadyState readyState) {
        // Ready state and visibility blocker move together: FULL removes the blocker and every
        // other state adds it.
        _lifecycleDelegate.setReadyState(readyState);
        if (readyState == IContentLifecycle.ReadyState.FULL) {
            _lifecycleDelegate.removeVisibilityBlocker(this);
        } else {
            _lifecycleDelegate.addVisibilityBlocker(this);
        }
    }

    @Override
    public String toString(){
        return getClass().getSimpleName() + " - " + _asset.uri;
    }

    /***
     * Function used to threshold viewport diffs to less than 3 pixels
     */
    private boolean equalRectWithinThreshold(final Rect rect, final Rect other) {
        // Left, top, width and height are compared, each needing a difference below 3. Example:
        // width 200 against 202 passes, 200 against 203 fails.
        return (Math.abs(rect.left - other.left) < 3) && (Math.abs(rect.top - other.top) < 3)
            && (Math.abs(rect.width() - other.width()) < 3) && (Math.abs(rect.height() - other.height()) < 3);
    }

    @Override
    public boolean setLayerType(int layerType) {
        //No-op
        return false;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onDraw(Canvas canvas) {

        // release the previous canvas bitmap and swap in the posted one
        if (_postedBitmap != null) {
            // The previous canvas bitmap is released only when a new one replaces it, so with
            // nothing posted the same bitmap is redrawn.
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }
            // swap over new canvas bmp
            _canvasBitmap = _postedBitmap;
            // empty posted reference
            _postedBitmap = null;
        }

        // if canvas does not contain bmp or canvas bmp contains null bitmap
        if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null){
            // Clear the canvas
            canvas.drawColor(Color.TRANSPARENT);
            DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
        } else {
            // On a scalable renderer the bitmap is drawn into its own viewport rect only when its
            // scaling factor equals the current one; a mismatch draws no bitmap.
            if (_renderer.isViewportScalable() && _canvasBitmap.getViewport() != null) {

                final Rect canvasBitmapViewport = _canvasBitmap.getViewport();

                if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, canvasBitmapViewport, null);
                    DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s",
                            canvasBitmapViewport, _asset.uri);

                } else {
                    canvas.drawColor(Color.TRANSPARENT);
                    DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s", _asset.uri);
                }

            } else {

                // Without a scalable viewport the whole bitmap is stretched to the view's current
                // width and height.
                int width = getWidth();
                int height = getHeight();
                _canvasBitmapRect.set(0, 0, width, height);
                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s", _canvasBitmapRect, _asset.uri);

            }
        }

    }
}
