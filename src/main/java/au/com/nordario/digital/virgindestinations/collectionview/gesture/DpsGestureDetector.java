package au.com.nordario.digital.virgindestinations.collectionview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance is shared, so the pointer, scaling and moving-view state is global to every view
 * that uses it.
 */
@Singleton
public class DpsGestureDetector extends GestureDetector {

    private boolean    _dpsHandlingPointer = false;

    /**
     * True if the GestureDetector is currently scaling. This can only be set to true
     * from onTouchEvent.
     */
    private boolean    _isScaling = false;
    /**
     * Clears the scaling flag after a gesture has ended; it is posted on ACTION_UP.
     */
    private Runnable   _resetIsScaling = new Runnable() {
        @Override
        public void run() {
            _isScaling = false;
        }
    };
    // Shared so that a pending reset can be removed again
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());
    private DpsGestureListener _gestureListener;
    private DpsScaleGestureDetector _scaleGestureDetector;

    // Views currently in motion
    private final Set<View>       _viewsInMotion = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    /**
     * Creates a new DpsGestureDetector that is handed all DpsView touch events.
     * @param context The context within which the DpsGestureDetector runs.
     * @param listener The gesture listener; must not be null.
     */
    @Inject
    public DpsGestureDetector(final Context context, final DpsGestureListener listener) {
        super(context, listener);
        
        if (listener == null) {
            throw new IllegalArgumentException("Listener must not be null.");
        }
        
        // Long press is turned off so a held finger never triggers onLongPress.
        setIsLongpressEnabled(false);
        _gestureListener = listener;
        _scaleGestureDetector = new DpsScaleGestureDetector(context, _gestureListener);
    }

    /**
     * Interrogates the <code>MotionEvent</code> for actions to be performed for
     * a <code>DpsView</code>.
     * @param motionEvent The motion event.
     * @return <code>true</code> if the event was handled or <code>false</code> otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        boolean result = false;

        // Let the scale gesture detector take a look at the event as it might be creating scale events
        _scaleGestureDetector.onTouchEvent(motionEvent);

        // A two-finger scale in progress consumes the event
        if (_scaleGestureDetector.isInProgress() && motionEvent.getPointerCount() == 2) {
            _isScaling = true;
            result = true;
        } else {
            // Any other touch events go to the gesture detector
            result |= super.onTouchEvent(motionEvent);
        }

        switch(motionEvent.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A new gesture starts: we are handling a pointer and not scaling
            _isScaling = false;
            _dpsHandlingPointer = true;

            // Every down event cancels a pending isScaling reset
            _uiHandler.removeCallbacks(_resetIsScaling);

            break;
        case MotionEvent.ACTION_UP:
            // Record whether the gesture listener decided to handle it
            result |= _gestureListener.onUp(motionEvent);

            // We're now officially not handling any pointer
            _dpsHandlingPointer = false;

            // Reset the scaling flag after a short delay
            _uiHandler.postDelayed(_resetIsScaling, 100L);

            break;
        case MotionEvent.ACTION_CANCEL:
            // Cancel clears the pointer flag but posts no reset, so isScaling stays as it was
            // until the next down.
            _dpsHandlingPointer = false;
            
            break;
        }
        
        return result;
    }

    /**
     * Gets whether the DPS is currently handling a pointer down event
     * @return True if it is handling a pointer or false otherwise.
     */
    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    /**
     * Lets outside code override the pointer state between down and up.
     */
    public void setDpsHandlingPointer(boolean newValue) {
        _dpsHandlingPointer = newValue;
    }

    public boolean isScaling() {
        return _isScaling;
    }
    
    public void addViewInMotion(View v) {
        synchronized (_viewsInMotion) {
            _viewsInMotion.add(v);
        }
    }
    
    public void removeViewInMotion(View v) {
        synchronized (_viewsInMotion) {
            _viewsInMotion.remove(v);
        }
    }
}
