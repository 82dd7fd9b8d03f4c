/*
 * Exposes an Android ScaleGestureDetector scale listener so callers can obtain it from
 * implementers.
 */
package au.com.nordario.digital.virgindestinations.collectionview.gesture;

import android.view.ScaleGestureDetector;

public interface HasOnScaleGestureListener {
    ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener();
}
