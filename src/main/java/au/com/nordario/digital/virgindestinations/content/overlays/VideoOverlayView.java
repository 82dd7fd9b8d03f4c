/*
 * Shows one video overlay on a collection page, either playing it in place in a CustomVideoView
 * with controls or handing it to a fullscreen activity. A subclassed OverlayLifecycleDelegate
 * drives setup and teardown: coming near or into view registers for view-model signals, and
 * exiting far or losing focus unloads the player. Play, pause, release and reset requests go
 * through a subclassed ContentPlayDelegate, which applies its own rules and then posts the
 * matching private method of this view to the UI thread. The VideoOverlayViewModel holds the
 * playing flag and seek time; changes whose sender is not this view's _videoView are mirrored
 * here. Taps, control buttons, player callbacks and overlay actions all feed the same play
 * delegate.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.analytics.OverlayTracker;
import au.com.nordario.digital.virgindestinations.analytics.VideoOverlayTracker;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.OnEventOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.OverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.PauseOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.StartOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.StopOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.VideoOverlay;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.controller.WindowLocation;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnDoubleTapListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.model.AbstractContentViewModel;
import au.com.nordario.digital.virgindestinations.collectionview.model.VideoOverlayViewModel;
import au.com.nordario.digital.virgindestinations.content.IPlayableContent;
import au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager;
import au.com.nordario.digital.virgindestinations.content.delegates.ContentPlayDelegate;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.content.delegates.IPlayable;
import au.com.nordario.digital.virgindestinations.content.overlays.binding.IOverlayActionTarget;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import javax.inject.Inject;

public class VideoOverlayView extends FrameLayout implements HasOnDoubleTapListener, HasOnGestureListener, IPlayableContent,
	CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnPlayStateChangeListener,
	CustomVideoView.OnReadyListener, IOverlayView, IOverlayActionTarget
	{

    private final CollectionContext _context;
    private final Article _article;
    private final VideoOverlayViewModel _videoViewModel;
    /**
     * Looked up only when the model sets playInContext and stays null otherwise. Code that uses it
     * either checks that flag or runs as a callback from listeners registered while setting it.
     */
    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;
    private View _videoContainer = null;
    
    /**
     * Filled by the members injector inside the constructor and null before that call.
     */
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject ThreadUtils _threadUtils;
    @Inject ViewFactory _viewFactory;

	/**
	 * Cast from the view model's tracker, so that tracker must be a VideoOverlayTracker or
	 * construction throws ClassCastException.
	 */
	private final VideoOverlayTracker _tracker;
    
    private final ContentPlayDelegate _playDelegate;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    
    /**
     * Keeps the seek and playing handlers from being added twice, since prepare runs on every
     * onNear and onInView; unload clears it after removing them.
     */
    private boolean _listeningToViewModel = false;
    /**
     * done is called on it when the video finishes. play, reset and onError cancel and clear it,
     * and a new start action cancels the previous one.
     */
    private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
    /**
     * Set by play and cleared by reset. While false, onReady restores the view model's seek time
     * and a tap starts playback instead of toggling it.
     */
    private boolean _hasPlayedSinceLastReset = false;
	/**
	 * True only while launchFullScreenActivity runs, so a release that happens during the hand-off
	 * skips stop tracking.
	 */
	private boolean _launchingFullScreen = false;
    
    public VideoOverlayView(CollectionContext context, Article article, final VideoOverlayViewModel videoViewModel, SignalFactory signalFactory)
    {
            super(context.getActivity());
            
			_context = context;
			_article = article;
			_videoViewModel = videoViewModel;
            // Injection must come before initView and the two delegates, which read _viewFactory,
            // _threadUtils and _executor.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            
			// The tracker is read before initView so that every later step, including
			// construction-time play, can record events.
			_tracker = (VideoOverlayTracker)_videoViewModel.getTracker();
            
			initView();
			
			if(_videoViewModel.model.contentDescriptionForAutomation != null)
			{
				this.setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
			}
            
            // create new delegate for video rules
            _playDelegate = new ContentPlayDelegate(this)
            {

    			@Override
                public boolean play()
                {
					boolean success = super.play();
					// When the base refuses, an in-context video reports failure. A
					// fullscreen-only video still goes on to the private play, which launches the
					// fullscreen activity.
					if(!success && _videoViewModel.model.playInContext) {
						return false;
					}
				    _threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							VideoOverlayView.this.play();
						}
					});
                    return true;
                }

				@Override
				public boolean pause()
				{
                    // Only a pause the base accepted reaches the view, and the base's answer is
                    // returned as is.
                    if(super.pause())
                    {
                    	_threadUtils.runOnUiThread(new Runnable() {
    						@Override
    						public void run() {
    							VideoOverlayView.this.pause();
    						}
    					});
                        return true;
                    }
                    
					return false;
				}
                
                @Override
                public void release()
                {
                	// Release is always forwarded to the view, whatever the base did.
                	super.release();
                	_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							VideoOverlayView.this.release();
						}
					});
                }
				
				@Override
				public boolean reset()
				{
					// As with pause, the view is reset only when the base accepts the reset.
					if(super.reset())
					{
						_threadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								VideoOverlayView.this.reset();
							}
						});
						return true;
					}
					
					return false;
				}

				@Override
				public boolean changeVolume(float deltaVolume)
				{
					return super.changeVolume(deltaVolume);
				}
            };
            
			// The model's autoStart flag and delay are passed in; onAutoStart below is what runs
			// when the delegate decides to start the video.
			_lifecycleDelegate = new OverlayLifecycleDelegate(this, _context.getOverlayBindingActionService(), _videoViewModel.model.autoStart, _videoViewModel.model.autoStartDelay, _context, _executor, signalFactory)
			{
				@Override
				public void onNear(int distance, WindowLocation windowLocation)
				{
					super.onNear(distance, windowLocation);
					
					// prepare is safe to repeat because of _listeningToViewModel, so coming near
					// and then into view registers the handlers once.
					VideoOverlayView.this.prepare();
				}
				
				@Override
				public void onInView()
				{
					super.onInView();
					// _prevState and _state come from the base delegate, so a view is tracked only
					// when the state really changed and repeated onInView calls count once.
					if(_prevState != _state) {
						_tracker.trackView();
					}
					
					VideoOverlayView.this.prepare();
				}
				
				@Override
				public void onAutoStart()
				{
					// Records the start as automatic, then goes through the play delegate so the
					// usual play rules still apply.
					_tracker.trackStart(true);
					VideoOverlayView.this.getPlayDelegate().play();
				}

				@Override
				public void onExitFar()
				{
					super.onExitFar();
					
					VideoOverlayView.this.unload();
				}
				
				@Override
				public void onUnfocus()
				{
					super.onUnfocus();
					// Losing focus also rewinds and hides the video through reset, whereas exiting
					// far only unloads the player.
					_playDelegate.reset();
					VideoOverlayView.this.unload();
				}

				@Override
				public IContentLifecycle.ReadyState getReadyState()
				{
					// Always reports FULL readiness, whatever state the player is in.
					return IContentLifecycle.ReadyState.FULL;
				}

				@Override
				public boolean addVisibilityBlocker(Object obj)
				{
					if(_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING)
					{
						// a playing video overlay accepts no visibility blockers
						return false;
					}
					else
					{
						return super.addVisibilityBlocker(obj);
					}
				}
			};
			
			// play if the view needs it
			if(_videoViewModel.isPlaying())
			{
				_playDelegate.play();
			}
    }
    
    private void initView()
    {
        // Without bounds nothing is inflated or looked up, so the video view, controls and
        // container all stay null.
        if(_videoViewModel.model.bounds == null)
        {
        	DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
        	return;
        }
        
        // The overlay takes exactly the width and height of the model's bounds.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(_videoViewModel.model.bounds.width(), _videoViewModel.model.bounds.height());
        this.setLayoutParams(frameParams);

        _viewFactory.inflateVideoOverlayView(this.getContext(), this);
        
		_videoControls = (CustomVideoControls)dpsFindViewById(R.id.videoControls);
		
        // Only in-context videos wire the player, controls and media-player signal;
        // fullscreen-only overlays never use the video view.
        if(_videoViewModel.model.playInContext)
        {
    		_videoView = (CustomVideoView)dpsFindViewById(R.id.customVideoView);
    		_videoView.setDataUri(_videoViewModel.model.uri);
    		_videoView.addOnFinishedListener(this);
    		_videoView.addOnReadyListener(this);
    		_videoView.addOnErrorListener(this);
    		_videoView.addOnPlayStateChangeListener(this);
    		_videoView.setSize(new Dimension(_videoViewModel.model.bounds.width(), _videoViewModel.model.bounds.height()));
    		_videoControls.setCustomVideoView(_videoView);
    		_videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
    		_videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);
    		_videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
        }
        
        _videoContainer = dpsFindViewById(R.id.videoContainer);
        // Container and controls both start invisible; playVideo shows the container, and a tap
        // can toggle the controls.
        _videoContainer.setVisibility(View.INVISIBLE);
        _videoControls.setVisibility(View.INVISIBLE);
    }
    
    public View dpsFindViewById(int id)
    {
    	// Every lookup in initView goes through this wrapper.
    	return findViewById(id);
    }
    
    private void prepare()
    {
    	// Only in-context videos listen to the view model for seek and playing changes.
    	if(_videoViewModel.model.playInContext && !_listeningToViewModel)
    	{
        	_videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
        	_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
        	_listeningToViewModel = true;
    	}
    }
    
    public void unload()
    {
    	if(_videoViewModel.model.playInContext)
    	{
    		// close runs on every in-context unload, while the handlers are removed only if
    		// prepare had added them.
    		_videoView.close();
    		
    		if(_listeningToViewModel)
        	{
	    		_videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
	        	_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
	        	_listeningToViewModel = false;
        	}
    	}
    }
    
    @Override
    public View getView()
    {
    	return this;
    }
    
    @Override
    public boolean setLayerType(int layerType)
    {
    	// Declines every layer-type change by returning false without touching the view.
    	return false;
    }

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState targetState)
	{
		// Reports no memory cost for any target lifecycle state.
		return 0;
	}
	
	private void play()
	{
		// Playback starts only in the IN_VIEW state. In any other state the request is dropped,
		// even though the play delegate has already returned true.
		if(_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)
		{
			_tracker.trackStart(false);
			
			if(_currentExecutionDelegate != null)
			{
				_currentExecutionDelegate.cancel();
				_currentExecutionDelegate = null;
			}
			
			// Marked before playback starts, so onReady will no longer restore the model's seek
			// time over the new playback.
			_hasPlayedSinceLastReset = true;
			
			_lifecycleDelegate.manuallyStart();
			
			// Fullscreen-only overlays never play in place; each accepted play opens the
			// fullscreen activity.
			if(_videoViewModel.model.playInContext)
			{
				playVideo();
			}
			else
			{
				launchFullScreenActivity();
			}
		}
	}
	
	private void launchFullScreenActivity()
	{
		// Starts from the model's playing flag. For an in-context video with a prepared player the
		// player's real state wins, and a fullscreen-only video always autoplays. Example:
		// in-context, prepared and PAUSED gives false, so the hand-off is marked not playing.
		boolean autoplayFullscreenVideo = _videoViewModel.isPlaying();
		
		// is this video played in context?
		if(_videoViewModel.model.playInContext)
		{
			// is the video prepared?
			if(_videoView.isPrepared())
			{
				// was it playing when the fullscreen activity was launched?
				autoplayFullscreenVideo = _videoView.getState() == CustomVideoView.State.PLAYING;
			}
			
			// make sure video is paused when fullscreen activity loads
			_videoView.pause();
		}
		else
		{
			autoplayFullscreenVideo = true;
		}
		
		// The flag brackets the hand-off, so release skips stop tracking while media focus is
		// cleared.
		_launchingFullScreen = true;
		_mediaManager.setFocusContent(null, null);
		// Playing state and seek-bar position are written with DispatchChange.NO, so the hand-off
		// does not trigger this view's own handlers.
		_videoViewModel.setPlaying(autoplayFullscreenVideo, _videoView, AbstractContentViewModel.DispatchChange.NO);
		_videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);
		_mediaManager.setFullscreenVideoOverlay(_videoViewModel);
		
		Activity activity = MainApplication.getCurrentActivity();
		Intent intent = new Intent(activity, FullscreenVideoActivity.class);
		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing fullscreen activity in the task to the
		// front instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
		_launchingFullScreen = false;
	}
	
	private void playVideo()
	{
		_videoContainer.setVisibility(View.VISIBLE);
		
		// Tracking depends on the state before play. UNPREPARED records nothing here, because
		// onReady records the start once the player is ready. PAUSED records a resume, and any
		// other state records a new start with duration and progress.
		if(_videoView.getState() != CustomVideoView.State.UNPREPARED)
		{
			if(_videoView.getState() == CustomVideoView.State.PAUSED)
			{
				_tracker.trackVideoResume(_videoView.getProgress());
			}
			else
			{
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
			}
		}
		
		_videoView.play();
	}
	
	private void pause()
	{
		if(_videoViewModel.model.playInContext)
		{
			_videoView.pause();
		}
		
		// Dispatched with _videoView as the sender, which this view's own playing handler ignores.
		_videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.YES);
	}
	
	private void release()
	{
		if(_videoViewModel.model.playInContext)
		{
			// Stop events are recorded only if the player got past UNPREPARED and no fullscreen
			// hand-off is under way; the player is unprepared in every in-context case.
			if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen)
			{
				_tracker.trackVideoStop(_videoView.getProgress());
				_tracker.trackStop();
			}

			_videoView.unprepare();
		}
	}
	
	private void reset()
	{
		// Any pending start action is cancelled and the played flag cleared, so the next tap or
		// onReady treats the video as not yet played.
		if(_currentExecutionDelegate != null)
		{
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}
		
		_hasPlayedSinceLastReset = false;
		
		if(_videoViewModel.model.playInContext)
		{		
			// Stop is tracked only if the player was actually playing; it is then paused, rewound
			// to 0 without starting, and hidden with its controls.
			if(_videoView.getState() == CustomVideoView.State.PLAYING)
			{
				_tracker.trackVideoStop(_videoView.getProgress());
				_tracker.trackStop();
			}
			_videoView.pause();
			_videoView.seekTo(0, false);
			_videoControls.setVisibility(View.INVISIBLE);
			_videoContainer.setVisibility(View.INVISIBLE);
		}
		
		// The view model is reset for fullscreen-only overlays too.
		_videoViewModel.reset();
	}
    
	@Override
	public void onFinishedPlaying()
	{
		// video finished playing
		if(_videoViewModel.model.playInContext)
		{
			_tracker.trackVideoStop(_videoView.getProgress());
			_tracker.trackStop();
		}
		
		// The final progress is stored as the finished seek time; the toggle handler compares
		// against it to restart from 0 on the next play.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		
		// hideWhenFinishedPlaying chooses a full reset, which rewinds and hides; otherwise the
		// video just pauses where it ended.
		if(_videoViewModel.model.hideWhenFinishedPlaying)
		{
			_playDelegate.reset();
		}
		else
		{
			_playDelegate.pause();
		}
		
		// A start action waiting on this playback is completed only here, when the video reaches
		// its end.
		if(_currentExecutionDelegate != null)
		{
			_currentExecutionDelegate.done();
			_currentExecutionDelegate = null;
		}
	}

	@Override
	public VideoOverlay getData()
	{
		return _videoViewModel.model;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}

	@Override
	public void onReady()
	{
		// A start is tracked here only when the player is READY and already playing, which covers
		// the UNPREPARED case that playVideo skipped.
		if(_videoViewModel.model.playInContext && _videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying())
		{
			_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
		}
		// Before the first play after a reset, the player jumps to the model's seek time if it
		// differs; for example, a seek time of 12000 with progress 0 seeks to 12000.
		if(!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress()) {
			_videoView.seekTo(_videoViewModel.getSeekTime(), true);
		}
	}

	private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>()
	{
		@Override
		public void onDispatch(IPlayable.PlayState state)
		{
			if(state == IPlayable.PlayState.PLAYING)
			{
				// A play click with progress equal to the finished seek time restarts from 0
				// instead of playing from the end.
				if(_videoView.getProgress() == _videoViewModel.getFinishedSeekTime())
				{
					_videoView.seekTo(0, true);
				}
				
				_playDelegate.play();
			}
			else if(state == IPlayable.PlayState.PAUSED)
			{
				_playDelegate.pause();
			}
			else
			{
				// The controls are expected to send only PLAYING or PAUSED; any other state
				// throws.
				throw new IllegalArgumentException("Unexpected play state: " + state);
			}
		}
	};
	
	private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void args)
		{
			launchFullScreenActivity();
		}
	};
	
	private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>()
	{
		@Override
		public void onDispatch(CustomVideoView sender)
		{
			// Each time the video view creates a media player, this view and the collection's
			// fragment take media focus; launchFullScreenActivity clears it with nulls.
			_mediaManager.setFocusContent(VideoOverlayView.this, _context.getFragment());
		}
	};

    private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>()
	{
		@Override
		public void onDispatch(CustomVideoView sender)
		{
			// Only changes from other senders are applied. At the finished seek time with
			// hideWhenFinishedPlaying set, the overlay resets instead of seeking; otherwise the
			// player and seek bar both move to the new time.
			if(sender != _videoView)
			{
				if(_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()
						&& _videoViewModel.model.hideWhenFinishedPlaying)
				{
					_playDelegate.reset();
				}
				else
				{
					// set video view to new seek time
					int seekTime = _videoViewModel.getSeekTime();
					_videoView.seekTo(seekTime, true);
					_videoControls.setSeekBarProgress(seekTime);
				}
			}
		}
	};
	
	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>()
	{
		@Override
		public void onDispatch(Object sender)
		{
			if(sender != _videoView) {
				// Mirrors the model's playing flag: true for an in-context video plays, and
				// anything else pauses.
				if(_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
					_playDelegate.play();
				} else {
					_playDelegate.pause();
				}
			}
		}
	};
	
	@Override
	public void executeAction(OverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate, OnEventOverlayBinding.Type triggeringEvent)
	{
		if(action instanceof StartOverlayAction)
		{
			// A start action is ignored while an in-context video is already playing. Otherwise
			// any earlier pending delegate is cancelled and replaced by this one before play is
			// posted.
			if(!_videoViewModel.model.playInContext || !_videoView.isPlaying())
			{
				if(_currentExecutionDelegate != null)
				{
					_currentExecutionDelegate.cancel();
				}
				
				_currentExecutionDelegate = delegate;
				// post runs the play on this view's UI message queue after executeAction returns.
				post(new Runnable() {
					@Override
					public void run()
					{
						_playDelegate.play();
					}
				});
			}
		}
		else if(action instanceof PauseOverlayAction)
		{
			post(new Runnable() {
				@Override
				public void run()
				{
					_playDelegate.pause();
				}
			});
			// Pause and stop report done at once, before the posted call has run; action types
			// other than start, pause and stop are ignored.
			delegate.done();
		}
		else if(action instanceof StopOverlayAction)
		{
			post(new Runnable() {
				@Override
				public void run()
				{
					_playDelegate.reset();
				}
			});
			delegate.done();
		}
	}

	@Override
	public OnGestureListener getOnGestureListener()
	{
		// One listener object serves both single-gesture and double-tap callbacks.
		return _gestureListener;
	}
	
	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		return _gestureListener;
	}
	
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
    {
    	@Override
    	public boolean onDown(MotionEvent e)
    	{
    		// Touching down stops the hide timer of visible controls and onUp restarts it, so the
    		// controls stay up while a finger is on them.
    		if(_videoControls.getVisibility() == VISIBLE)
    		{
    			_videoControls.setHideTimerEnabled(false);
    		}
    		// Returning true from onDown lets the gesture detector deliver the rest of the
    		// gesture, including the confirmed single tap.
    		return true;
    	}
    	
    	@Override
    	public boolean onUp(MotionEvent e)
    	{
    		if(_videoControls.getVisibility() == VISIBLE)
    		{
    			_videoControls.setHideTimerEnabled(true);
    		}
    		return false;
    	}
    	
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			boolean result = false;
			// With allowPause false, an auto-started in-context video ignores taps; any other
			// combination is only logged as invalid and then handled normally.
			if(!_videoViewModel.model.allowPause) {
                // taps are ignored for auto-started in-context videos that can't be paused
                if(_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
                    return result;
                }
                DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
            }

            if(_videoViewModel.model.playInContext)
            {
            	// Before the first play since the last reset, a tap just starts playback.
            	if (_hasPlayedSinceLastReset)
            	{
		            if(!_videoViewModel.model.allowPause)
		            {
		                if(_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
		                    return result;
		                }
		                DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
		            }

                    // With showControlsByDefault, a tap records a start, toggles the controls and
                    // re-arms their hide timer when shown. Without it, a tap pauses a PLAYING
                    // player and plays in any other state.
                    if(_videoViewModel.model.showControlsByDefault)
		            {
		                _tracker.trackStart(false);
		            	_videoControls.setVisibility((_videoControls.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
		            	if(_videoControls.getVisibility() == View.VISIBLE)
		            	{
		            		_videoControls.setHideTimerEnabled(true);
		            	}
		                result = true;
		            }
		            else
		            {
		                if(_videoView.getState() == CustomVideoView.State.PLAYING)
		    			{
		    				_playDelegate.pause();
		    			}
		    			else
		    			{
		    				_playDelegate.play();
		    			}
		    			result = true;
		            }
            	}
            	else {
            		_playDelegate.play();
            		result = true;
            	}
            }
            else
            {
                // For fullscreen-only overlays a tap always plays, which opens the fullscreen
                // activity.
                _playDelegate.play();
                result = true;
            }
            return result;
		}
    };


	@Override
	public OverlayLifecycleDelegate getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	public OverlayTracker getTracker()
	{
		return _tracker;
	}

	@Override
	public void onError(MediaPlayer mp, int what, int extra) {
		DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, _videoViewModel.model.id);
		// A failure cancels any pending start action so the action system does not wait on this
		// video.
		if(_currentExecutionDelegate != null)
		{
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}
		
        // Only if the play delegate accepts the pause is the player unloaded and rewound to 0.
        if(_playDelegate.pause())
        {
        	unload();
        	_videoView.seekTo(0, false);
        }
	}

	@Override
	public IPlayable getPlayDelegate()
	{
		return _playDelegate;
	}
    
	@Override
	public void onPlayStateChange(Playing playing)
	{
		if(_videoViewModel.model.playInContext)
		{
			// Player-side changes are mirrored into the play delegate. A pause is tracked only
			// when the player's state reads PLAYING at that point, while every resume is tracked
			// with the current progress.
			if(playing == Playing.NO)
			{
				_playDelegate.pause();
				if(_videoView.getState() == CustomVideoView.State.PLAYING)
				{
					_tracker.trackVideoPause(_videoView.getProgress());
				}
			}
			else
			{
				_playDelegate.play();
				_tracker.trackVideoResume(_videoView.getProgress());
			}
		}
	}

	@Override
	public void onWindowSystemUiVisibilityChanged(int visible) {
		// on API 16 a playing video can freeze when the system UI goes fullscreen, so invalidate it after a delay
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
		{
			if(_videoView != null && _videoView.isPlaying())
			{
				// Both must hold: the player exists and is playing, and the fullscreen bit is set
				// in the new flags; postDelayed counts the 400 in milliseconds.
				if((visible & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0)
				{
					// wait a bit before invalidating
					postDelayed(new Runnable() {
						@Override
						public void run()
						{
							DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
							_videoView.invalidate();
						}
					}, 400);
				}
			}
		}
	}

}
