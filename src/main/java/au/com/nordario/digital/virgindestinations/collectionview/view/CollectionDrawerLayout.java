package au.com.nordario.digital.virgindestinations.collectionview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.collectionview.drawer.DrawerAdapter;
import au.com.nordario.digital.virgindestinations.collectionview.drawer.DrawerView;

/**
 *
 * It behaves the same as a regular DrawerLayout.
 * It keeps track of whether we 'force' the gestures to be consumes.
 */
public class CollectionDrawerLayout extends DrawerLayout
{
    /**
     * DPS dimensional constant, specifying the threshold by which the user needs
     * to swipe to open the navigation drawer.
     * If they start the gestures off within this distance from the left edge, then open the drawer.
     */
    public static final int SWIPE_OPEN_THRESHOLD = Math.round(MainApplication.getAppContext()
            .getResources().getDimension(R.dimen.collection_drawer_swipe_start_threshold));

    /** Denotes whether we should consume incoming gestures whether the drawer is shown or not. */
    private boolean _forceConsumeGesture = false;

    public CollectionDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Handle the drawer opening event. Update the list contents.
     *
     * @param gravity Direction to open the drawer towards.
     */
    @Override
    public void openDrawer(int gravity)
    {
        super.openDrawer(gravity);

        // Whenever the drawer is opened, we also need to update the content, hence the code below.
        DrawerView dv = (DrawerView) findViewById(R.id.collection_drawer_root_view);
        if (dv != null)
        {
            DrawerAdapter da = dv.getDrawerAdapter();
            if (da != null)
                da.updateIfNeeded();
        }
    }

    /**
     * Intercepting touch events.
     * Whenever the drawer is visible or we're forcing it to consume gestures, then intercept them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;

        // A down within the threshold of the left edge claims the whole gesture, even when the
        // drawer is closed, so an edge swipe can open it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getRawX() < SWIPE_OPEN_THRESHOLD)
        {
            _forceConsumeGesture = true;
        }

        if (_forceConsumeGesture || this.isDrawerVisible(Gravity.LEFT))
        {
            // The forced state lasts until the gesture ends with up or cancel.
            _forceConsumeGesture = ev.getAction() != MotionEvent.ACTION_UP && ev.getAction() != MotionEvent.ACTION_CANCEL;

            handled = true;
            super.onTouchEvent(ev);
        }

        return handled;
    }

    /**
     * Intercepting touch events.
     * Only intercept them while the drawer is visible.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        boolean result = false;

        // Request focus here, taking control of the view.
        requestFocus();

        if (this.isDrawerVisible(Gravity.LEFT))
            result = super.onInterceptTouchEvent(ev);

        return result;
    }

    /**
     * When measuring the drawer, use the given sizes as exact dimensions.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The mode is always replaced by EXACTLY, so a wrap_content parent still gets the full
        // given size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }
}
