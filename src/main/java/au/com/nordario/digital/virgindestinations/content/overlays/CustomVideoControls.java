/*
 * A FrameLayout overlay of play/pause, fullscreen and seek controls bound to one CustomVideoView.
 * The constructor injects its factories, creates two signals, inflates the layout and wires the
 * buttons, which only dispatch signals for an owner to act on. setCustomVideoView registers this
 * overlay as the view's ready, progress and play-state listener, and those callbacks then drive
 * the seek bar range, position and play icon. Dragging the seek bar seeks, pausing the video
 * during the drag and resuming it afterwards. Interactions restart a four-second timer that hides
 * the overlay.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.content.delegates.IPlayable;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * The control component for the {@link CustomVideoView}.
 * This should be added as a live video and have the {@link CustomVideoView} assigned to it.
 */
public class CustomVideoControls
	extends FrameLayout
	implements SeekBar.OnSeekBarChangeListener, CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnProgressListener, CustomVideoView.OnReadyListener
{
	public enum FullscreenState
	{
		YES,
		NO
	}
	@Inject SignalFactory _signalFactory;
	private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
	private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;
	private final ImageView _togglePlayButton;
	private final ImageView _fullscreenButton;
	private final SeekBar _seekBar;
	/**
	 * Set at drag start only if the video was PLAYING, and cleared at drag end so each drag starts
	 * false.
	 */
	private boolean _wasPlaying;
	/**
	 * Applied again in onReady once the max is known, because SeekBar clamps progress to its max;
	 * a restored 30000 set while the default max of 100 is in place would read back as 100.
	 */
	private int _seekToWhenReady = 0;

	@Inject ViewFactory _viewFactory;

	public CustomVideoControls(Context context, AttributeSet attr)
	{
		super(context, attr);
		// Injection must run first, since the next lines use _signalFactory and _viewFactory.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();
		// The layout must be inflated before the lookups below, or they find no views.
		_viewFactory.inflateVideoControls(getContext(), this);
		_togglePlayButton = (ImageView)dpsFindViewById(R.id.toggle_play);
		_togglePlayButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clicks before a video view is attached are ignored. The signal carries the
				// opposite of the current state, and nothing here changes playback itself.
				if( _videoView != null )
				{
					if( _videoView.isPlaying() ) // The play state needs to change!
					{
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
					}
					else
					{
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
					}
					setHideTimerEnabled(true);
				}
			}
		});

		_fullscreenButton = (ImageView)dpsFindViewById(R.id.fullscreen);
		_fullscreenButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The signal's payload type is Void, so null is the only value sent.
				_fullscreenClickedSignal.dispatch(null);
				setHideTimerEnabled(true);
			}
		});

		_seekBar = (SeekBar)dpsFindViewById(R.id.seek_bar);
		_seekBar.setOnSeekBarChangeListener(this);
	}

/////////////////////////////////////////////////////////////
///// Meta /////////////////////////////////////////////////
///////////////////////////////////////////////////////////

	protected CustomVideoView _videoView;

	public void setCustomVideoView(CustomVideoView videoView)
	{
		// Detaching from the previous view stops its callbacks from moving this overlay. The new
		// videoView must be non-null, as it is dereferenced right after assignment.
		if( _videoView != null )
		{
			_videoView.removeOnReadyListener(this);
			_videoView.removeOnProgressListener(this);
			_videoView.removeOnPlayStateChangeListener(this);
		}
		_videoView = videoView;
		_videoView.addOnReadyListener(this);
		_videoView.addOnProgressListener(this);
		_videoView.addOnPlayStateChangeListener(this);
	}

	public int getSeekBarProgress()
	{
		return _seekBar.getProgress();
	}

	public void setSeekBarProgress(int progress)
	{
		_seekToWhenReady = progress;
		_seekBar.setProgress(progress);
	}

	/**
	 * When visible, will set a timer to auto hide the controls
	 *
	 * @param enabled true to (re)start the timer, false to cancel it
	 */
	public void setHideTimerEnabled(boolean enabled)
	{
		// While the overlay is not visible this does nothing, including leaving any pending hide
		// in place.
		if( getVisibility() == View.VISIBLE )
		{
			if( enabled )
			{
				// Removing first keeps at most one pending hide, so each interaction pushes hiding
				// to four seconds after the latest one.
				removeCallbacks(_hideControlsRunnable);
				postDelayed(_hideControlsRunnable, 4000); // 4 seconds
			}
			else
			{
				removeCallbacks(_hideControlsRunnable);
			}
		}
	}

	// This is a runnable that will set the controls to invisible
	private Runnable _hideControlsRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			setVisibility(INVISIBLE);
		}
	};

	/**
	 * YES shows icon_fullscreen_no and NO shows icon_fullscreen_yes, while null is rejected
	 * outright.
	 */
	void setFullscreenState(FullscreenState state)
	{
		if( null == state )
		{
			throw new IllegalArgumentException("State must be non-null!");
		}
		if( state == FullscreenState.YES )
		{
			_fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_fullscreen_no));
		}
		else
		{
			_fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_fullscreen_yes));
		}
	}

/////////////////////////////////////////////////////////
///// Delegate Signals ////////////////////////////////
///////////////////////////////////////////////////////

	Signal<IPlayable.PlayState> getTogglePlayClickedSignal()
	{
		return _togglePlayClickedSignal;
	}

	Signal<Void> getFullscreenClickedSignal()
	{
		return _fullscreenClickedSignal;
	}

/////////////////////////////////////////////////////////
///// Adapter Methods /////////////////////////////////
///////////////////////////////////////////////////////

	/**
	 * If you extend this class, this is our way of looking up the views it contains.
	 *
	 * @param id view to find
	 * @return null or View
	 */
	public View dpsFindViewById(int id)
	{
		return findViewById(id);
	}

/////////////////////////////////////////////////////////
///// Listeners ///////////////////////////////////////
///////////////////////////////////////////////////////

	@Override
	public void onReady()
	{
		if( _videoView != null )
		{
			// Using the duration as the max puts seek bar progress in the same units that seekTo
			// and onProgress use.
			_seekBar.setMax(_videoView.getDuration()); // Let's set the max of the seek bar
			_seekBar.setProgress(_seekToWhenReady); // Contract is we could set it before ready when retrieving state
		}
	}

	@Override
	public void onProgress(int progress)
	{
		// Progress set here reaches onProgressChanged with fromUser false, so it does not trigger
		// a seek.
		_seekBar.setProgress(progress);
	}

	@Override
	public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing)
	{
		Resources resources = getResources();
		if( playing == CustomVideoView.OnPlayStateChangeListener.Playing.YES )
		{
			_togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.video_controls_pause_icon));
		}
		else
		{
			_togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.video_controls_play_icon));
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only drags by the user seek, which stops playback progress updates from seeking back
		// into the video.
		if( _videoView != null && fromUser )
		{
			_videoView.seekTo(_seekBar.getProgress(), true);
			setHideTimerEnabled(true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		if( _videoView != null )
		{
			// Any other state leaves _wasPlaying false, yet pause is called either way so the
			// video holds still while dragging.
			if( _videoView.getState() == CustomVideoView.State.PLAYING )
			{
				_wasPlaying = true;
			}
			_videoView.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if( _videoView != null )
		{
			if( _wasPlaying )
			{
				// Resumes only if playback was running when the drag began; a paused video stays
				// paused.
				_videoView.play();
			}
			_wasPlaying = false;
		}
	}
}
