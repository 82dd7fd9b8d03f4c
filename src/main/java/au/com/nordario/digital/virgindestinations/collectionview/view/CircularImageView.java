/*
 * Draws the image clipped to a circle centered in the view and, when highlighted, a red ring along
 * the circle's edge.
 */
package au.com.nordario.digital.virgindestinations.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image clipped to a circle, with a ring around it that is drawn when highlighted (the splash screen highlights
 * the article icon while it shows an error).
 */
public class CircularImageView extends ImageView {

    private final Paint _ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path _clip = new Path();
    private boolean _highlightEnabled = false;

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _ringPaint.setStyle(Paint.Style.STROKE);
        _ringPaint.setColor(Color.RED);
        // Four density-independent pixels, converted to pixels through the screen density.
        _ringPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Redraws only when the flag actually changes.
     */
    public void setHightlightEnabled(boolean enabled) {
        if (_highlightEnabled != enabled) {
            _highlightEnabled = enabled;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // The clip path is rebuilt on every draw, so a size change needs no extra handling.
        _clip.reset();
        _clip.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // Save and restore keep the clip to the image alone; the ring is drawn afterwards on the
        // unclipped canvas.
        canvas.save();
        canvas.clipPath(_clip);
        super.onDraw(canvas);
        canvas.restore();
        if (_highlightEnabled) {
            // The radius is reduced by half the stroke width because a stroke is centered on its
            // path, which keeps the whole ring inside the circle.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - _ringPaint.getStrokeWidth() / 2, _ringPaint);
        }
    }
}
