/*
 * Keeps one rendered bitmap per frame of an image sequence overlay and swaps them into this
 * ImageView. The lifecycle delegate starts rendering every missing frame when the view comes near
 * or into view, and releases all frames when it goes far, outside or exits far. Each render result
 * is posted to the main thread and kept only if no unload happened since the render started, which
 * the generation counter tracks. Playback is a runnable that reposts itself every frame delay, and
 * swipes turn accumulated scroll distance into frame steps. Both only move the current index and
 * call showFrame, which displays the frame's bitmap if it is loaded.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.articlemodel.Asset;
import au.com.nordario.digital.virgindestinations.articlemodel.ImageSequenceOverlay;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.controller.WindowLocation;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnDoubleTapListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;
import au.com.nordario.digital.virgindestinations.content.AbstractRenderer;
import au.com.nordario.digital.virgindestinations.content.RendererFactory;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.image.RefCountedBitmap;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.BitmapUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.inject.Inject;

/**
 * Shows the frames of an image sequence overlay, one at a time. All frames are loaded while the
 * overlay is near or in view. A horizontal swipe steps through the frames, a tap starts or pauses
 * playback at framesPerSecond, and the overlay can start playing by itself once in view and
 * focused. Playback ends at the last frame when autoPlayStopAtLast is set or after loopCount
 * passes (0 loops until paused). Lifecycle and gesture calls come on the main thread, and frame
 * renders and auto start are handed over to it.
 */
public class ImageSequenceOverlayView extends ImageView implements IOverlayView, HasOnGestureListener, HasOnDoubleTapListener {

	/**
	 * Filled by the inject call in the constructor, so they are null until then.
	 */
	@Inject RendererFactory _rendererFactory;
	@Inject SignalFactory _signalFactory;
	@Inject ThreadUtils _threadUtils;
	@Inject BackgroundExecutor _executor;

	private final Article _article;
	private final ImageSequenceOverlay _overlay;
	/**
	 * Parallel arrays indexed by frame position after the optional reversal. A slot in _futures is
	 * non-null while a render is pending, and a slot in _bitmaps while the frame is held.
	 * loadFrames only starts a render when both slots are null.
	 */
	private final AbstractRenderer[] _renderers;
	private final RefCountedBitmap[] _bitmaps;
	private final ListenableFuture<?>[] _futures;
	/**
	 * Sum of the estimated bitmap sizes of the frames that declare a size; frames without a size
	 * add nothing to it.
	 */
	private final int _memoryEstimate;
	private final OverlayLifecycleDelegate _lifecycleDelegate;
	private final OnGestureListener.SimpleOnGestureListener _gestureListener;

	/**
	 * Index of the frame being shown. It may point at a frame whose bitmap has not arrived yet, in
	 * which case the view shows it on arrival.
	 */
	private int _frame = 0;
	/** Incremented on each unload, so renders started before it are dropped. */
	private int _generation = 0;
	private boolean _isPlaying = false;
	/**
	 * Number of times playback has run past the last frame since play(), compared with loopCount.
	 */
	private int _passes = 0;
	/** Swipe distance not yet turned into frame steps; null when no swipe is going on. */
	private Integer _swipeDistance = null;

	/**
	 * Advances one frame per tick while playing. With three frames, loopCount 2 and playback
	 * starting at frame 0: frames 1 and 2 show, the next tick wraps to 0 with _passes 1, frames 1
	 * and 2 show again, and the following tick reaches _passes 2 and stops with frame 2 left on
	 * screen. With autoPlayStopAtLast set, playback stops at the first wrap.
	 */
	private final Runnable _playRunnable = new Runnable() {
		@Override
		public void run() {
			// Once stop() has cleared the flag the runnable does not repost, which ends the chain.
			if (_isPlaying) {
				int next = _frame + 1;
				if (next >= _renderers.length) {
					_passes++;
					if (_overlay.autoPlayStopAtLast || (_overlay.loopCount > 0 && _passes >= _overlay.loopCount)) {
						stop();
						return;
					}
					next = 0;
				}
				showFrame(next);
				_threadUtils.postOnUiThread(this, getFrameDelay(), true);
			}
		}
	};

