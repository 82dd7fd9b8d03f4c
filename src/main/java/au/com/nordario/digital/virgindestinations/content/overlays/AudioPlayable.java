package au.com.nordario.digital.virgindestinations.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.articlemodel.AudioOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.OnEventOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.OverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.PauseOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.StartOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.StopOverlayAction;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionFragment;
import au.com.nordario.digital.virgindestinations.content.IPlayableContent;
import au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager;
import au.com.nordario.digital.virgindestinations.content.delegates.ContentPlayDelegate;
import au.com.nordario.digital.virgindestinations.content.delegates.IPlayable;
import au.com.nordario.digital.virgindestinations.content.overlays.binding.IOverlayActionTarget;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.utils.MediaUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.CalledFromWrongThreadException;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

/**
 * Wraps one audio overlay around a lazily created MediaPlayer. All IPlayable calls except
 * changeVolume must come from the main thread, and the player exists only between play() and
 * reset()/release().
 */
public class AudioPlayable
        implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
                    MediaPlayer.OnPreparedListener, IPlayableContent, IOverlayActionTarget {

	// MEMBERS ----------------------------------------------------------------
	private final MediaUtils _mediaUtils;
	private final AudioManager _audioManager;
	private final AudioOverlay _audioOverlay;
	private final Article _article;
	private final CollectionFragment _fragment;
	private final MediaPlaybackManager _mediaPlaybackManager;
	private final IPlayable _playDelegate;
	private final ThreadUtils _threadUtils;
	private MediaPlayer _mediaPlayer = null;
	/**
	 * Position in milliseconds. It survives release() so that the next prepare can seek back to
	 * it, and only reset() zeroes it.
	 */
	private int _seekProgress = 0;
	private int _duration = 0;
	private final int _pauseAssetCount;
	private boolean _hasDeviceAudioFocus = false;
	private boolean _isMediaPlayerPrepared = false;
	private ProgressListener _progressListener = null;
	/**
	 * Poll period in milliseconds for the progress runnable. onPrepared may shorten it so that no
	 * pause point is skipped between two polls.
	 */
	private int _progressUpdateInterval = 314;

	/**
	 * Reposts itself only while the player reports playing, so polling stops on its own after
	 * pause, completion or release.
	 */
	private final Runnable _progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (_progressListener != null) {
				if (_mediaPlayer != null && _isMediaPlayerPrepared) {
					boolean isPlaying = false;
					try {
						isPlaying = _mediaPlayer.isPlaying();
						_seekProgress = _mediaPlayer.getCurrentPosition();
					} catch (IllegalStateException exception) {
						// The media player may be in an invalid state; report the last known progress
					}

					_progressListener.onProgress(isPlaying, _seekProgress, _duration);

					if (isPlaying) {
						_threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
					}
				} else {
					_progressListener.onProgress(false, _seekProgress, _duration);
				}
			}
		}
	};

	// CONSTRUCTORS -----------------------------------------------------------
	/**
	 * Creates an instance of {@link AudioPlayable}.
	 *
	 * @param article The {@link Article} the specified audio belongs to.
	 * @param audioOverlay The {@link AudioOverlay} to wrap this {@link AudioPlayable} around.
	 * @param pauseAssetCount The amount of assets that contains a pause action for every unique point
	 *                        of pause in the article. This can be used to calculate the seek duration
	 *                        of the audio.
	 * @param threadUtils The {@link ThreadUtils}.
	 * @param mediaUtils The {@link MediaUtils}.
	 * @param mediaPlaybackManager The {@link MediaPlaybackManager}.
	 * @param fragment The fragment that created this {@link AudioPlayable}.
	 */
    public AudioPlayable(Article article, AudioOverlay audioOverlay, int pauseAssetCount,
                         ThreadUtils threadUtils, MediaUtils mediaUtils,
                         MediaPlaybackManager mediaPlaybackManager, CollectionFragment fragment) {
        // Save pause asset count, thread utils and media utils
        _pauseAssetCount = pauseAssetCount;
		_threadUtils = threadUtils;
		_mediaUtils = mediaUtils;
		_audioManager = _mediaUtils.getAudioManager();
		_mediaPlaybackManager = mediaPlaybackManager;
		_article = article;
		_fragment = fragment;

        // Initialize audio overlay
        _audioOverlay = audioOverlay;

        // Each override lets the base delegate decide the state change first and touches the
        // MediaPlayer only when super reports success.
        _playDelegate = new ContentPlayDelegate(this) {
            @Override
            public boolean play() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call play() on main thread");
                }

                // When no player exists yet, playback starts later in onPrepared, not here.
                if (super.play()) {
                    if (_mediaPlayer == null) {
                        try {
                            // Register as background audio or as focus content
							DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s", _audioOverlay.continuePlayingInBackground, _audioOverlay.id);

							// Background audio and focus content are registered differently so the
							// playback manager can treat them apart.
							if (_audioOverlay.continuePlayingInBackground) {
								_mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
							} else {
								_mediaPlaybackManager.setFocusContent(AudioPlayable.this, _fragment);
							}

                            // Prepare the media player
							_mediaPlayer = _mediaUtils.getMediaPlayer();
                            _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                            _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                            _mediaPlayer.setOnPreparedListener(AudioPlayable.this);
                            _mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
                            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // prepareAsync returns at once; onPrepared completes the start if the
                            // play state is still PLAYING by then.
                            _mediaPlayer.prepareAsync();
                        } catch (Exception exception) {
                            DpsLog.e(DpsLogCategory.AUDIO, exception, "Failed to setDataSource for overlay %s", _audioOverlay.id);

                            // Any setup failure drops the half-built player, so the next play()
                            // starts again from a null player.
                            reset();
                            release();
                        }
                    } else if (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
                        gainFocusAndStartPlaying();
                    }
                } else {
                    return false;
                }

                return true;
            }

            @Override
            public boolean pause() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call pause() on main thread");
                }

                if (super.pause()) {
                    if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                        DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);


                        _mediaPlayer.pause();
                    }
                } else {
                    return false;
                }

                return true;
            }

            @Override
            public void release() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call release() on main thread");
                }

                // The base release runs before the player is torn down.
                super.release();

				if (_mediaPlayer != null) {
					DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);

					if (_progressListener != null) {
						_progressListener.onProgress(false, _seekProgress, _duration);
					}

					// The position is read before release(), because a released player can no
					// longer report it.
					_seekProgress = _mediaPlayer.getCurrentPosition();
					_mediaPlayer.release();
					_mediaPlayer = null;
					_isMediaPlayerPrepared = false;
					abandonFocus();
				}
            }

            @Override
            public boolean reset() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call reset() on main thread");
                }

				// Zeroed before the notification and before the base check, so listeners see 0
				// even when super.reset() refuses.
				_seekProgress = 0;

				if (_progressListener != null) {
					_progressListener.onProgress(false, _seekProgress, _duration);
				}

                if (super.reset()) {
                    DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);

					if (_mediaPlayer != null) {
						_mediaPlayer.release();
						_mediaPlayer = null;
						_isMediaPlayerPrepared = false;
						abandonFocus();
					}
                } else {
                    return false;
                }

                return true;
            }

            @Override
            public boolean changeVolume(float volume) {
                if (super.changeVolume(volume)) {
                    // Before prepare the volume is stored only; onPrepared applies it from
                    // getVolume().
                    if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                        _mediaPlayer.setVolume(volume, volume);
                    }

                    return true;
                }
                return false;

            }
        };
    }

	/**
	 * Sets the progress listener for the {@link AudioPlayable}.
	 *
	 * @param listener The {@link ProgressListener} to set.
	 */
    public void setProgressListener(ProgressListener listener) {
		_progressListener = listener;

		if (_progressListener != null) {
			// An immediate tick delivers the current state to the new listener at once.
			_threadUtils.postOnUiThread(_progressRunnable, 0, true);
		}
	}

	/**
	 * Gets the {@link AudioOverlay} that this {@link AudioPlayable} wraps around.
	 *
	 * @return The {@link AudioOverlay} that this {@link AudioPlayable} wraps around.
	 */
    public AudioOverlay getAudioOverlay() {
		return _audioOverlay;
    }

	/**
	 * Gets the {@link Article} that the audio belongs to.
	 *
	 * @return The {@link Article} that the audio belongs to.
	 */
	public Article getArticle() {
		return _article;
	}

	/**
	 * Gains audio focus and starts playing.
	 */
    private void gainFocusAndStartPlaying() {
        // Listen for audio losing audio focus
        DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);

        final int gainAudioFocusResult = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // Without granted focus the player is never started, and the delegate is moved to paused
        // instead.
        if (gainAudioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _hasDeviceAudioFocus = true;

            _mediaPlayer.start();

			// Start the progress runnable if we have a progress listener
			if (_progressListener != null) {
				_threadUtils.postOnUiThread(_progressRunnable, 0, true);
			}
        } else {
            _playDelegate.pause();
        }
    }

	/**
	 * Abandons audio focus.
	 */
    private void abandonFocus() {
        if (_hasDeviceAudioFocus) {
            _hasDeviceAudioFocus = false;
            _audioManager.abandonAudioFocus(this);
        }
    }

	/**
	 * Gets the title to display for the audio.
	 *
	 * @return The title to display for the audio.
	 */
	public String getDisplayTitle() {
		String title = _article.getTitle();

		// A blank article title falls back to the overlay id.
		if (title == null || title.trim().isEmpty()) {
			title = _audioOverlay.id;
		}

		return title.trim();
	}

	/**
	 * Gets the subtext to display for the audio.
	 *
	 * @return The subtext to display for the audio.
	 */
	public String getDisplaySubtext() {
		return "placeholder subtext";
	}

	/**
	 * Gets the duration of the audio.
	 *
	 * @return The duration of the audio.
	 */
	public int getDuration() {
		return _duration;
	}

	/**
	 * Gets the progress of the audio playback.
	 *
	 * @return The progress of the audio playback.
	 */
	public int getProgress() {
		return _seekProgress;
	}

	@Override
	public IPlayable getPlayDelegate() {
		return _playDelegate;
	}

	@Override
	public void executeAction(OverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate,
			OnEventOverlayBinding.Type triggeringEvent) {
		// Process action
		if (action instanceof StartOverlayAction) {
			_playDelegate.play();
		} else if (action instanceof PauseOverlayAction) {
			_playDelegate.pause();
		} else if (action instanceof StopOverlayAction) {
			_playDelegate.reset();
			_playDelegate.release();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ignores callbacks from a player that has since been replaced or released.
		if (mp != null && _mediaPlayer == mp) {
			DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);

			_isMediaPlayerPrepared = true;
			_duration = _mediaPlayer.getDuration();

			// Calculate progress update interval (at most 314 ms)
			if (_duration > 0 && _pauseAssetCount > 0) {
				_progressUpdateInterval = Math.min(314, (_duration / _pauseAssetCount) / 2);
			}

			// Move to the seek progress
			_mediaPlayer.seekTo(_seekProgress);

			// Ensure we have the correct audio level
			_mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

			// Start playing
			switch (_playDelegate.getPlayState()) {
				case PLAYING:
					gainFocusAndStartPlaying();
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != null && _mediaPlayer == mp) {
			DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);

			// On play completed, reset and release
			_playDelegate.reset();
			_playDelegate.release();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)",
				what, extra, _audioOverlay.id);
		// Returning false makes MediaPlayer call onCompletion next, which resets and releases this
		// overlay.
		return false;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);

				// Restore the volume
				_playDelegate.changeVolume(1.0f);
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);

				// Pause the audio and release the player
				_playDelegate.pause();
				_playDelegate.release();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);

				// Pause the audio
				_playDelegate.pause();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);

				// Duck the audio
				_playDelegate.changeVolume(0.2f);
				break;
			default:
				DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
				break;
		}
	}

	// Progress listener for the audio
	public interface ProgressListener {
		void onProgress(boolean isPlaying, int position, int duration);
	}
}
