/*
 * Shows an audio overlay as a tappable view whose picture follows playback progress, toggling play
 * and pause on an AudioPlayable that is reused from the media manager when one already matches
 * this article and overlay id. Each progress callback picks a frame, from the play assets when
 * stopped or at zero progress and from the pause assets otherwise, and queues it as _nextAsset for
 * decoding on the background executor. onDraw then swaps the decoded options in and draws the
 * bitmap fit-centred. The lifecycle delegate turns progress updates on when in view or near and
 * off when far or outside; turning them off recycles every held bitmap. All image hand-off state
 * is guarded by _swapLock, which the UI thread, the progress callback and the decode share.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import au.com.nordario.digital.virgindestinations.articlemodel.Asset;
import au.com.nordario.digital.virgindestinations.articlemodel.AudioOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.OnEventOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.articlemodel.OverlayAction;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.controller.WindowLocation;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnDoubleTapListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;
import au.com.nordario.digital.virgindestinations.content.IPlayableContent;
import au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.content.delegates.IPlayable;
import au.com.nordario.digital.virgindestinations.content.overlays.binding.IOverlayActionTarget;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.BitmapUtils;
import au.com.nordario.digital.virgindestinations.utils.MediaUtils;
import au.com.nordario.digital.virgindestinations.utils.UiUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * Serves as its own overlay view, gesture-listener provider and action target; one listener object
 * is returned for both the gesture and the double-tap getters.
 */
