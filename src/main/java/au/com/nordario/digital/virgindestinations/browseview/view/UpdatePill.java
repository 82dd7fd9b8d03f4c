package au.com.nordario.digital.virgindestinations.browseview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.collectionview.controller.AbstractEntityViewController;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import javax.inject.Inject;

/**
 * This component indicates that an update to the collection is ready. Tapping on it notifies
 * the view controller so the collection can be updated.
 */
public class UpdatePill extends FrameLayout implements HasOnGestureListener {
	
	@Inject BackgroundExecutor _executor;
	private AbstractEntityViewController _viewController;
	private OnGestureListener _gestureListener;
	
	/**
	 * Create a new instance of {@code UpdatePill}
	 * @param context Context to bind to
	 * @param attrs Attributes of the {@code UpdatePill}, if any
	 */
	public UpdatePill(Context context, AttributeSet attrs) {
		super(context, attrs);
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		addOnClickListener();

        // Claims onDown and onUp so the gesture system keeps routing this touch sequence here. A
        // single tap is turned into performClick, which reaches the click listener.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent ev) {
                return true;
            }

            @Override
            public boolean onUp(MotionEvent ev) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                performClick();
                return true;
            }
        };
	}
	
	public void setViewController(AbstractEntityViewController viewController) {
		_viewController = viewController;
	}
	
	private void addOnClickListener() {
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The controller is optional. It may be set after construction, or never.
				if (_viewController != null) {
					_viewController.onUpdatePillTapped(UpdatePill.this);
				}
			}
		});
	}

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }
}
