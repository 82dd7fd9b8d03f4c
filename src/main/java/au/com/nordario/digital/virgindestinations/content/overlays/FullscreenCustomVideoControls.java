/*
 * A CustomVideoControls variant for full-screen playback: whenever its own visibility changes, it
 * also sets system UI flags on the inherited _videoView, but only if immersive mode is enabled and
 * a video view is present. Shown controls leave the system bars visible and lay content out behind
 * them. Hidden controls also hide the status and navigation bars in sticky immersive mode.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;

import javax.inject.Inject;

public class FullscreenCustomVideoControls extends CustomVideoControls {

    @Inject
    DeviceUtils _deviceUtils;

    private final boolean _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();

    public FullscreenCustomVideoControls(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    @SuppressLint("InlinedApi")
    public void setVisibility(int vis) {
        super.setVisibility(vis);

        if (_immersiveModeEnabled && _videoView != null) {

            if (vis == View.VISIBLE) {
                _videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                );
            } else {
                // Any value other than VISIBLE, whether INVISIBLE or GONE, takes this branch. With
                // SYSTEM_UI_FLAG_IMMERSIVE, user touches do not clear the hide-navigation flag.
                _videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                );
            }
        }
    }
}
