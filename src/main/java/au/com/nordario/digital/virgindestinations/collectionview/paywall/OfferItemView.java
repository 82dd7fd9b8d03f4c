package au.com.nordario.digital.virgindestinations.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.Offer;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.utils.DpsActivity;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

/**
 * A view that displays the offering text containing the name, description, and price information for
 * a single entitlement option.
 */
public class OfferItemView extends LinearLayout implements HasOnGestureListener
{
    /**
     * Set by init; until init runs, clicks only log an error.
     */
    private Offer _offer = null;
    private ContentElement<?> _element = null;
    /**
     * Defaults to true, so until init runs, onTouchEvent returns false and touches pass up to the
     * parent.
     */
    private boolean _customGesturesEnabled = true;
    private BackgroundExecutor _executor = null;

    public OfferItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Use the standard click action to perform purchases.
        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The current activity is read at click time, not at construction, because the
                // view can outlive the activity it was built under.
                final Activity activity = MainApplication.getCurrentActivity();

                // Don't allow clicks if we're missing required data
                if (_offer == null || _element == null || !(activity instanceof DpsActivity))
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Missing required data for purchase.");
                }
                else
                {
                    // The purchase runs off the UI thread. The activity reference is captured at
                    // click time.
                    _executor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _element.purchase(_offer.id, (DpsActivity) activity);
                        }
                    });
                }
            }
        });
    }

    /**
     * Initialize objects required for action handling.
     * @param element
     *          The element being purchased
     * @param offer
     *          The offer being purchased
     * @param customGesturesEnabled
     *          Whether custom gestures are enabled
     * @param executor
     *          The background executor for running tasks
     */
    public void init(ContentElement<?> element, Offer offer, boolean customGesturesEnabled, BackgroundExecutor executor)
    {
        _element = element;
        _offer = offer;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // If custom gestures are enabled, return false so that we don't swallow gesture events up the view inheritance
        // hierarchy. Otherwise, if custom gestures are disabled, then we use the native onTouchEvent() method for
        // handling the touch events.
        return _customGesturesEnabled ? false : super.onTouchEvent(event);
    }

    /**
     * The custom gesture listener
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Must return true in onDown() in order for additional gestures to be processed, such as
            // the onSingleTapUp() below.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // Invoke the corresponding click listener - that way, whether or not the
            // custom gesture system is enabled or not, the effect is the same.
            return performClick();
        }
    };
}