public class AudioOverlayView extends View implements HasOnDoubleTapListener, HasOnGestureListener,
                                                      IOverlayView, IOverlayActionTarget
{
    private final CollectionContext                                   _context;
    private final Article                                             _article;
    private final AudioOverlay                                        _overlay;
    private final ThreadUtils                                         _threadUtils;
    private final au.com.nordario.digital.virgindestinations.image.BitmapFactory _bitmapFactory;
    private final BackgroundExecutor                                  _executor;
    /**
     * Frames shown while audio is not playing or sits at zero progress; a null or empty list makes
     * such updates change nothing.
     */
    private final List<Asset>                                         _playAssets;
    /**
     * Frames shown while audio plays with progress above zero; also the basis of the memory
     * estimate and of the count passed to a newly created AudioPlayable.
     */
    private final List<Asset>                                         _pauseAssets;
    private final OverlayLifecycleDelegate                            _lifecycle;
    private final OnGestureListener.SimpleOnGestureListener           _gestureListener;
    /**
     * Decode result whose bitmap is on screen; replaced from _nextOptions in onDraw and recycled
     * when progress updates are disabled.
     */
    private       BitmapFactory.Options                               _currentOptions                 = null;
    /**
     * Asset of the bitmap on screen, compared by identity so an update that maps to the same frame
     * starts no new decode.
     */
    private       Asset                                               _currentAsset                   = null;
    /**
     * Finished decode waiting for onDraw; while it is set, new progress updates are parked in
     * _pendingProgressUpdate.
     */
    private       BitmapFactory.Options                               _nextOptions                    = null;
    /**
     * Frame chosen by the latest progress update and queued for decoding; the decode runnable
     * returns early if it has been cleared.
     */
    private       Asset                                               _nextAsset                      = null;
    /**
     * Options retired from _currentOptions in onDraw, handed to the next decode and then cleared.
     */
    private       BitmapFactory.Options                               _swapOptions                    = null;
    private final int                                                 _memoryEstimate;
    /**
     * Guards the current, next and swap asset and options fields and the pending update.
     */
    private final Object                                              _swapLock                       = new Object();
    private final Rect                                                _canvasRect                     = new Rect();
    private final AudioPlayable.ProgressListener                      _progressListener;
    /**
     * Latest progress update that arrived while a decode was queued or undrawn; onDraw replays it
     * after the swap.
     */
    private       PendingProgressUpdate                               _pendingProgressUpdate          = null;
    private       AudioPlayable                                       _audioPlayable                  = null;
    /**
     * True while in view or near; gates drawing, publishing decoded bitmaps and the progress
     * subscription.
     */
    private       boolean                                             _progressUpdatesEnabled         = false;
    /**
     * Decodes _nextAsset off the UI thread. The lock is held only to read the inputs and to
     * publish the result, not during the decode itself, so onDraw is not blocked by it.
     */
    private final Runnable                                            _decodeRunnable                 =
        new Runnable()
        {
            // Synchronized on the runnable itself, so executions queued back to back run one at a
            // time.
            @Override
            public synchronized void run()
            {
                final Asset nextAssetCopy;
                final BitmapFactory.Options swapOptions;
                synchronized(_swapLock)
                {
                    nextAssetCopy = _nextAsset;
                    // Null when updates were disabled after this run was queued.
                    if(nextAssetCopy == null) return;

                    swapOptions = _swapOptions;
                    // Cleared so a later run cannot be given the same options again.
                    _swapOptions = null;
                }

                BitmapFactory.Options options =
                    _bitmapFactory.decodeAssetWithoutBitmapPool(
                        _overlay,
                        _lifecycle.getLifecycleState(),
                        nextAssetCopy,
                        swapOptions
                    );

                synchronized(_swapLock)
                {
                    // If updates were turned off during the decode, the new bitmap is recycled
                    // instead of published, since enableProgressUpdates has already released the
                    // others.
                    if(_progressUpdatesEnabled)
                    {
                        _nextOptions = options;
                        // Requests a redraw from this background thread; the swap itself happens
                        // in onDraw.
                        UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                    }
                    else if(options.inBitmap != null)
                    {
                        options.inBitmap.recycle();
                    }
                }
            }
        };

    /**
     * Chooses or creates the AudioPlayable and builds the lifecycle and gesture listeners;
     * _progressListener is already assigned by the instance initializer, which runs right after
     * super().
     */
    public AudioOverlayView(
        CollectionContext context,
        Article article,
        AudioOverlay overlay,
        BackgroundExecutor executor,
        ThreadUtils threadUtils,
        MediaUtils mediaUtils,
        MediaPlaybackManager mediaManager,
        au.com.nordario.digital.virgindestinations.image.BitmapFactory bitmapFactory,
        BitmapUtils bitmapUtils,
        SignalFactory signalFactory
    )
    {
        super(context.getActivity());
        _context = context;
        _article = article;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = executor;
        setContentDescription(_overlay.contentDescriptionForAutomation);

        _playAssets = _overlay.playAssets;
        _pauseAssets = _overlay.pauseAssets;
        // No pause frames means no bitmaps to account for, so the estimate is zero.
        if(_pauseAssets == null || _pauseAssets.isEmpty())
        {
            _memoryEstimate = 0;
        }
        else
        {
            // The first pause asset's size stands for every frame, counted at most twice. Example:
            // with five pause assets the estimate is 2 times the estimated bytes for one bitmap of
            // that width and height; with one asset it is 1 times; a null size gives 0.
            Dimension dim = _pauseAssets.get(0).size;
            _memoryEstimate = dim == null ? 0 : Math.min(_pauseAssets.size(), 2) *
                              bitmapUtils.getEstimatedBitmapSizeInBytes(
                                  dim.width,
                                  dim.height
                              );
        }

        // Background-playing overlays look at the manager's background playable, others at the
        // focused content; either is reused only when both the article id and the overlay id
        // match, so an existing playback session carries over to this new view.
        if(_overlay.continuePlayingInBackground)
        {
            AudioPlayable backgroundAudioPlayable = mediaManager.getBackgroundAudioPlayable();
            if(
                backgroundAudioPlayable != null &&
                backgroundAudioPlayable.getArticle().getId().equals(_article.getId()) &&
                backgroundAudioPlayable.getAudioOverlay().id.equals(_overlay.id)
            )
            {
                _audioPlayable = backgroundAudioPlayable;
            }
        }
        else
        {
            IPlayableContent focusContent = mediaManager.getFocusContent();
            if(
                focusContent instanceof AudioPlayable &&
                ((AudioPlayable)focusContent).getArticle().getId().equals(_article.getId()) &&
                ((AudioPlayable)focusContent).getAudioOverlay().id.equals(_overlay.id)
            )
            {
                _audioPlayable = ((AudioPlayable)focusContent);
            }
        }
        // No matching session: create a new AudioPlayable, passing the pause-asset count, or zero
        // when the list is null.
        if(_audioPlayable == null)
        {
            _audioPlayable = new AudioPlayable(
                _article,
                _overlay,
                _pauseAssets == null ? 0 : _pauseAssets.size(),
                threadUtils,
                mediaUtils,
                mediaManager,
                _context.getFragment()
            );
        }

        // Each lifecycle override calls super first and then switches progress updates on or off.
        _lifecycle = new OverlayLifecycleDelegate(
            this,
            _context.getOverlayBindingActionService(),
            _overlay.autoStart,
            _overlay.autoStartDelay,
            _context,
            executor,
            signalFactory
        )
        {
            @Override
            public void onInView()
            {
                super.onInView();
                enableProgressUpdates(true);
            }

            @Override
            public void onNear(int subPriority, WindowLocation location)
            {
                super.onNear(subPriority, location);
                enableProgressUpdates(true);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location)
            {
                super.onFar(subPriority, location);
                enableProgressUpdates(false);
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                enableProgressUpdates(false);
            }

            // Unfocusing resets and releases playback unless the overlay keeps playing in the
            // background.
            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                if(!_overlay.continuePlayingInBackground)
                {
                    _audioPlayable.getPlayDelegate().reset();
                    _audioPlayable.getPlayDelegate().release();
                }
            }

            // Auto start plays only when no progress has been made, so a reused playable that is
            // mid-track is not restarted; play is posted to the UI thread when this runs
            // elsewhere.
            @Override
            public void onAutoStart()
            {
                super.onAutoStart();
                if(_audioPlayable.getProgress() <= 0)
                {
                    if (!_threadUtils.isMainThread()) {
                        _threadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _audioPlayable.getPlayDelegate().play();
                            }
                        }, 0, false);
                    } else {
                        _audioPlayable.getPlayDelegate().play();
                    }

                }
            }

            @Override
            public ReadyState getReadyState()
            {
                // Reports FULL readiness in every state, whether or not a frame has been decoded.
                return ReadyState.FULL;
            }

            // While audio is playing no blocker is added and false is returned; the &&
            // short-circuits, so super is not called. This is what keeps
            // enableProgressUpdates(false) from blocking a playing overlay.
            @Override
            public boolean addVisibilityBlocker(Object visibilityBlocker)
            {
                return
                    _audioPlayable.getPlayDelegate().getPlayState() != IPlayable.PlayState.PLAYING &&
                    super.addVisibilityBlocker(visibilityBlocker);
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Claims the touch only when IN_VIEW; in any other state the gesture is not
                // consumed here.
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                if(_lifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW)
                {
                    return false;
                }
                _lifecycle.manuallyStart();
                final IPlayable playContent = _audioPlayable.getPlayDelegate();
                // RESET and PAUSED start playback, PLAYING pauses, and any other state throws
                // IllegalStateException.
                switch(playContent.getPlayState())
                {
                    case RESET:
                    case PAUSED:
                        DpsLog.d(
                            DpsLogCategory.AUDIO,
                            "onSingleTapConfirmed: playing audio overlay %s",
                            _overlay.id
                        );
                        playContent.play();
                        break;
                    case PLAYING:
                        DpsLog.d(
                            DpsLogCategory.AUDIO,
                            "onSingleTapConfirmed: pausing audio overlay %s",
                            _overlay.id
                        );
                        playContent.pause();
                        break;
                    default:
                        throw new IllegalStateException(
                            "Unhandled play state: " + playContent.getPlayState()
                        );
                }
                return true;
            }
        };
    }

    /**
     * Does nothing when called with the state it already has, so repeated lifecycle callbacks are
     * harmless.
     */
    private void enableProgressUpdates(boolean enable)
    {
        if(enable)
        {
            if(!_progressUpdatesEnabled)
            {
                _progressUpdatesEnabled = true;
                _lifecycle.removeVisibilityBlocker(this);
                // Subscribes to progress only when there is at least one play or pause frame to
                // show.
                if((_playAssets != null && _playAssets.size() > 0) ||
                   (_pauseAssets != null && _pauseAssets.size() > 0))
                {
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }
        }
        else if(_progressUpdatesEnabled)
        {
            // Adds a visibility blocker (refused while playing), stops progress callbacks, then
            // recycles and drops every held bitmap under the lock so a decode in flight finds
            // updates disabled and discards its result.
            _progressUpdatesEnabled = false;
            _lifecycle.addVisibilityBlocker(this);
            _audioPlayable.setProgressListener(null);
            synchronized(_swapLock)
            {
                // Clearing _nextAsset makes any queued decode run return early.
                _nextAsset = null;
                if(_nextOptions != null && _nextOptions.inBitmap != null)
                {
                    _nextOptions.inBitmap.recycle();
                    _nextOptions = null;
                }
                _nextOptions = null;
                _currentAsset = null;
                if(_currentOptions != null && _currentOptions.inBitmap != null)
                {
                    _currentOptions.inBitmap.recycle();
                    _currentOptions = null;
                }
                _currentOptions = null;
                if(_swapOptions != null && _swapOptions.inBitmap != null)
                {
                    _swapOptions.inBitmap.recycle();
                    _swapOptions = null;
                }
            }
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycle;
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
            // Declines layer type changes by returning false without changing anything.
            return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
    {
        // Memory is reported only for IN_VIEW and NEAR; every other state reports zero.
        switch(lifecycleState)
        {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle()
    {
        return _article;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    @Override
    public void executeAction(
        final OverlayAction action,
        final ExecutionDelegate delegate,
        final OnEventOverlayBinding.Type triggeringEvent
    )
    {
        // Runs the action against the playable on the UI thread, then calls done() in the same
        // runnable, so completion is only reported after the action has run.
        _threadUtils.postOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
               _audioPlayable.executeAction(action, delegate, triggeringEvent);
               delegate.done();
            }
        }, 0, false);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        synchronized(_swapLock)
        {
            Bitmap bitmap = null;
            // A finished decode is swapped in: the old current options move to _swapOptions for
            // the next decode to take, next becomes current, and the queue empties.
            if(_nextOptions != null)
            {
                bitmap = _nextOptions.inBitmap;
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;
                _nextOptions = null;
                _nextAsset = null;
                // With the queue now empty, replaying the parked update may start the decode it
                // was held back from; _swapLock is reentrant, so calling the listener while
                // holding it is allowed, and the listener clears the pending update itself.
                if(_pendingProgressUpdate != null)
                {
                    _progressListener.onProgress(
                        _pendingProgressUpdate.isPlaying,
                        _pendingProgressUpdate.currentProgress,
                        _pendingProgressUpdate.maxProgress
                    );
                }
            }
            else if(_currentOptions != null && _currentOptions.inBitmap != null)
            {
                bitmap = _currentOptions.inBitmap;
            }

            // Nothing is drawn once updates are disabled, even if a bitmap is still referenced.
            if(bitmap != null && _progressUpdatesEnabled)
            {
                // Scales the bitmap to fit inside the view keeping its aspect ratio and centres
                // it. Example: a 300x200 view and a 100x100 bitmap give ratios 3 and 2, scale 2, a
                // 200x200 image, left 50, right 250, top 0, bottom 200.
                final float widthRatio = ((float)getMeasuredWidth()) / bitmap.getWidth();
                final float heightRatio = ((float)getMeasuredHeight()) / bitmap.getHeight();
                final float scale = Math.min(widthRatio, heightRatio);
                final int width = Math.round(bitmap.getWidth() * scale);
                final int height = Math.round(bitmap.getHeight() * scale);
                final int left = Math.round((getMeasuredWidth() - width) / 2);
                final int right = left + width;
                final int top = Math.round((getMeasuredHeight() - height) / 2);
                final int bottom = top + height;

                _canvasRect.set(left, top, right, bottom);
                // A null source rect draws the whole bitmap into _canvasRect, which is a reused
                // field so drawing allocates no Rect.
                canvas.drawBitmap(bitmap, null, _canvasRect, null);
            }
        }
    }

    /**
     * Mutable holder for the last deferred progress values; one instance is reused while updates
     * keep arriving.
     */
    private class PendingProgressUpdate
    {
        public boolean isPlaying;
        public int     currentProgress;
        public int     maxProgress;
    }

    {
        // Instance initializer assigning the final _progressListener, which is called through the
        // AudioPlayable subscription and directly from onDraw.
        _progressListener =
            new AudioPlayable.ProgressListener()
            {
                @Override
                public void onProgress(
                    boolean isPlaying,
                    int currentProgress,
                    int maxProgress
                )
                {
                    synchronized(_swapLock)
                    {
                        // A decode is still pending or undrawn; keep the latest update for onDraw to replay
                        if(_nextAsset != null || _nextOptions != null)
                        {
                            if(_pendingProgressUpdate == null)
                            {
                                _pendingProgressUpdate = new PendingProgressUpdate();
                            }
                            _pendingProgressUpdate.isPlaying = isPlaying;
                            _pendingProgressUpdate.currentProgress = currentProgress;
                            _pendingProgressUpdate.maxProgress = maxProgress;
                            return;
                        }
                        else
                        {
                            _pendingProgressUpdate = null;
                        }

                        final List<Asset> assets;
                        // A stopped or zero-progress state picks from the play assets, otherwise
                        // from the pause assets; a null or empty list means no image change.
                        if(!isPlaying || currentProgress == 0)
                        {
                            assets = _playAssets;
                        }
                        else
                        {
                            assets = _pauseAssets;
                        }
                        if(assets == null || assets.isEmpty()) return;

                        final float ratio;
                        // Avoids dividing by zero; a non-positive maximum maps to the first frame.
                        if(maxProgress <= 0)
                        {
                            ratio = 0;
                        }
                        else
                        {
                            ratio = ((float)currentProgress) / maxProgress;
                        }

                        // Maps the progress fraction to a frame and clamps it. Example: 10 assets
                        // at progress 35/100 give index 3; at 100/100 the raw index 10 is clamped
                        // to 9; a negative progress clamps to 0.
                        int index = (int)(assets.size() * ratio);
                        index = Math.max(0, Math.min(index, assets.size() - 1));
                        final Asset nextAsset = assets.get(index);
                        // Identity comparison: an update landing on the frame already on screen
                        // starts no decode.
                        if(
                            nextAsset == null ||
                            nextAsset == _nextAsset ||
                            nextAsset == _currentAsset
                        )
                        {
                            return;
                        }

                        // Set under the lock before scheduling, so the decode sees it and further
                        // updates wait in _pendingProgressUpdate until onDraw swaps.
                        _nextAsset = nextAsset;
                        _executor.execute(_decodeRunnable);
                        DpsLog.v(
                            DpsLogCategory.AUDIO,
                            "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s",
                            isPlaying,
                            currentProgress,
                            maxProgress,
                            _nextAsset.uri
                        );
                    }
                }
            };
        }

}
