/*
 * Draws a circular progress ring and animates it by asking for another frame from within onDraw.
 * Until setProgress is first called it spins a quarter arc. After that it draws an arc from the
 * top whose shown value climbs towards the target at a fixed rate, reporting each step through the
 * callback. The time between frames is measured inside onDraw itself.
 */
package au.com.nordario.digital.virgindestinations.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator. It spins (indeterminate) until a first progress value arrives, then draws an arc that
 * grows towards the set progress (0..1); setImmediateProgress jumps there at once.
 */
public class ProgressWheel extends View {

    public interface ProgressCallback {
        void onProgressUpdate(float progress);

        void onStartedDrawingDeterminateProgress();
    }

    /**
     * Also sets the rate of progress: 0.36 degrees per ms is 360 degrees, a full ring, per second.
     */
    private static final float DEGREES_PER_MS = 0.36f;

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _bounds = new RectF();
    private ProgressCallback _callback = null;
    private boolean _determinate = false;
    private float _progress = 0f;
    private float _shownProgress = 0f;
    /**
     * Zero marks that nothing has been drawn yet, so the first frame moves nothing.
     */
    private long _lastDrawTime = 0;
    private float _spinAngle = 0f;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        _paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
    }

    public void setCallback(ProgressCallback callback) {
        _callback = callback;
    }

    public boolean isDeterminate() {
        return _determinate;
    }

    public void setProgress(float progress) {
        // Only the first call fires onStartedDrawingDeterminateProgress, because nothing sets the
        // wheel back to spinning.
        boolean started = !_determinate;
        _determinate = true;
        // Clamped to 0..1, e.g. 1.3 becomes 1.
        _progress = Math.max(0f, Math.min(1f, progress));
        if (started && _callback != null) {
            _callback.onStartedDrawingDeterminateProgress();
        }
        invalidate();
    }

    public void setImmediateProgress(float progress) {
        setProgress(progress);
        _shownProgress = _progress;
        if (_callback != null) {
            _callback.onProgressUpdate(_shownProgress);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = _paint.getStrokeWidth();
        // Inset by the stroke width so the stroke, which is centered on the oval's edge, stays
        // within the view.
        _bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        long now = SystemClock.uptimeMillis();
        long elapsed = _lastDrawTime == 0 ? 0 : now - _lastDrawTime;
        _lastDrawTime = now;
        if (_determinate) {
            if (_shownProgress != _progress) {
                // Progress step for the elapsed time: a 16 ms frame gives 16 * 0.36 / 360 = 0.016.
                float step = elapsed * DEGREES_PER_MS / 360f;
                // The shown value climbs towards a higher target but drops straight to a lower
                // one.
                _shownProgress = _shownProgress < _progress ? Math.min(_progress, _shownProgress + step) : _progress;
                if (_callback != null) {
                    _callback.onProgressUpdate(_shownProgress);
                }
                // Keeps the animation going until the shown value reaches the target; after that,
                // drawing waits for the next change.
                invalidate();
            }
            // -90 degrees is the top of the oval, and the arc runs clockwise from there.
            canvas.drawArc(_bounds, -90, 360 * _shownProgress, false, _paint);
        } else {
            _spinAngle = (_spinAngle + elapsed * DEGREES_PER_MS) % 360;
            canvas.drawArc(_bounds, _spinAngle - 90, 90, false, _paint);
            // The spinner always asks for another frame.
            invalidate();
        }
    }
}
