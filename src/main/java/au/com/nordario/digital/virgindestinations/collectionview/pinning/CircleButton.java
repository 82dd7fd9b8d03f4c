/*
 * Draws a translucent black disc that fills the smaller side of the view, darker while pressed,
 * and redraws it on every press state change.
 */
package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round pin button of PinView: a filled circle, darker while pressed.
 */
public class CircleButton extends View {

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable so it gets pressed state, and so the gesture walk in DpsGestureListener counts
        // it as taking the touch.
        setClickable(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Alpha 160 of 255 while pressed, 80 otherwise.
        _paint.setColor(isPressed() ? Color.argb(160, 0, 0, 0) : Color.argb(80, 0, 0, 0));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, _paint);
    }
}
