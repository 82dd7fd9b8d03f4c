package au.com.nordario.digital.virgindestinations.collectionview.gesture;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The listener that is used to notify when gestures occur.
 * Applications can implement this interface if they wish
 * to handle the important gestures.
 */
public interface OnGestureListener {
	/**
	 * Result of canScroll, later passed back into doScroll; both vectors start at zero rather than
	 * null.
	 */
	static class ScrollDescriptor {
		public Vector2D consumed;
		public Vector2D delta;
		
		public ScrollDescriptor() {
			consumed = new Vector2D(0, 0);
			delta = new Vector2D(0, 0);
		}
	}
	
	/**
	 * A Point whose CREATOR rebuilds instances as Vector2D, so parceled values keep this subtype.
	 */
	static class Vector2D extends Point {
		public Vector2D(int x, int y) {
			super(x, y);
		}
		
		/**
		 * Copies the coordinates, so changing the copy leaves the source untouched.
		 */
		public Vector2D(Vector2D other) {
			super(other.x, other.y);
		}

		public static final Parcelable.Creator<Vector2D> CREATOR = new Parcelable.Creator<Vector2D>() {
	        public Vector2D createFromParcel(Parcel in) {
	            // Starts from a zero point and lets Point read the x and y values from the parcel.
	            final Vector2D p = new Vector2D(0, 0);
	            p.readFromParcel(in);
	            return p;
	        }

	        public Vector2D[] newArray(int size) {
	            return new Vector2D[size];
	        }
	    };
	}
	
    /**
     * Notified when a tap occurs with the up {@link MotionEvent}
     * that triggered it.
     * 
     * @param e The up motion event that completed the first tap
     */
    public boolean onSingleTapUp(MotionEvent e);

    /**
     * Asked whether a scroll by the given delta can happen.
     *
     * @param delta The requested scroll delta
     */
    public ScrollDescriptor canScroll(Vector2D delta);

    /**
     * Asked how much of the given scroll delta is allowed.
     *
     * @param delta The requested scroll delta
     */
    public Vector2D allowScroll(Vector2D delta);

    /**
     * Performs a scroll.
     *
     * @param delta The requested scroll delta
     * @param defaultDelta The allowed scroll delta
     * @param scrollDescriptor The descriptor returned by {@link #canScroll}
     */
    public Vector2D doScroll(Vector2D delta, Vector2D defaultDelta, ScrollDescriptor scrollDescriptor);

    /**
     * Notified when a long press occurs with the initial on down {@link MotionEvent}
     * that trigged it.
     * 
     * @param e The initial on down motion event that started the longpress.
     */
    public void onLongPress(MotionEvent e);

    /**
     * Notified of a fling event when it occurs with the initial on down {@link MotionEvent}
     * and the matching up {@link MotionEvent}.
     * 
     * @param e1 The first down motion event that started the fling.
     * @param e2 The move motion event that triggered the current onFling.
     * @param velocityX The velocity of this fling measured in pixels per second
     *            along the x axis.
     * @param velocityY The velocity of this fling measured in pixels per second
     *            along the y axis.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    /**
     * Notified when an event within a tap occurs with the down {@link MotionEvent}
     * that triggered it.
     *
     * @param e The down motion event
     */
    public void onShowPress(MotionEvent e);

    /**
     * Notified when a tap occurs with the down {@link MotionEvent}
     * that triggered it.
     * 
     * @param e The down motion event.
     */
    public boolean onDown(MotionEvent e);

    /**
     * Called when the MotionEvent sequence is aborted.
     */
    public void onCancel();

    /**
     * This sequence/gesture is no longer active (the up ACTION_UP event). 
     */
    public boolean onUp (MotionEvent e);
    
    /**
     * No-op base for both the double-tap and extended gesture contracts, so subclasses override
     * only the callbacks they need.
     */
    public static class SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener, OnGestureListener {
        /**
         * Notified when a tap occurs with the up {@link MotionEvent}
         * that triggered it.
         * 
         * @param e The up motion event that completed the first tap
         * @return true if the event is consumed, else false
         */
        public boolean onSingleTapUp(MotionEvent e) {
            // Every boolean callback here returns false, so by default no event is consumed.
            return false;
        }

        /**
         * Asked whether a scroll by the given delta can happen.
         *
         * @param delta The requested scroll delta
         */
        public ScrollDescriptor canScroll(Vector2D delta) {
            // Returns null rather than a descriptor, so callers of the default must handle a
            // missing descriptor.
            return null;
        }

        /**
         * Asked how much of the given scroll delta is allowed.
         *
         * @param canScroll The requested scroll delta
         * @return the allowed scroll delta
         */
        public Vector2D allowScroll(Vector2D canScroll) {
            // Allows the whole requested delta by returning the same instance unchanged.
            return canScroll;
        }
        
        /**
         * Performs a scroll.
         * 
         * @param previousStartingDelta The requested scroll delta
         * @param canScroll The allowed scroll delta
         */
        public Vector2D doScroll(Vector2D previousStartingDelta, Vector2D canScroll, ScrollDescriptor scrollDescriptor) {
            // Returns null, so by default no scroll vector is reported as applied.
            return null;
        }

        /**
         * Notified when a long press occurs with the initial on down {@link MotionEvent}
         * that trigged it.
         * 
         * @param e The initial on down motion event that started the longpress.
         */
        public void onLongPress(MotionEvent e) {
        }

        /**
         * Notified of a fling event when it occurs with the initial on down {@link MotionEvent}
         * and the matching up {@link MotionEvent}.
         *
         * @param e1 The first down motion event that started the fling.
         * @param e2 The move motion event that triggered the current onFling.
         * @param velocityX The velocity of this fling measured in pixels per second
         *            along the x axis.
         * @param velocityY The velocity of this fling measured in pixels per second
         *            along the y axis.
         * @return true if the event is consumed, else false
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        /**
         * Notified when an event within a tap occurs with the down {@link MotionEvent}
         * that triggered it.
         *
         * @param e The down motion event
         */
        public void onShowPress(MotionEvent e) {
        }

        /**
         * Notified when a tap occurs with the down {@link MotionEvent}
         * that triggered it.
         * 
         * @param e The down motion event.
         * @return true if the event is consumed, else false
         */
        public boolean onDown(MotionEvent e) {
        	return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public boolean onUp(MotionEvent e) {
            return false;
        }
    }
}
