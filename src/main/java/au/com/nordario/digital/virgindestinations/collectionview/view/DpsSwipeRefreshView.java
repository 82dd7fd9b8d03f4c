/*
 * Drives a SwipeRefreshLayout from an external gesture system rather than from raw touch dispatch.
 * Its own onInterceptTouchEvent and onTouchEvent return false, and the gesture listener rebuilds
 * DOWN, MOVE and UP MotionEvents and feeds them to the superclass's handlers. The first scroll of
 * each gesture locks it to one axis, and only vertically locked gestures are claimed, with the
 * whole delta consumed. Once the superclass intercepts a synthetic event, later events go to its
 * onTouchEvent and the OnDpsRefreshListener hears that the refresh UI is shown; it hears that the
 * UI is hidden on release or when the claimed delta is altered.
 */
package au.com.nordario.digital.virgindestinations.collectionview.view;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;

public class DpsSwipeRefreshView extends SwipeRefreshLayout implements HasOnGestureListener
{
	/**
	 * Read on every canScroll call, so a change takes effect on the next scroll; while false,
	 * canScroll returns null and no synthetic MOVE events are produced.
	 */
	private boolean			_scrollEnabled					= true;
	/**
	 * Set only by setOnRefreshListener when the listener implements OnDpsRefreshListener; the
	 * gesture callbacks call it without a null check, so such a listener must be in place before
	 * gestures arrive.
	 */
	private OnDpsRefreshListener	_listener;
	
