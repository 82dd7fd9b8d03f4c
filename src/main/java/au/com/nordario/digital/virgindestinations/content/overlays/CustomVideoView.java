package au.com.nordario.digital.virgindestinations.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * {@code ViewGroup} that encapsulates the lifecycle of video playback.
 */
public class CustomVideoView extends ViewGroup implements  MediaPlayer.OnCompletionListener,
                                                                MediaPlayer.OnErrorListener,
                                                                MediaPlayer.OnPreparedListener,
                                                                TextureView.SurfaceTextureListener {

    /**
     * Enumerates the possible states in which the {@code VideoView} can live.
     */
    public enum State {

        /**
         * This {@code VideoView} is not prepared to play.
         */
        UNPREPARED, 

        /**
         * This {@code VideoView} is currently in the process of preparing a video to be played.
         */
        PREPARING,

        /**
         * This {@code VideoView} is prepared and ready to play.
         */
        READY,

        /**
         * The video is prepared, ready to play from where it was paused, but it is actively not playing back.
         */
        PAUSED,

        /**
         * The video is prepared and actively playing.
         */
        PLAYING
    }

    /**
     * Listener for receiving callbacks when the {@code VideoView} has finished preparing everything necessary to start
     * playing video.
     */
    public interface OnReadyListener {

        /**
         * Callback method for receiving a callback when the {@code VideoView} has finished preparing everything
         * necessary to start playing video.
         */
        public void onReady();
    }

    /**
     * Listener for receiving callbacks when a video has finished playing.
     */
    public interface OnFinishedListener {

        /**
         * Callback method for receiving a callback when a video has finished playing.
         */
        public void onFinishedPlaying();
    }

    /**
     * Listener for receiving callbacks when the playback progress through a video has been updated.
     */
    public interface OnProgressListener {

        /**
         * Callback method for receiving a callback when the playback progress through a video has been updated.
         * @param progress The playback progress through the video.
         */
        public void onProgress(int progress);
    }

    /**
     * Listener for receiving callbacks when an error has occurred in the video playback.
     */
    public interface OnErrorListener {

        /**
         * Callback method for receiving a callback when an error has occurred in the video playback.
         * @param mp The {@code MediaPlayer} that had the error.
         * @param what The type of error that has occurred.
         * @param extra An extra code, specific to the error. Typically implementation dependent.
         */
        public void onError (MediaPlayer mp, int what, int extra);
    }

    /**
     * Listener for receiving callbacks when the play-state of the {@code VideoView} changes.
     */
    public interface OnPlayStateChangeListener {


        /**
         * Enumerates the two possible values to respond to when the play-state changes.
         */
        enum Playing {
            YES,
            NO
        }
        /**
         * Callback method for responding to a change in the play-state of the {@code VideoView}.
         * @param isPlaying {@code YES} if the {@code VideoView} is playing, {@code NO} if
         * it is not.
         */
        public void onPlayStateChange(Playing isPlaying);
    }

    @Inject
    MediaUtils _mediaUtils;

    @Inject
    SignalFactory _signalFactory;

    private MediaPlayer _mediaPlayer = null;
    private Surface _surface = null;
    private TextureView _textureView = null;
    private Uri _dataUri = null;
    private Dimension _size = null;
    private State _state = null;
    private int _seekProgress = 0;
    /**
     * Set when play() is called before preparation finishes, and by onDetachedFromWindow() to
     * resume after re-attach. onPrepared() consumes it with getAndSet(false), so it starts
     * playback at most once. pause() clears it.
     */
    private AtomicBoolean _needsPlayOnPrepared = new AtomicBoolean(false);
    private Dimension _videoDimensions = null;
    private boolean _shouldRequestAudioFocus;
    private int _videoDuration = 0;
    private Bitmap _screenshot = null;
    /**
     * Reused on every dispatchDraw() so no Rect is allocated per frame.
     */
    private final Rect _screenshotCanvasRect = new Rect(0,0,0,0);

    private Runnable _progressUpdate = new Runnable() {
        @Override
        public void run() {
            sendProgressUpdate();
        }
    };

    private boolean _hasDeviceAudioFocus = false;
    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;
    private final AudioManager _audioManager;
    private final List<OnReadyListener> _readyListeners;
    private final List<OnFinishedListener> _finishedListeners;
    private final List<OnProgressListener> _progressListeners;
    private final List<OnErrorListener> _errorListeners;
    private final List<OnPlayStateChangeListener> _playStateChangeListeners;

    private AudioManager.OnAudioFocusChangeListener _onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {

                // Full volume is restored here after a AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK loss
                // lowered it to 0.2.
                case AudioManager.AUDIOFOCUS_GAIN:

                    DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _dataUri);
                    if (_mediaPlayer != null) {
                        _mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:

                    DpsLog.d(DpsLogCategory.AUDIO, "Permanently lost audio focus. Pausing the video. %s", _dataUri);
                    pause();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                    DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Pausing the video. %s", _dataUri);
                    pause();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                    DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _dataUri);
                    if (_mediaPlayer != null) {
                        _mediaPlayer.setVolume(0.2f, 0.2f);
                    }
                    break;

                default:
                    DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _dataUri);
                    break;
            }
        }
    };

    /**
     * Constructor to instantiate the {@code VideoView} from XML. It takes no other parameters.
     * @param context The {@code Context} for this instance of the {@code VideoView}.
     * @param attrs   {@code Attributes} built from the resource XML.
     */
    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Must run before the two lines below, which read the injected _signalFactory and
        // _mediaUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        _audioManager = _mediaUtils.getAudioManager();

        setState(State.UNPREPARED);
        // Non-null until setDataUri() replaces it.
        _dataUri = Uri.parse("");
        _size = Dimension.NULL;

        _readyListeners = new ArrayList<>();
        _finishedListeners = new ArrayList<>();
        _progressListeners = new ArrayList<>();
        _errorListeners = new ArrayList<>();
        _playStateChangeListeners = new ArrayList<>();

        setSoundEffectsEnabled(false);
    }

    /**
     * Prepare the video for playing.
     * @see #play() play()
     * @see #pause() pause()
     * @see #seekTo(int msec, boolean allowPrepare) seekTo(int msec, boolean allowPrepare)
     * @see #unprepare() unprepare()
     */
    public void prepare() {

        // Acts only from UNPREPARED, so repeat calls while PREPARING or prepared do nothing.
        if (_state == State.UNPREPARED) {

            setState(State.PREPARING);

            // The first call only adds the TextureView. The MediaPlayer is created later, in
            // onSurfaceTextureAvailable(). Later calls reuse the view. If its SurfaceTexture is
            // still null, createMediaPlayer() does nothing and the state stays PREPARING until the
            // surface arrives.
            if (_textureView == null) {

                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                             ViewGroup.LayoutParams.MATCH_PARENT);

                _textureView = new TextureView(getContext());
                _textureView.setLayoutParams(params);
                _textureView.setSurfaceTextureListener(this);

                // Scale by a near-identity factor.
                _textureView.setScaleX(1.00001f);

                addView(_textureView);

            } else {
                createMediaPlayer(_textureView.getSurfaceTexture());
            }
        }
    }

    /**
     * Reverses the effects of {@link #prepare() prepare()}, thus it can also be used before {@link #close() close()}
     * to free up memory and return the {@code VideoView} to a state where it can be re-prepared.
     * @see #prepare() prepare()
     * @see #close() close()
     */
    public void unprepare() {
        // Stores the current position in _seekProgress before the player is released, so the next
        // onPrepared() seeks back to it.
        updateProgress();

        if (_mediaPlayer != null) {
            // The last frame is kept and drawn by dispatchDraw() over the empty texture until the
            // next playback replaces it.
            takeScreenshot();
            _mediaPlayer.release();
            _mediaPlayer = null;
        }

        abandonAudioFocus();

        setState(State.UNPREPARED);
    }

    private void abandonAudioFocus() {
        if (_hasDeviceAudioFocus) {
            _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);
            _hasDeviceAudioFocus = false;
        }
    }

    private void takeScreenshot() {
        // getBitmap() is only tried on API levels above 17, and only while the TextureView has a
        // surface.
        if (Build.VERSION.SDK_INT > 17 && _textureView.isAvailable()) {

            try {
                _screenshot = _textureView.getBitmap();
            } catch (Throwable t) {
                // If a screenshot can't be taken, the view might be black on the next playback, but this doesn't stop
                // the video from continuing to work.
                DpsLog.e(DpsLogCategory.VIDEO, t, "Failed to generate a video snapshot. This may result in a black screen.");
            }
        }
    }

    /**
     * Closes down the {@code VideoView} in a finalized manner, so that no resources remain in limbo.
     */
    public void close() {

        // The player is released before the Surface it renders into. Then the screenshot, view and
        // surface are dropped, so a later prepare() builds everything again.
        if (_mediaPlayer != null) {
            if (_state != State.UNPREPARED) {
                _mediaPlayer.release();
            }
            _mediaPlayer = null;
        }

        if (_screenshot != null) {
            _screenshot.recycle();
            _screenshot = null;
        }

        if (_textureView != null) {
            _textureView.setKeepScreenOn(false);
            removeView(_textureView);
            _textureView = null;
        }

        if (_surface != null) {
            _surface.release();
            _surface = null;
        }

        abandonAudioFocus();

        setState(State.UNPREPARED);
    }

    /**
     * Begin playback of the video. If the video has not been prepared yet, preparation is started and playback
     * begins once it is prepared.
     * @see #prepare() prepare()
     * @see #pause() pause()
     */
    public void play() {
        // When not prepared, the request is remembered. From UNPREPARED it starts preparing; while
        // PREPARING it returns, and onPrepared() calls play() again. Note that the UNPREPARED path
        // still falls through to the keep-screen-on and progress lines below.
        if (!isPrepared()) {

            _needsPlayOnPrepared.set(true);

            if (_state == State.UNPREPARED) {
                prepare();
            } else {
                return;
            }
        } else {
            if (_state == State.PLAYING) {
                return;
            }

            if (_screenshot != null) {
                _screenshot.recycle();
                _screenshot = null;
            }

            // Focus is requested at most once per hold, and only when onPrepared() set
            // _shouldRequestAudioFocus. Volume is reset to full even if the request is refused.
            if (!_hasDeviceAudioFocus && _shouldRequestAudioFocus) {

                int response = _audioManager.requestAudioFocus(_onAudioFocusChangeListener,
                                                              AudioManager.STREAM_MUSIC,
                                                              AudioManager.AUDIOFOCUS_GAIN);

                if (response == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    _hasDeviceAudioFocus = true;
                } else {
                    DpsLog.e(DpsLogCategory.AUDIO, "Request for audio focus refused. %s", _dataUri);
                }

                _mediaPlayer.setVolume(1.0f, 1.0f);
            } else {
                DpsLog.i(DpsLogCategory.AUDIO, "Audio focus NOT requested. Either we already have audio focus (%s) or the video does not have an audio track (%s). %s", _hasDeviceAudioFocus, _shouldRequestAudioFocus, _dataUri);
            }

            _mediaPlayer.start();
            setState(State.PLAYING);
        }

        _textureView.setKeepScreenOn(true);

        // Starts the 300 ms progress loop. sendProgressUpdate() re-posts itself only while
        // PLAYING, so the loop ends on pause, completion or unprepare.
        postDelayed(_progressUpdate, 300);
    }

    /**
     * Pause the video during playback.
     * @see #play() play()
     */
    public void pause() {
        // Cancels a pending play, so a video still PREPARING will not start by itself once
        // onPrepared() runs.
        _needsPlayOnPrepared.set(false);

        if (_state == State.PLAYING && _mediaPlayer != null) {
            _mediaPlayer.pause();
            takeScreenshot();
            _textureView.setKeepScreenOn(false);
            setState(State.PAUSED);
        }

        // Focus is abandoned even when the video was not PLAYING. _hasDeviceAudioFocus is cleared
        // only when the abandon is granted, so a failed abandon keeps play() from requesting focus
        // again.
        if (_shouldRequestAudioFocus) {

            int abandonResponse = _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);

            if (_hasDeviceAudioFocus) {
                switch (abandonResponse) {

                    case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:

                        DpsLog.v(DpsLogCategory.AUDIO, "Just abandoned audio focus. %s", _dataUri);
                        _hasDeviceAudioFocus = false;
                        break;

                    case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                        DpsLog.e(DpsLogCategory.AUDIO, "Unable to abandon audio focus. %s", _dataUri);
                        break;

                    default:
                        DpsLog.e(DpsLogCategory.AUDIO, "Unexpected abandonAudioFocus response: %d. %s", abandonResponse, _dataUri);
                        break;
                }
            }
        }
    }

    /**
     * Seek the video to a specific position. The position can be any value between 0 and the total duration of the
     * video.
     * @param msec    The new target position in the video, in milliseconds.
     * @param allowPrepare A flag that indicates whether seekTo should call {@link #prepare() prepare()} in the event
     *                     that the video has not been prepared yet.
     * @see #prepare() prepare()
     * @see #play() play()
     * @see #pause() pause()
     */
    public void seekTo(int msec, boolean allowPrepare) {

        // Always stored. getProgress() returns it while unprepared, and onPrepared() seeks to it.
        _seekProgress = msec;

        if (!isPrepared()) {

            // The stored _seekProgress value is applied in onPrepared().
            if (_state == State.UNPREPARED && allowPrepare) {

                prepare();
            }
        } else {

            _mediaPlayer.seekTo(msec);
            // Sends listeners the new position at once instead of waiting for the next 300 ms
            // tick.
            post(_progressUpdate);
        }
    }

    /**
     * Register a listener for receiving callbacks when the {@code VideoView} has finished preparing everything
     * necessary to start playing video.
     * @param listener The listener that will be called.
     */
    public void addOnReadyListener(OnReadyListener listener) {
        _readyListeners.add(listener);
    }

    /**
     * Register a listener for receiving callbacks when a video has finished playing.
     * @param listener The listener that will be called.
     */
    public void addOnFinishedListener(OnFinishedListener listener) {
        _finishedListeners.add(listener);
    }

    /**
     * Register a listener for receiving callbacks when the playback progress through a video has been updated.<br>
     * <br>
     * Note: while the {@code VideoView} is playing, progress updates are sent to listeners every 300 milliseconds.
     * @param listener The listener that will be called.
     */
    public void addOnProgressListener(OnProgressListener listener) {
        _progressListeners.add(listener);
    }

    /**
     * Register a listener for receiving callbacks when an error has occurred in the video playback.
     * @param listener The listener that will be called.
     */
    public void addOnErrorListener(OnErrorListener listener) {
        _errorListeners.add(listener);
    }

    /**
     * Register a listener for receiving callbacks when the play-state of the {@code VideoView} changes.
     * @param listener The listener that will be called.
     */
    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateChangeListeners.add(listener);
    }

    /**
     * Unregister a listener added with {@link #addOnReadyListener(OnReadyListener listener) addOnReadyListener}.
     * @param listener The listener that should be removed.
     */
    public void removeOnReadyListener(OnReadyListener listener) {
        _readyListeners.remove(listener);
    }

    /**
     * Unregister a listener added with {@link #addOnProgressListener(OnProgressListener listener) addOnProgressListener}.
     * @param listener The listener that should be removed.
     */
    public void removeOnProgressListener(CustomVideoView.OnProgressListener listener) {
        _progressListeners.remove(listener);
    }

    /**
     * Unregister a listener added with
     * {@link #addOnPlayStateChangeListener(OnPlayStateChangeListener listener) addOnPlayStateChangeListener}.
     * @param listener The listener that should be removed.
     */
    public void removeOnPlayStateChangeListener(CustomVideoView.OnPlayStateChangeListener listener) {
        _playStateChangeListeners.remove(listener);
    }

    /**
     * Get the position that the video will begin or has been seeked to playback from.
     * @return The current position, in milliseconds, for the video.
     */
    public int getProgress() {
        // Before preparation, and after unprepare(), this reports the last stored or seeked
        // position.
        return (isPrepared() && _mediaPlayer != null) ? _mediaPlayer.getCurrentPosition() : _seekProgress;
    }

    /**
     * Get the URI for the data file.
     * @return The URI for the data file.
     */
    public Uri getDataUri() {
        return _dataUri;
    }

    /**
     * Get the displayed size of the video in the {@code VideoView}. 
     * @return The displayed video size, in pixels.
     */
    public Dimension getDisplayedVideoSize() {
        return _size;
    }

    /**
     * Get the {@code State} of the {@code VideoView}.
     * @return The current {@code State} of the {@code VideoView}.
     */
    public State getState() {
        return _state;
    }

    /**
     * Get the total duration of video to play, in milliseconds.
     * @return The total length of the video to be played, if known.
     */
    public int getDuration() {

        // Cached so the last known duration survives unprepare(). It is 0 until the first
        // successful preparation.
        if (isPrepared()) {
            _videoDuration = _mediaPlayer.getDuration();
        }
        return _videoDuration;
    }

    /**
     * Set the URI for the data file.
     * @param uri The URI for the data file.
     */
    public void setDataUri(Uri uri) {
        this._dataUri = uri;
    }

    /**
     * Set the displayed size of the video in the {@code VideoView}.
     * @param size The displayed size of the video, in pixels.
     */
    public void setSize(Dimension size) {
        this._size = size;
    }

    /**
     * Check if the {@code VideoView} is prepared to play a video.
     * @return {@code TRUE} if the {@code VideoView} is prepared, {@code FALSE} if not.
     */
    public boolean isPrepared() {
        // READY, PAUSED and PLAYING all count as prepared, with _mediaPlayer set.
        return _state != State.UNPREPARED && _state != State.PREPARING;
    }

    /**
     * Check if the {@code VideoView} is playing a video or will start playing once prepared.
     * @return {@code TRUE} if the {@code VideoView} is playing or set to play once prepared, {@code FALSE} if not.
     */
    public boolean isPlaying() {
        // Also true for a play request still waiting on preparation.
        return _state == State.PLAYING || _needsPlayOnPrepared.get();
    }

     Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }

    /**
     * Runs on the UI thread via post()/postDelayed(). It reschedules itself every 300 ms only
     * while PLAYING.
     */
    private void sendProgressUpdate() {

        updateProgress();
        if (_state == State.PLAYING) {
            postDelayed(_progressUpdate, 300);
        }
    }

    private void updateProgress() {

        _seekProgress = getProgress();
        for (OnProgressListener listener : _progressListeners) {
            listener.onProgress(_seekProgress);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onPrepared(final MediaPlayer player) {

        // Ignores a prepared callback that arrives after unprepare() or close() has reset the
        // state.
        if (_state != State.UNPREPARED) {
            if (_mediaPlayer != player) {
            }

            boolean forceInvalidate = false;

            // The screenshot was covering the view since the last unprepare(). Now that a new
            // player is ready it is dropped, and the visibility toggle below forces the texture to
            // be redrawn without it.
            if (_screenshot != null) {
                forceInvalidate = true;
                _screenshot.recycle();
                _screenshot = null;
            }

            // Restores the position saved by unprepare() or requested through seekTo() before
            // preparation.
            _mediaPlayer.seekTo(_seekProgress);
            post(_progressUpdate);

            if (forceInvalidate) {
                _textureView.setVisibility(View.INVISIBLE);
                _textureView.setVisibility(View.VISIBLE);
            }

            // getTrackInfo() needs API 16. Below that, audio focus is always handled. Above it,
            // only a track of type 2 turns it on for play() and pause().
            if (Build.VERSION.SDK_INT > 15) {
                MediaPlayer.TrackInfo[] trackInfos = _mediaPlayer.getTrackInfo();

                for (MediaPlayer.TrackInfo trackInfo : trackInfos) {

                    if (trackInfo.getTrackType() == 2) {

                        _shouldRequestAudioFocus = true;
                        break;
                    }
                }
            } else {
                _shouldRequestAudioFocus = true;
            }
            // READY is set before listeners run and before play() below, so both see a prepared
            // view.
            setState(State.READY);

            for (OnReadyListener listener : _readyListeners) {
                listener.onReady();
            }

            // The flag is cleared before play() runs, so play() cannot loop back into a
            // pending-play path.
            if (_needsPlayOnPrepared.getAndSet(false)) {

                play();
            }

            // Video dimensions are now known, so measuring can switch from the full view to the
            // aspect-fitted size.
            requestLayout();
        }
    }

    @Override
    public boolean onError (MediaPlayer mp, int what, int extra) {

        // Each registered listener is called, in order, with the player's error codes.
        for (OnErrorListener listener : _errorListeners) {
            listener.onError(mp, what, extra);
        }

        // Returning true marks the error as handled, so onCompletion is not called.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer player) {

        // Returns a playing video to READY, which notifies Playing.NO and stops the progress loop.
        // A later play() starts the player again.
        if (isPrepared()) {
            _textureView.setKeepScreenOn(false);
            setState(State.READY);
        }
        for (OnFinishedListener listener : _finishedListeners) {
            listener.onFinishedPlaying();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        createMediaPlayer(surfaceTexture);
    }

    /**
     * Does nothing once the state is back to UNPREPARED, such as a surface arriving after close(),
     * or without a texture. An exception is logged and reported to the error listeners, and the
     * state goes back to UNPREPARED so a later prepare() can try again.
     */
    private void createMediaPlayer(SurfaceTexture surfaceTexture) {
        try {

            if (_state != State.UNPREPARED && surfaceTexture != null) {
                // Dispatched before the new player exists, so receivers run while _mediaPlayer
                // still holds the previous value.
                _creatingMediaPlayerSignal.dispatch(this);

                _mediaPlayer = new MediaPlayer();
                _mediaPlayer.setOnCompletionListener(this);
                _mediaPlayer.setOnErrorListener(this);
                _mediaPlayer.setOnPreparedListener(this);
                _mediaPlayer.setDataSource(getContext(), _dataUri);

                // A new Surface wraps each texture. The previous one is released first so it is
                // not leaked.
                if (_surface != null) {
                    _surface.release();
                }

                _surface = new Surface(surfaceTexture);
                _mediaPlayer.setSurface(_surface);

                _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                _mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.VIDEO, e, "Exception thrown while preparing MediaPlayer. %s", _dataUri);
            onError(_mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            if (_mediaPlayer != null) {
                _mediaPlayer.release();
                _mediaPlayer = null;
            }
            setState(State.UNPREPARED);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if ( _textureView != null
                && Build.VERSION.SDK_INT < 17 && _textureView.getVisibility() == View.VISIBLE) {

            /*
             * NOTE: Workaround for older API levels, where a size change of the surface texture
             *       can leave the texture view drawn with a broken transformation. Toggling the
             *       visibility forces it to be redrawn.
             */

            _textureView.setVisibility(View.INVISIBLE);
            _textureView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true tells the TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Read before unprepare(), which resets the state to UNPREPARED. A video that was playing
        // is then marked to resume: onAttachedToWindow() re-prepares it and onPrepared() starts
        // it.
        State previousState = _state;
        unprepare();
        if (previousState == State.PLAYING) {
            _needsPlayOnPrepared.set(true);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_needsPlayOnPrepared.get()) {
            prepare();
        }
    }

    /**
     * Listeners are notified before _state changes, so getState() inside a callback still returns
     * the old state. YES is sent only on entering PLAYING, and NO only on leaving it.
     */
    private void setState(State newState) {
        if (_state != newState) {
            if (newState == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.YES);
            } else  if (_state == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.NO);
            }
            _state = newState;
        }
    }

    private void notifyOfPlayStateChange(OnPlayStateChangeListener.Playing playing) {
        for (OnPlayStateChangeListener listener : _playStateChangeListeners) {
            listener.onPlayStateChange(playing);
        }
    }


    /**
     * Fits the video inside the measured view, keeping its aspect ratio. Example: a 1080x1920 view
     * and a 1280x720 video give ratios 0.84375 and 2.667. The smaller ratio gives 1080x608 (607.5
     * rounded). The result is null until the video is prepared and the view has been measured.
     */
    private Dimension getScaledVideoDimensions() {

        if (_videoDimensions == null && isPrepared()) {
            // Read once and kept. Later calls reuse these dimensions without asking the player
            // again.
            _videoDimensions = new Dimension(_mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
        }

        if (_videoDimensions != null) {
            float viewWidth = getMeasuredWidth();
            float viewHeight = getMeasuredHeight();

            if (viewWidth > 0 && viewHeight > 0) {

                float widthRatio = viewWidth / _videoDimensions.width;
                float heightRatio = viewHeight / _videoDimensions.height;
                float ratio = Math.min(widthRatio, heightRatio);

                int scaledWidth = Math.round(_videoDimensions.width * ratio);
                int scaledHeight = Math.round(_videoDimensions.height * ratio);

                return new Dimension(scaledWidth, scaledHeight);
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Takes the spec sizes whatever the measure mode is, so the view fills what its parent
        // offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        if (_textureView != null) {
            Dimension scaledDimensions = getScaledVideoDimensions();

            if (scaledDimensions == null) {
                _textureView.measure(width, height);
            } else {
                _textureView.measure(scaledDimensions.width, scaledDimensions.height);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (_textureView != null) {

            Dimension scaledDimensions = getScaledVideoDimensions();

            if (scaledDimensions == null) {
                _textureView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
            } else {

                // Centres the fitted video. Example: a 1920 px height with 608 px of video gives
                // top = (1920 - 608) / 2 = 656.
                int left = Math.round((getMeasuredWidth() - scaledDimensions.width) / 2);
                int top = Math.round((getMeasuredHeight() - scaledDimensions.height) / 2);

                _textureView.layout(left, top, left + scaledDimensions.width, top + scaledDimensions.height);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Drawn after the children so the saved frame covers the TextureView until onPrepared()
        // drops it.
        if (_screenshot != null) {

            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            Dimension scaledDimensions = getScaledVideoDimensions();

            if (scaledDimensions == null) {
                _screenshotCanvasRect.set(0,0,width, height);
            } else {

                // Uses the same centring as onLayout(), so the screenshot lines up exactly with
                // the texture.
                int left = Math.round((width - scaledDimensions.width) / 2);
                int top = Math.round((height - scaledDimensions.height) / 2);

                _screenshotCanvasRect.set(left, top, left + scaledDimensions.width, top + scaledDimensions.height);
            }
            canvas.drawBitmap(_screenshot, null, _screenshotCanvasRect, null);
        }
    }
}