	public ImageSequenceOverlayView(CollectionContext context, Article article, ImageSequenceOverlay overlay, BitmapUtils bitmapUtils) {
		super(context.getActivity());
		// Must run before the injected factories are used below.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
		_overlay = overlay;

		// Copying the list lets the reversal leave the overlay's own list untouched. A null list
		// gives zero frames, so play and swipe never act because both need at least two frames.
		List<Asset> frames = overlay.assets != null ? new ArrayList<Asset>(overlay.assets) : new ArrayList<Asset>();
		if (overlay.reverseImageOrder) {
			Collections.reverse(frames);
		}
		_renderers = new AbstractRenderer[frames.size()];
		_bitmaps = new RefCountedBitmap[frames.size()];
		_futures = new ListenableFuture<?>[frames.size()];
		int estimate = 0;
		for (int i = 0; i < frames.size(); i++) {
			Asset frame = frames.get(i);
			_renderers[i] = _rendererFactory.rendererForAsset(article, frame);
			if (frame.size != null) {
				estimate += bitmapUtils.getEstimatedBitmapSizeInBytes(frame.size.width, frame.size.height);
			}
		}
		_memoryEstimate = estimate;

		// FIT_XY stretches each frame to the view's bounds whatever its aspect ratio.
		setScaleType(ImageView.ScaleType.FIT_XY);
		if (overlay.contentDescriptionForAutomation != null) {
			setContentDescription(overlay.contentDescriptionForAutomation);
		}

		// Loading happens after the base delegate has handled the new state. Unloading happens
		// before it passes on far, outside and exit-far. This keeps bitmaps held only in the
		// states for which getMemoryEstimate reports them.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, context, _executor, _signalFactory) {
			@Override
			public void onInView() {
				super.onInView();
				loadFrames();
			}

			@Override
			public void onNear(int subPriority, WindowLocation location) {
				super.onNear(subPriority, location);
				loadFrames();
			}

			@Override
			public void onFar(int subPriority, WindowLocation location) {
				unloadFrames();
				super.onFar(subPriority, location);
			}

			@Override
			public void onOutside() {
				unloadFrames();
				super.onOutside();
			}

			@Override
			public void onExitFar() {
				unloadFrames();
				super.onExitFar();
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();
				stop();
			}

			@Override
			public void onAutoStart() {
				// The auto start is handed to the main thread because play() changes playback
				// state and posts the frame runnable.
				super.onAutoStart();
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						play();
					}
				});
			}
		};

		_gestureListener = new OnGestureListener.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Clearing the distance on every touch down makes the next canScroll treat the
				// movement as a new swipe that must pass the direction checks.
				_swipeDistance = null;
				return false;
			}

			@Override
			public ScrollDescriptor canScroll(Vector2D delta) {
				if (!_overlay.swipeEnabled || _renderers.length < 2) {
					return null;
				}
				// A new swipe must be horizontal and have a frame to go to; otherwise the gesture
				// is left to the content around this overlay.
				if (_swipeDistance == null && (delta.x == 0 || Math.abs(delta.x) < Math.abs(delta.y) || !canStep(delta.x > 0 ? 1 : -1))) {
					return null;
				}
				ScrollDescriptor descriptor = new ScrollDescriptor();
				descriptor.consumed = new Vector2D(delta);
				descriptor.delta = new Vector2D(delta);
				return descriptor;
			}

			@Override
			public Vector2D doScroll(Vector2D delta, Vector2D defaultDelta, ScrollDescriptor descriptor) {
				// The first scroll of a swipe stops any playback so the finger controls the frame
				// alone.
				if (_swipeDistance == null) {
					_swipeDistance = 0;
					stop();
				}
				// A swipe across the overlay's width runs through all frames once; finger moving
				// left steps forward.
				int stepDistance = Math.max(1, getWidth() / _renderers.length);
				// With width 300 and 10 frames, stepDistance is 30. A delta of 75 from rest steps
				// forward twice and keeps 15 for the next scroll. A step that canStep refuses
				// still subtracts its distance, so swiping past the end of a non-circular sequence
				// does not build up steps for later.
				int distance = _swipeDistance + delta.x;
				while (Math.abs(distance) >= stepDistance) {
					int direction = distance > 0 ? 1 : -1;
					if (canStep(direction)) {
						// Adding the length before the modulo wraps backwards. From frame 0 with
						// direction -1 and 10 frames, this gives 9.
						showFrame((_frame + direction + _renderers.length) % _renderers.length);
					}
					distance -= direction * stepDistance;
				}
				_swipeDistance = distance;
				return descriptor.consumed;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling is claimed only while a frame swipe is under way, so it does not also
				// move the content around the overlay.
				return _swipeDistance != null;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (!_overlay.tapEnabled) {
					return false;
				}
				_lifecycleDelegate.manuallyStart();
				if (_isPlaying) {
					stop();
				} else {
					play();
				}
				return true;
			}
		};
	}

	/**
	 * True when one frame in the given direction stays within the array, or whenever the sequence
	 * is circular.
	 */
	private boolean canStep(int direction) {
		int next = _frame + direction;
		return _overlay.circularViewEnabled || (next >= 0 && next < _renderers.length);
	}

	private long getFrameDelay() {
		// For example, 24 frames per second gives round(41.67) = 42 ms. Zero or a negative rate
		// falls back to integer 1000 / 16 = 62 ms.
		return _overlay.framesPerSecond > 0 ? Math.round(1000f / _overlay.framesPerSecond) : 1000 / 16;
	}

	/**
	 * Starts playback, from the first frame when the last one is showing.
	 */
	private void play() {
		// A single frame, or none, never starts playback.
		if (!_isPlaying && _renderers.length > 1) {
			_isPlaying = true;
			_passes = 0;
			if (_frame == _renderers.length - 1) {
				showFrame(0);
			}
			_threadUtils.postOnUiThread(_playRunnable, getFrameDelay(), true);
		}
	}

	private void stop() {
		_isPlaying = false;
		_threadUtils.removeUiThreadRunnable(_playRunnable);
	}

	/**
	 * Makes the given frame current and shows it if loaded; an unloaded frame is shown once its
	 * render finishes.
	 */
	private void showFrame(int index) {
		_frame = index;
		RefCountedBitmap bitmap = _bitmaps[index];
		if (bitmap != null) {
			// The overlay counts as fully ready once any frame is on screen.
			setImageBitmap(bitmap.getBitmap());
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
		}
	}

	private void loadFrames() {
		// Captured so that results of this load round can be told apart from those of a later one
		// after an unload.
		final int generation = _generation;
		for (int i = 0; i < _renderers.length; i++) {
			// Every renderer gets the current load priority, including those whose frame is
			// already held.
			_renderers[i].setLoadPriority(_lifecycleDelegate.getLoadPriority());
			if (_futures[i] == null && _bitmaps[i] == null) {
				final int index = i;
				_futures[i] = _renderers[i].renderAsync(new FutureCallback<RefCountedBitmap>() {
					@Override
					public void onSuccess(final RefCountedBitmap result) {
						// Render results are handed to the main thread, where the frame arrays and
						// the view are changed.
						_threadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onFrameRendered(index, generation, result);
							}
						});
					}

					@Override
					public void onFailure(Throwable t) {
						// Cancellations come from unloadFrames and are expected, so they are not
						// logged.
						if (!(t instanceof CancellationException)) {
							DpsLog.w(DpsLogCategory.OVERLAYS, t, "Failed to load frame %d of image sequence %s", index, _overlay.id);
						}
					}
				});
			}
		}
	}

	private void onFrameRendered(int index, int generation, RefCountedBitmap result) {
		// A null result is only logged and no bitmap is stored for the frame.
		if (result == null) {
			DpsLog.w(DpsLogCategory.OVERLAYS, "Frame %d of image sequence %s rendered no bitmap", index, _overlay.id);
			return;
		}
		// A frame that arrives after an unload is released at once.
		if (generation != _generation || _bitmaps[index] != null) {
			result.release();
			return;
		}
		// The bitmap now marks the frame as loaded, so the pending future is dropped.
		_futures[index] = null;
		_bitmaps[index] = result;
		if (index == _frame) {
			showFrame(index);
		}
	}

	private void unloadFrames() {
		// Playback stops first, and the generation is bumped so that results still in flight are
		// released on arrival. The image is cleared before the bitmaps are released, so the view
		// does not keep drawing a released bitmap.
		stop();
		_generation++;
		setImageDrawable(null);
		for (int i = 0; i < _renderers.length; i++) {
			if (_futures[i] != null) {
				// Passing true to Future.cancel allows a running render to be interrupted.
				_futures[i].cancel(true);
				_futures[i] = null;
			}
			_renderers[i].cancel();
			if (_bitmaps[i] != null) {
				_bitmaps[i].release();
				_bitmaps[i] = null;
			}
		}
		// With no frame held, the overlay is reported as not ready.
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	@Override
	public ImageSequenceOverlay getData() {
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
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		// All frames are held while near or in view.
		return state.ordinal() >= IContentLifecycle.LifecycleState.NEAR.ordinal() ? _memoryEstimate : 0;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean setLayerType(int layerType) {
		// Returns false, reporting that this view does not respond to layer type changes.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches reach this view through the gesture listeners.
		return false;
	}
}