	/**
	 * Translates custom gestures into synthetic touch events for the underlying SwipeRefreshLayout.
	 */
	private final OnGestureListener	_gestureListener	= new OnGestureListener.SimpleOnGestureListener()
														{
															// Axis lock for the current gesture: onDown clears
															// both, and the first canScroll call sets exactly
															// one.
															private boolean			inScrollVerticalState	= false,
																	inScrollHorizontalState	= false;
															private long			_downTime				= 0;
															// Position of the last synthetic event, rounded to
															// whole pixels. doScroll places the next MOVE by
															// subtracting the delta: last (100, 300) with delta
															// (0, -20) gives a MOVE at (100, 320).
															private Vector2D		_latestPosition			= new Vector2D( 0, 0 );
															// True once the superclass's onInterceptTouchEvent
															// has accepted an event; after that, events go to
															// its onTouchEvent instead.
															private boolean			_isIntercepted			= false;
															// Copy of the delta last claimed in canScroll,
															// compared against what doScroll receives.
															private Vector2D		_suggestedDelta			= null;
															// True while no synthetic gesture is open, so
															// doScroll knows it must send a DOWN before its next
															// MOVE.
															private boolean			_upSent					= true;
															
															@Override
															public boolean onDown( MotionEvent e )
															{
																inScrollVerticalState = false;
																inScrollHorizontalState = false;
																_upSent = false;
																// Reused as the down time of every synthetic event
																// in this gesture, so the superclass sees a single
																// event stream.
																_downTime = e.getDownTime();
																
																processMotionEvent( MotionEvent.obtain( _downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0 ) );
																return true;
															}
															
															@Override
															public boolean onSingleTapUp( MotionEvent e )
															{
																return true;
															}
															
															@Override
															public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
															{
																return false;
															}
															
															@Override
															public boolean onUp( MotionEvent ev )
															{
																// Skips a second UP if doScroll has already closed
																// the synthetic gesture.
																if ( !_upSent )
																{
																	_upSent = true;
																	processMotionEvent( MotionEvent.obtain( _downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, ev.getX(), ev.getY(), 0 ) );
																}
																
																// If a refresh has started, the refresh UI stays up;
																// otherwise the listener is told that it is hidden.
																if ( !isRefreshing() )
																{
																	_listener.refreshUiHidden();
																}
																
																// Resets the per-gesture state so the next onDown
																// starts a fresh stream.
																_downTime = 0;
																_latestPosition.set( 0, 0 );
																_isIntercepted = false;
																return true;
															}
															
															@Override
															public ScrollDescriptor canScroll( Vector2D scrollDelta )
															{
																ScrollDescriptor sd = null;
																if ( _scrollEnabled )
																{
																	// Decided once per gesture from the first delta: |x|
																	// > |y| locks horizontal, and ties lock vertical, so
																	// (5, 5) locks vertical.
																	if ( !inScrollHorizontalState && !inScrollVerticalState )
																	{
																		if ( Math.abs( scrollDelta.x ) > Math.abs( scrollDelta.y ) )
																		{
																			inScrollHorizontalState = true;
																		}
																		else
																		{
																			inScrollVerticalState = true;
																		}
																	}
																	// A horizontal lock returns null and leaves the
																	// gesture to others; a vertical lock claims the full
																	// delta, including its x component.
																	if ( !inScrollHorizontalState )
																	{
																		sd = new ScrollDescriptor();
																		sd.delta.x = scrollDelta.x;
																		sd.delta.y = scrollDelta.y;
																		sd.consumed.x = scrollDelta.x;
																		sd.consumed.y = scrollDelta.y;
																		_suggestedDelta = new Vector2D( sd.delta );
																	}
																}
																return sd;
															}
															
															@Override
															public Vector2D allowScroll( Vector2D scrollDelta )
															{
																return scrollDelta;
															}
															
															@Override
															public Vector2D doScroll( Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor )
															{
																boolean isBeingIntercepted = false;
																// When the delta passed in differs from the one
																// claimed in canScroll, the synthetic gesture is
																// ended with an UP and the refresh UI is reported
																// hidden.
																if ( !_suggestedDelta.equals( delta ) )
																{
																	isBeingIntercepted = true;
																}
																long time = SystemClock.uptimeMillis();
																float x = _latestPosition.x - delta.x, y = _latestPosition.y - delta.y;
																if ( isBeingIntercepted )
																{
																	processMotionEvent( MotionEvent.obtain( _downTime, time, MotionEvent.ACTION_UP, x, y, 0 ) );
																	_listener.refreshUiHidden();
																	_upSent = true;
																	_isIntercepted = false;
																}
																else
																{
																	// After such an UP, a later unchanged delta reopens
																	// the stream with a DOWN at the last position before
																	// moving.
																	if ( _upSent )
																	{
																		_upSent = false;
																		processMotionEvent( MotionEvent.obtain( _downTime, time, MotionEvent.ACTION_DOWN, _latestPosition.x, _latestPosition.y, 0 ) );
																	}
																	processMotionEvent( MotionEvent.obtain( _downTime, time, MotionEvent.ACTION_MOVE, x, y, 0 ) );
																}
																return scroll;
															}
															
															private void processMotionEvent( MotionEvent e )
															{
																// Recorded before dispatch so the next doScroll
																// offsets from this event's position.
																_latestPosition.set( Math.round( e.getX() ), Math.round( e.getY() ) );
																// Events reach the superclass's onTouchEvent only
																// after its onInterceptTouchEvent has returned true
																// once, and that first true also fires
																// refreshUiShown.
																if ( _isIntercepted )
																{
																	DpsSwipeRefreshView.super.onTouchEvent( e );
																}
																else if ( DpsSwipeRefreshView.super.onInterceptTouchEvent( e ) )
																{
																	_isIntercepted = true;
																	_listener.refreshUiShown();
																}
															}
														};
	
	public DpsSwipeRefreshView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		setClickable( true );
	}
	
	/**
	 * Reporting that no child can scroll up lets the superclass begin a pull whenever the
	 * synthetic events ask for one.
	 */
	@Override
	public boolean canChildScrollUp()
	{
		return false;
	}
	
	/**
	 * Touch handling goes through the gesture listener instead.
	 */
	@Override
	public boolean onInterceptTouchEvent( MotionEvent ev )
	{
		return false;
	}
	
	/**
	 * Touch handling goes through the gesture listener instead.
	 */
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		return false;
	}
	
	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}
	
	/**
	 * Every listener goes to the superclass so onRefresh still fires, but it is kept for the show
	 * and hide callbacks only if it implements OnDpsRefreshListener.
	 */
	@Override
	public void setOnRefreshListener( OnRefreshListener listener )
	{
		super.setOnRefreshListener( listener );
		if ( listener instanceof OnDpsRefreshListener )
		{
			_listener = (OnDpsRefreshListener) listener;
		}
	}
	
	public void setScrollEnabled( boolean value )
	{
		_scrollEnabled = value;
	}
	
	/**
	 * refreshUiShown fires on the first intercepted synthetic event; refreshUiHidden fires on
	 * release without a running refresh, or when the delta is altered mid-gesture.
	 */
	public interface OnDpsRefreshListener extends OnRefreshListener
	{
		void refreshUiShown();
		
		void refreshUiHidden();
	}
}
