/*
 * Keeps a foreground notification showing the background audio playable that MediaPlaybackManager
 * holds, and handles the intents its buttons send back to this service. onCreate injects
 * dependencies and builds the notification view and builder, then updatePlayable fills in the
 * title, subtext and pending intents and posts the notification. Every onStartCommand calls
 * updatePlayable again before acting, so the notification follows whichever playable the manager
 * holds at that time. If the manager holds none, the service stops itself.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager;
import au.com.nordario.digital.virgindestinations.content.delegates.IPlayable;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class BackgroundAudioService extends Service {
	/**
	 * These two values give the notification intents an explicit component, so their taps come
	 * back to this service. Because they are static, MainApplication must already be set up when
	 * this class loads.
	 */
	public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
	public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();
	@Inject
	MediaPlaybackManager _mediaPlaybackManager;
	@Inject
	OverlayFactory _overlayFactory;
	private AudioPlayable _playable = null;
	private RemoteViews _remoteView = null;
	private NotificationCompat.Builder _builder = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// Injection has to come first, because the next lines use _overlayFactory.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_remoteView = _overlayFactory.getViewForAudioNotification();
		_remoteView.setImageViewResource(R.id.notificationControlImage, R.drawable.ic_background_audio_close_gray);

		_builder = _overlayFactory.getBuilderForAudioNotification(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			_builder.setSmallIcon(R.drawable.ic_play_arrow_white_24dp_2x);
		} else {
			_builder.setSmallIcon(R.drawable.ic_play_arrow_white_24dp);
		}

		_builder.setOngoing(true);
		_builder.setContent(_remoteView);

		updatePlayable();
	}

	private void updatePlayable() {
		_playable = _mediaPlaybackManager.getBackgroundAudioPlayable();

		if (_playable == null) {
			DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
			// No notification is posted on this path, so the service stops without ever entering
			// the foreground.
			stopSelf();
		} else {
			String title = _playable.getDisplayTitle();

			_builder.setTicker(title);
			_remoteView.setTextViewText(R.id.notificationTitle, title);
			_remoteView.setTextViewText(R.id.notificationSubtext, _playable.getDisplaySubtext());

			// The toggle and stop pending intents both use request code 0, but their actions
			// differ, so they stay separate. FLAG_UPDATE_CURRENT refreshes the uri extra each
			// time.
			Intent toggleIntent = new Intent("TOGGLE_BACKGROUND_AUDIO");
			toggleIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
			toggleIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
			_remoteView.setOnClickPendingIntent(R.id.notificationIcon,
					PendingIntent.getService(MainApplication.getAppContext(), 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT));

			Intent stopIntent = new Intent("STOP_BACKGROUND_AUDIO");
			stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
			stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
			_remoteView.setOnClickPendingIntent(R.id.notificationControl,
					PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

			// Id 11 is also used in updatePlayState, so each call replaces the same notification
			// instead of adding another one.
			startForeground(11, _builder.build());
		}
	}

	/**
	 * Callers must ensure _playable is non-null; onStartCommand only calls this inside its null
	 * check.
	 */
	private void updatePlayState() {
		switch (_playable.getPlayDelegate().getPlayState()) {
			case RESET:
				// The early return skips reposting the notification for a playable that has been
				// reset.
				stopSelf();
				return;
			case PAUSED:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					_remoteView.setImageViewResource(R.id.notificationIcon, R.drawable.ic_play_arrow_white_24dp_2x);
				} else {
					_remoteView.setImageViewResource(R.id.notificationIcon, R.drawable.ic_play_arrow_white_24dp);
				}
				break;
			case PLAYING:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					_remoteView.setImageViewResource(R.id.notificationIcon, R.drawable.ic_pause_white_24dp_2x);
				} else {
					_remoteView.setImageViewResource(R.id.notificationIcon, R.drawable.ic_pause_white_24dp);
				}
				break;
			default:
				break;
		}

		startForeground(11, _builder.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent
		String action = intent != null ? intent.getAction() : null;

		// Attempt to populate the playable
		updatePlayable();

		if (_playable != null) {
			IPlayable playDelegate = _playable.getPlayDelegate();

			// The toggle starts a paused playable, pauses a playing one, and stops the service
			// once the playable is reset.
			if ("TOGGLE_BACKGROUND_AUDIO".equals(action)) {
				switch (playDelegate.getPlayState()) {
					case RESET:
						stopSelf();
						break;
					case PAUSED:
						playDelegate.play();
						break;
					case PLAYING:
						playDelegate.pause();
						break;
					default:
						break;
				}
			} else if ("PLAY_BACKGROUND_AUDIO".equals(action)) {
				playDelegate.play();
			} else if ("PAUSE_BACKGROUND_AUDIO".equals(action)) {
				playDelegate.pause();
			} else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action)) {
				updatePlayState();
			} else if ("STOP_BACKGROUND_AUDIO".equals(action)) {
				playDelegate.reset();
				// Clearing the manager's playable means a later restart finds nothing in
				// updatePlayable and stops the service.
				_mediaPlaybackManager.setBackgroundAudioPlayable(null);
				stopSelf();
			}
		}

		// When the system restarts the service, the intent is null, so the action is null. No
		// action runs, but updatePlayable still reposts the notification or stops the service.
		return START_STICKY;
	}
}
