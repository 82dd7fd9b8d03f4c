package au.com.nordario.digital.virgindestinations.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.content.overlays.AudioPlayable;
import au.com.nordario.digital.virgindestinations.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utilities that help with media tasks.
 *
 */
@Singleton
public class MediaUtils {

    /**
     * Read once when the instance is created, so the application context must exist before
     * MediaUtils is constructed.
     */
    private final AudioManager _audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);

    /**
     * @param receiver BroadcastReceiver
     */
    public void registerMediaButtonEventReceiver(BroadcastReceiver receiver) {
        // The target needs to refer to an BroadcastReceiver class.
        ComponentName mediaButtonReceiverComponent = new ComponentName(
                MainApplication.getAppContext().getPackageName(),
                receiver.getClass().getName());
        // The component is built from the receiver's class name, so the receiver class must be
        // declared in this package's manifest.
        _audioManager.registerMediaButtonEventReceiver(mediaButtonReceiverComponent);
    }

    /**
     * @param receiver BroadcastReceiver
     */
    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver receiver) {
        // Needs to be registered first.
        registerMediaButtonEventReceiver(receiver);

        // The target needs to refer to the receiver's class.
        ComponentName mediaButtonReceiverComponent = new ComponentName(
                MainApplication.getAppContext().getPackageName(),
                receiver.getClass().getName());

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiverComponent);
        PendingIntent mediaPendingIntent =
                PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonIntent, 0);

        // The client is registered before the control flags are set, and the caller owns it and
        // must pass it to unregisterRemoteControlClient.
        RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);
        _audioManager.registerRemoteControlClient(remoteControlClient);

        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_STOP
        );

        return remoteControlClient;
    }

    /**
     * @param remoteControlClient RemoteControlClient
    */
    public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient) {
        _audioManager.unregisterRemoteControlClient(remoteControlClient);
    }

    /**
     * @return AudioManager
     */
    public AudioManager getAudioManager() {
        return _audioManager;
    }

    /**
     * @return MediaPlayer
     */
    public MediaPlayer getMediaPlayer() {
        // Returns a new, unprepared player on each call. The caller owns it and must release it.
        return new MediaPlayer();
    }

    /**
     * Starts the background audio service.
     * @param audioPlayable An audio playable.
     * @param action The action of the intent to start the service.
     */
    public void startBackgroundAudioService(AudioPlayable audioPlayable, String action) {
        // Start the background service with the playable's URI.
        Intent intent = new Intent(action);
        // A null uri becomes the string "null", because of String.valueOf.
        intent.putExtra("playable_uri", String.valueOf(audioPlayable.getAudioOverlay().uri));
        intent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        MainApplication.getAppContext().startService(intent);
    }

	@Inject
	public MediaUtils() {
	}
}
