/*
 * Pinch detector bound to the shared DpsGestureListener, which passes each scale gesture to the
 * one participant that accepted its onScaleBegin.
 */
package au.com.nordario.digital.virgindestinations.collectionview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * The pinch detector of the central DpsGestureDetector; it hands scale events to the central gesture listener.
 */
public class DpsScaleGestureDetector extends ScaleGestureDetector {

    public DpsScaleGestureDetector(Context context, DpsGestureListener listener) {
        super(context, listener);
    }
}
