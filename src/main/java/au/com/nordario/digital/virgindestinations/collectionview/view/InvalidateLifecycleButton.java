/*
 * An image button whose click tells the injected MemoryManager that lifecycle windows are
 * invalidated. The constructor fills the MemoryManager from the application graph before the click
 * listener is attached. A click can come from the custom gesture listener, which turns a single
 * tap into performClick. While custom gestures are enabled, raw touches are ignored, so that path
 * is the only one; disabling them hands touches back to ImageView's normal handling.
 */
package au.com.nordario.digital.virgindestinations.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;
import au.com.nordario.digital.virgindestinations.content.MemoryManager;

import javax.inject.Inject;

public class InvalidateLifecycleButton extends ImageView implements HasOnGestureListener
{
	@Inject
	MemoryManager _memoryManager;
	
	private boolean	_customGesturesEnabled	= true;
	
	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
																			{
																				@Override
																				public boolean onDown( MotionEvent e )
																				{
																					return true;
																				}
																				
																				@Override
																				public boolean onSingleTapUp( MotionEvent e )
																				{
																					return InvalidateLifecycleButton.this.performClick();
																				}
																			};
	
	public InvalidateLifecycleButton( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		MainApplication.getApplication().getApplicationGraph().inject( this );
		setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				_memoryManager.onLifecycleWindowsInvalidated();
			}
		} );
	}
	
	public void setCustomGesturesEnabled( boolean enabled )
	{
		_customGesturesEnabled = enabled;
	}
	
	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// Returning false while custom gestures are on keeps the standard touch path from also
		// producing a click for the same tap.
		return _customGesturesEnabled ? false : super.onTouchEvent( event );
	}
}
