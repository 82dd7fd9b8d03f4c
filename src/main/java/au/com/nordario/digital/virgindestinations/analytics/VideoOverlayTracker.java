package au.com.nordario.digital.virgindestinations.analytics;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;

import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoOverlayTracker extends OverlayTracker {

	public enum VideoPlayState {
		UNINITIALIZED, PLAYING, PAUSED, STOPPED;
	}

	/**
	 * Shared by all media events; progress is overwritten before each send, so every event reads
	 * the latest value.
	 */
	protected Map<String, Object> _mediaMetrics = new ConcurrentHashMap<String, Object>();

	/**
	 * This field is reassigned inside blocks that synchronize on it, so later callers may lock a
	 * different enum constant. Enum constants are shared across all trackers.
	 */
	private VideoPlayState _videoPlayState = VideoPlayState.UNINITIALIZED;

	// Ensures the overlay start is only sent once until the overlay is stopped
	private AtomicBoolean _isOverlayStarted = new AtomicBoolean(false);

	public VideoOverlayTracker(Overlay overlay, Article article, CollectionElement collectionElement) {
		super(overlay, article, collectionElement);
		// This injects a second time after the super constructor has already injected; it sets the
		// same tracker field again.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void trackStart(boolean isAutoplay) {
		// Start and stop flip this flag in turn, so repeated starts send one event and a stop
		// without a start sends nothing.
		if (_isOverlayStarted.compareAndSet(false, true)) {
			super.trackStart(isAutoplay);
		}
	}

	// Only sends the stop if the overlay start was sent
	@Override
	public void trackStop() {
		if (_isOverlayStarted.compareAndSet(true, false)) {
			super.trackStop();
		}
	}

	public void trackVideoStart(int duration, int progress) {
		// create media settings with your info
		// Only create the media settings if it doesn't already exists
		synchronized (_videoPlayState) {
			// Settings are built only from UNINITIALIZED; after a stop, a restart reuses the first
			// duration.
			if (_videoPlayState == VideoPlayState.UNINITIALIZED) {
				initializeMediaSettings(duration);
			}

			if (_videoPlayState != VideoPlayState.PLAYING) {
				// Same MediaSettings used above.
				_mediaMetrics.put("progress", Math.ceil(progress / 1000.0));
				_tracker.trackMedia("VideoStart", _mediaMetrics);
				_videoPlayState = VideoPlayState.PLAYING;
			}
		}
	}

	public void trackVideoStop(int progress) {
		// Stop, pause and resume send nothing until VideoStart has stored the media settings.
		if (!_mediaMetrics.containsKey("mediaSettings")) {
			DpsLog.w(DpsLogCategory.ANALYTICS,
					"MediaSettings has not yet been initialized. VideoStart was never called");
		} else {
			synchronized (_videoPlayState) {
				if (_videoPlayState != VideoPlayState.STOPPED) {
					// Same MediaSettings used above.
					_mediaMetrics.put("progress", Math.ceil(progress / 1000.0));
					_tracker.trackMedia("VideoStop", _mediaMetrics);
					_videoPlayState = VideoPlayState.STOPPED;
				}
			}
		}
	}

	public void trackVideoPause(int progress) {
		if (!_mediaMetrics.containsKey("mediaSettings")) {
			DpsLog.w(DpsLogCategory.ANALYTICS,
					"MediaSettings has not yet been initialized. VideoStart was never called");
		} else {
			synchronized (_videoPlayState) {
				// Pausing after a stop is ignored, so the next play event must be resume or start.
				if (_videoPlayState != VideoPlayState.PAUSED && _videoPlayState != VideoPlayState.STOPPED) {
					// Same MediaSettings used above.
					_mediaMetrics.put("progress", Math.ceil(progress / 1000.0));
					_tracker.trackMedia("VideoPause", _mediaMetrics);
					_videoPlayState = VideoPlayState.PAUSED;
				}
			}
		}
	}

	public void trackVideoResume(int progress) {
		if (!_mediaMetrics.containsKey("mediaSettings")) {
			DpsLog.w(DpsLogCategory.ANALYTICS,
					"MediaSettings has not yet been initialized. VideoStart was never called");
		} else {
			synchronized (_videoPlayState) {
				// Resume is sent from PAUSED or STOPPED; from UNINITIALIZED the settings check
				// above has already returned.
				if (_videoPlayState != VideoPlayState.PLAYING) {
					// Same MediaSettings used above.
					_mediaMetrics.put("progress", Math.ceil(progress / 1000.0));
					_tracker.trackMedia("VideoResume", _mediaMetrics);
					_videoPlayState = VideoPlayState.PLAYING;
				}
			}
		}
	}

	private void initializeMediaSettings(int duration) {
		if (!_mediaMetrics.containsKey("mediaSettings")) {
			String videoName = (String) _overlayMetrics.getData("id");
			// The duration is floored to whole seconds, for example 90999 ms becomes 90.0. The
			// video name is the overlay metrics "id" value.
			MediaSettings mediaSettings = Media.settingsWith(videoName, Math.floor(duration / 1000.0),
					"Android Native Player", "Android Native Player Id");
			// Milestones are percentages of the duration. With a 100 s video, they fall at 25, 50
			// and 75 s.
			mediaSettings.milestones = "25,50,75"; // define when milestone
			// events fire
			mediaSettings.segmentByMilestones = true; // enables creating video
			// chapters based on milestone
			// checkpoints
			mediaSettings.completeCloseOffsetThreshold = 2; // since the user
			// might not quite
			// watch the entire
			// video set this
			// threshold to 2
			// seconds and the
			// view will be
			// marked as
			// complete
			_mediaMetrics.put("videoName", videoName);
			_mediaMetrics.put("mediaSettings", mediaSettings);
		} else {
			DpsLog.w(DpsLogCategory.ANALYTICS,
					"MediaSettings has already been initialized. MediaSettings should only be initialized once");
		}
	}

}
