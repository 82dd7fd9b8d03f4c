/*
 * Plays one video overlay in a full-screen activity, taking a shared view model from
 * MediaPlaybackManager and writing the playback state back to it so the in-page player can carry
 * on. Dependencies are injected in the constructor, and the video view and controls are wired up
 * in onCreate. onResume prepares the view, onReady seeks to the stored position and may start
 * playback, and onPause saves the position and play state before unpreparing. Control signals,
 * view callbacks and the model's is-playing signal drive play, pause and closing, and each step is
 * reported to the overlay's analytics tracker.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.analytics.VideoOverlayTracker;
import au.com.nordario.digital.virgindestinations.articlemodel.VideoOverlay;
import au.com.nordario.digital.virgindestinations.collectionview.model.AbstractContentViewModel;
import au.com.nordario.digital.virgindestinations.collectionview.model.VideoOverlayViewModel;
import au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager;
import au.com.nordario.digital.virgindestinations.content.delegates.IPlayable;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.enums.Orientation;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.DpsActivity;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import javax.inject.Inject;

public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener {

    /**
     * These are filled by the application graph in the constructor, so they can be used before
     * onCreate runs.
     */
    @Inject DeviceUtils _deviceUtils;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject ViewFactory _viewFactory;

    /**
     * Set in onCreate from the inflated layout; every callback and lifecycle method after that
     * assumes both are non-null.
     */
    private CustomVideoView _videoView = null;
    private FullscreenCustomVideoControls _videoControls = null;
    private VideoOverlayViewModel _videoViewModel;
    private VideoOverlayTracker _tracker;
    /**
     * Lets onReady auto-start an overlay that is not played in context only on its first ready
     * callback, not on later ones.
     */
    private boolean _isFirstTimeBeingReady = true;
    /**
     * Set on every resume so that the next play tap logs start events again; cleared when onReady
     * starts playback itself.
     */
    private boolean _needsAnalyticsStartEvent = false;

    /**
     * The fullscreen button in the controls closes the activity.
     */
    private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            finish();
        }
    };

    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object sender) {
            // When the shared model stops playing, the view is closed before finishing, so
            // playback ends together with the activity.
            if (sender != this && !_videoViewModel.isPlaying()) {
                _videoView.close();
                finish();
            }
        }
    };

    /**
     * Handles play and pause taps from the controls; any other state throws
     * IllegalArgumentException.
     */
    private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {

        @Override
        public void onDispatch(IPlayable.PlayState data) {
            if (data == IPlayable.PlayState.PLAYING) {
                // The first play tap after a resume first logs a session start and a video start,
                // then the resume event.
                if (_needsAnalyticsStartEvent) {
                    _needsAnalyticsStartEvent = false;
                    _tracker.trackStart(false);
                    _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
                }

                _tracker.trackVideoResume(_videoView.getProgress());
                _videoView.play();
            }
            else if (data == IPlayable.PlayState.PAUSED) {
                _tracker.trackVideoPause(_videoView.getProgress());
                _videoView.pause();
            }
            else {
                throw new IllegalArgumentException("Unexpected play state: " + data);
            }
        }
    };

    /**
     * Read once at construction, so a change to the device setting is not seen by this instance.
     */
    private final boolean _immersiveModeEnabled;

    public FullscreenVideoActivity() {
        // Injection must run first because the next line reads _deviceUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must store the overlay in the manager before launching; without it the
        // activity fails at once.
        _videoViewModel = _mediaManager.getFullscreenVideoOverlay();

        if (_videoViewModel == null) {
            throw new IllegalStateException("View model did not contain the video overlay");
        }

        this._tracker = (VideoOverlayTracker) _videoViewModel.getTracker();

        // Removed again in onDestroy so the shared model stops calling into this activity.
        _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

        VideoOverlay model = _videoViewModel.model;
        ViewGroup contentView = _viewFactory.createFullscreenVideoView(this);
        setContentView(contentView);

        _videoView = (CustomVideoView) contentView.findViewById(R.id.video_view);
        _videoView.setDataUri(model.uri);
        // These listeners route to onReady, onFinishedPlaying and onError below.
        _videoView.addOnReadyListener(this);
        _videoView.addOnFinishedListener(this);
        _videoView.addOnErrorListener(this);

        _videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the video shows or hides the controls only when the overlay allows
                // pausing, so otherwise the controls stay hidden.
                if (_videoViewModel.model.allowPause) {
                    toggleControlVisibility();
                }
            }
        });

        _videoControls = (FullscreenCustomVideoControls) contentView.findViewById(R.id.video_controls);
        _videoControls.setCustomVideoView(_videoView);
        // Controls start hidden and are shown only through toggleControlVisibility.
        _videoControls.setVisibility(View.INVISIBLE);
        _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
        _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

        // A seek time equal to the recorded finish position means the video last played to its
        // end, so the model is reset. For example, both at 30000 leads to reset().
        if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
            _videoViewModel.reset();
        }
    }

    @Override
    public void onReady() {
        adjustVideoControlsPositionInImmersiveMode();

        int seekTime = _videoViewModel.getSeekTime();

        // Restores the stored position on both the video and the seek bar.
        _videoView.seekTo(seekTime, true);
        _videoControls.setSeekBarProgress(seekTime);

        // Plays if the model was already playing, or on the first ready of an overlay not played
        // in context. Example: playInContext false, first ready, not playing, so it logs a video
        // start and plays; on a later ready with isPlaying false it waits for a tap.
        if (_videoViewModel.isPlaying() || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady)) {
            // Start events are logged here, so the next play tap must not log them again.
            _needsAnalyticsStartEvent = false;

            // An overlay not played in context starts fresh; one played in context continues from
            // the page and is logged as a resume.
            if (!_videoViewModel.model.playInContext) {
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            }
            else {
                _tracker.trackVideoResume(_videoView.getProgress());
            }

            _videoView.play();
        }

        _isFirstTimeBeingReady = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rotation changes the real screen size and the navigation bar position, so the controls
        // are placed again.
        adjustVideoControlsPositionInImmersiveMode();
    }

    @Override
    public void onFinishedPlaying() {
        _tracker.trackVideoStop(_videoView.getProgress());
        _tracker.trackStop();

        // Recording where playback ended lets onCreate detect a finished video next time.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        _videoViewModel.reset();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Progress is saved only from a prepared view, without dispatching, so no listeners fire
        // while pausing.
        if (_videoView.isPrepared()) {
            _videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);

            // On rotation or finishing the real play state is kept so playback can go on
            // afterwards; going to the background stores it as paused.
            if (isChangingConfigurations() || isFinishing()) {
                _videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, AbstractContentViewModel.DispatchChange.NO);
            }
            else {
                _videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.NO);
            }
        }

        if (_videoView.getState() == CustomVideoView.State.PLAYING) {
            _tracker.trackVideoPause(_videoView.getProgress());
            _videoView.pause();
        }

        // Releases playback; onResume prepares the view again.
        _videoView.unprepare();
    }

    @Override
    protected void onResume() {
        super.onResume();

        _needsAnalyticsStartEvent = true;
        _videoView.prepare();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // On a real close, the saved play state and position are dispatched again with YES so
        // listeners of the shared model pick them up.
        if (isFinishing()) {
            _videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, AbstractContentViewModel.DispatchChange.YES);
            _videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, AbstractContentViewModel.DispatchChange.YES);

            if (!_videoViewModel.model.playInContext) {
                _tracker.trackVideoStop(_videoView.getProgress());
                _tracker.trackStop();
            }
        }

        _videoView.close();
        _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animation resources turn off the transition animation when closing.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Restart the activity when a new intent arrives.
        recreate();
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);
        // An error is handled like reaching the end: stop events, finish position, reset and
        // close.
        onFinishedPlaying();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event reaches the views first; the hide timer is then paused while a finger is down
        // and re-armed on release, so visible controls stay up during interaction.
        boolean handled = super.dispatchTouchEvent(ev);

        if (_videoControls.getVisibility() == View.VISIBLE) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                _videoControls.setHideTimerEnabled(false);
            }
            else if (ev.getAction() == MotionEvent.ACTION_UP) {
                _videoControls.setHideTimerEnabled(true);
            }
        }

        return handled;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Going to the background ends the analytics session here; rotation does not, and closing
        // is handled in onDestroy.
        if (!isChangingConfigurations() && !isFinishing()) {
            _tracker.trackVideoStop(_videoView.getProgress());
            _tracker.trackStop();
        }
    }

    private void toggleControlVisibility() {
        _tracker.trackStart(false);

        // The hide timer is turned off before hiding and on after showing, so it only runs while
        // the controls are visible.
        if (_videoControls.getVisibility() == View.VISIBLE) {
            _videoControls.setHideTimerEnabled(false);
            _videoControls.setVisibility(View.INVISIBLE);
        }
        else {
            _videoControls.setVisibility(View.VISIBLE);
            _videoControls.setHideTimerEnabled(true);
        }
    }

    @SuppressLint("NewApi")
    private void adjustVideoControlsPositionInImmersiveMode() {
        if (_immersiveModeEnabled) {
            Point deviceScreenSize = new Point();
            // getRealSize includes the system bar area, so the controls are placed by an absolute
            // top margin from the full display height.
            getWindowManager().getDefaultDisplay().getRealSize(deviceScreenSize);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                _videoControls.getHeight()
            );

            // In portrait or on tablets the controls are lifted by the navigation bar height, e.g.
            // 1920 - 150 - 126 gives a top margin of 1644; in landscape on a phone they get a
            // right margin of the bar's width. With TalkBack on, both offsets are 0.
            if (Orientation.PORTRAIT == _deviceUtils.getCurrentOrientation() || MainApplication.isTablet()) {
                int softNavigationBarHeight = !_deviceUtils.isTalkbackEnabled() ? _deviceUtils.getSoftNavigationBarHeight() : 0;
                params.topMargin = deviceScreenSize.y - _videoControls.getHeight() - softNavigationBarHeight;
            }
            else {
                params.topMargin = deviceScreenSize.y - _videoControls.getHeight();
                params.rightMargin = !_deviceUtils.isTalkbackEnabled() ? _deviceUtils.getSoftNavigationBarWidth() : 0;
            }

            _videoControls.setLayoutParams(params);
        }
    }
}
