/*
 * Image view that forwards each size change to a single optional listener, for callers that need
 * the laid-out width and height.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tells a listener when its size changes.
 */
public class SizeListeningImageView extends ImageView {

    /**
     * Receives the new width and height each time the view's size changes.
     */
    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h);
    }

    /**
     * Only one listener is held; setting another replaces it, and null stops the callbacks.
     */
    private OnSizeChangedListener _onSizeChangedListener = null;

    public SizeListeningImageView(Context context) {
        super(context);
    }

    public SizeListeningImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeListeningImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // ImageView's own handling runs before the listener is told, and the old width and height
        // are not passed on.
        super.onSizeChanged(w, h, oldw, oldh);
        if (_onSizeChangedListener != null) {
            _onSizeChangedListener.onSizeChanged(w, h);
        }
    }
}
