/*
 * Exposes the project's own OnGestureListener from an implementing object.
 */
package au.com.nordario.digital.virgindestinations.collectionview.gesture;

public interface HasOnGestureListener {
    OnGestureListener getOnGestureListener();
}
