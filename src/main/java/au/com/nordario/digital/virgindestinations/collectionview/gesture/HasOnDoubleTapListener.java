/*
 * Exposes an Android GestureDetector double-tap listener from an implementing object.
 */
package au.com.nordario.digital.virgindestinations.collectionview.gesture;

import android.view.GestureDetector;

public interface HasOnDoubleTapListener {
    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
