package au.com.nordario.digital.virgindestinations.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.DpsGestureDetector;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import javax.inject.Inject;

/**
 * Feed all touch events back into the collection view from the webview,
 * so the webview will never keep gesture events.
 * But if the webview scrolls, give it the events again.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler {

	@Inject
	DpsGestureDetector _centralGestureDetector;

	private final DpsSystemWebView _webView;

	public JavascriptEventToViewerGesture(final DpsSystemWebView webView)
	{
		// Injection runs before any other use, so _centralGestureDetector is set before onJSEvent
		// can run.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_webView = webView;
	}

    @Override
    public void onJSEvent(String action, final int scrollX, final int scrollY, final int dx, final int dy, final boolean consumed) {
        if (_webView.isViewerNavigationEnabled()) {
            if ("touchstart".equals(action)) {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
            }
            if ("touchmove".equals(action)) {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);
                // Once JS reports the move as consumed, or the page can still scroll along the
                // dominant axis, the webview keeps the gesture.
                if (consumed || canScroll(scrollX, scrollY, dx, dy)) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                    _webView.setGestureTarget(GestureTarget.WEBVIEW);
                }
                // Handing off to the central detector is attempted only while no target has been
                // chosen yet, so a gesture already given to the webview stays there.
                if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                    // JS bridge callbacks do not arrive on the main thread, so touch injection is
                    // posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Retrieving the down event consumes it, so it can be replayed at most
                            // once per gesture.
                            MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
                            // If the central listener is currently handling this pointer,
                            // then bypass the webview, send pointer to central.
                            if (_centralGestureDetector.isDpsHandlingPointer()) {
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                                _webView.setGestureTarget(GestureTarget.CENTRAL);

                                if (downEvent != null) {
                                    // The central detector works in raw screen coordinates, so the
                                    // webview-local position is replaced before replaying the down
                                    // event.
                                    downEvent.setLocation(downEvent.getRawX(), downEvent.getRawY());

                                    DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", downEvent.hashCode(), downEvent.getAction(), downEvent.getX(), downEvent.getY(), downEvent.getRawX(), downEvent.getRawY());
                                    _centralGestureDetector.onTouchEvent(downEvent);

                                    // Not necessary to remember the event, it will be overwritten by
                                    // next down arriving from the system
                                    downEvent.recycle();
                                }

                                // Only the latest position from the webview is known here. A zero
                                // down time and event time are used, so timing-based gesture logic
                                // sees no elapsed time.
                                MotionEvent moveEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);

                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", moveEvent.hashCode(), moveEvent.getAction(), moveEvent.getX(), moveEvent.getY(), moveEvent.getRawX(), moveEvent.getRawY());
                                _centralGestureDetector.onTouchEvent(moveEvent);

                                // then cancel webview.
                                MotionEvent newCancel = MotionEvent.obtain(moveEvent);
                                newCancel.setAction(MotionEvent.ACTION_CANCEL);
                                _webView.consumeTouchEvent(newCancel);
                                // Both the copy and the original are recycled after use, and
                                // neither may be touched afterwards.
                                newCancel.recycle();
                                moveEvent.recycle();
                            } else {
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                            }
                        }
                    });
                }
            } else if ("touchend".equals(action) || "touchcancel".equals(action) || "touchleave".equals(action)) {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // When the webview owned the gesture, central only gets a CANCEL built
                        // from the last up event, so it never sees a tap.
                        if (consumed || _webView.getGestureTarget() == GestureTarget.WEBVIEW) {
                            MotionEvent lastUp = _webView.retrieveLatestUpEventForConsumption();

                            if (lastUp != null) {
                                lastUp.setAction(MotionEvent.ACTION_CANCEL);
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", lastUp.hashCode(), lastUp.getAction(), lastUp.getX(), lastUp.getY(), lastUp.getRawX(), lastUp.getRawY());

                                _centralGestureDetector.onTouchEvent(lastUp);
                            }
                        } else {
                            // JS did not consume, so resend the DOWN and UP to the central detector
                            // Wait a little bit longer to allow central to receive move (if any)
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();

                                    if (downEvent != null) {
                                        _centralGestureDetector.onTouchEvent(downEvent);
                                        // Not necessary to remember the event, it will be overwritten by
                                        // next down arriving from the system
                                        downEvent.recycle();
                                    }

                                    // The up event is fetched independently, so central can
                                    // receive an UP without a DOWN if the down was already
                                    // consumed.
                                    MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();
                                    if (upEvent != null) {
                                        _centralGestureDetector.onTouchEvent(upEvent);
                                        upEvent.recycle();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

    }

	/**
	 * Determines whether the window can scroll based on the indicated gesture.
	 * The gesture is treated as horizontal or vertical depending on the
	 * ratio of dy to dx, and only that axis is checked.
	 *
	 * @param scrollX the current scroll position of the view x axis
	 * @param scrollY the current scroll position of the view y axis
	 * @param dx the difference in x position for the gesture over the current view x scroll position.
	 * @param dy the difference in y position for the gesture over the current view y scroll position.
     */
	@Override
	public boolean canScroll(int scrollX, int scrollY, int dx, int dy) {
		// Integer division truncates, so the ratio is 0 whenever |dy| < |dx|. For example dx=10,
		// dy=7 gives 0 (horizontal) and dx=7, dy=10 gives 1 (vertical). With dx=0 the gesture is
		// always treated as vertical.
		int ratio = dx != 0 ? Math.abs(dy/dx) : Integer.MAX_VALUE;
		
		if (ratio < 1) {
			// Horizontal swipe
			
			if (_webView.isOffsetX()) {
				// Only a positive dx while already scrolled past the origin counts as scrollable.
				// Negative deltas never return true here.
				if (scrollX > 0 && dx > 0) {
					return true;
				}
			}
		} else {
			// Vertical swipe
			
			if (_webView.isOffsetY()) {
				if (scrollY > 0 && dy > 0) {
					return true;
				}
			}
		}
		
		return false;
	}

}
