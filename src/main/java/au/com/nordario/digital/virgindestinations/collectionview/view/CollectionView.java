/*
 * A frame layout that reports its new size to one registered listener whenever it is laid out at a
 * non-zero size.
 */
package au.com.nordario.digital.virgindestinations.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The root view of a collection fragment; tells a listener when its size changes.
 */
public class CollectionView extends FrameLayout {

    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    private OnSizeChangedListener _onSizeChangedListener = null;

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener; null stops the reports.
     */
    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sizes with a zero width or height are not reported, so the listener only ever sees a
        // usable area.
        if (_onSizeChangedListener != null && w > 0 && h > 0) {
            _onSizeChangedListener.onSizeChanged(w, h);
        }
    }
}
