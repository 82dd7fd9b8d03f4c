/*
 * Shows an Operation's progress as a percentage on a ProgressBar by listening to the operation's
 * progress and state signals. The handlers only set an AtomicBoolean and post one update to the UI
 * thread, so a burst of signals before that update runs yields a single redraw. The update reads
 * _operation when it runs, so it reflects the latest setOperation call rather than the operation
 * that signalled.
 */
package au.com.nordario.digital.virgindestinations.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressBar extends ProgressBar
{
	/**
	 * Set by the handlers and cleared by the runnable; getAndSet ensures only the first signal
	 * after each update posts a new one.
	 */
	private AtomicBoolean						_needsProgressUpdate	= new AtomicBoolean( false );
	private Operation<OperationProgress>	_operation;
	
	@Inject
	ThreadUtils								_threadUtils;
	
	private final Runnable						_updateProgressRunnable	= new Runnable()
																		{
																			@Override
																			public void run()
																			{
																				if ( _needsProgressUpdate.getAndSet( false ) )
																				{
																					Operation<OperationProgress> sentOperation = _operation;
																					
																					// A missing or finished operation hides the bar.
																					if ( sentOperation == null || sentOperation.isDone() )
																					{
																						OperationProgressBar.this.setVisibility( View.INVISIBLE );
																					}
																					else
																					{
																						OperationProgress operationProgress = sentOperation.getProgress();
																						// The value is multiplied by 100 and rounded, so
																						// 0.456 gives 46. A result of 0, or no progress
																						// object, makes the bar indeterminate, and 100 or
																						// more hides it.
																						int progress = operationProgress == null ? 0 : (int) Math.round( operationProgress.getProgressPercent() * 100.0 );
																						setIndeterminate( progress == 0 );
																						setVisibility( progress >= 100 ? View.INVISIBLE : View.VISIBLE );
																						setProgress( progress );
																					}
																				}
																			}
																		};
																	
	private final Signal.Handler<Operation<OperationProgress>>	_progressChangeHandler	= new Signal.Handler<Operation<OperationProgress>>()
																					{
																						@Override
																						public void onDispatch( Operation<OperationProgress> operation )
																						{
																							if ( !_needsProgressUpdate.getAndSet( true ) )
																							{
																								_threadUtils.postOnUiThread( _updateProgressRunnable, 0, false );
																							}
																						}
																					};
	
	/**
	 * Only state changes that leave the operation done schedule an update, and that update then
	 * hides the bar.
	 */
	private final Signal.Handler<Operation<OperationProgress>>	_stateChangeHandler		= new Signal.Handler<Operation<OperationProgress>>()
																					{
																						@Override
																						public void onDispatch( Operation<OperationProgress> operation )
																						{
																							if ( operation.isDone() )
																							{
																								if ( !_needsProgressUpdate.getAndSet( true ) )
																								{
																									_threadUtils.postOnUiThread( _updateProgressRunnable, 0, false );
																								}
																							}
																						}
																					};
	
	public OperationProgressBar( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		MainApplication.getApplication().getApplicationGraph().inject( this );
	}
	
	/**
	 * Detaches both handlers from the previous operation before attaching them to the new one, so
	 * the old operation can no longer schedule updates; synchronized so concurrent swaps do not
	 * interleave.
	 */
	public synchronized void setOperation( Operation<OperationProgress> operation )
	{
		if ( _operation != null )
		{
			_operation.getProgressSignal().remove( _progressChangeHandler );
			_operation.getStateChangeSignal().remove( _stateChangeHandler );
		}
		
		_operation = operation;
		
		if ( _operation != null )
		{
			_operation.getProgressSignal().add( _progressChangeHandler );
			_operation.getStateChangeSignal().add( _stateChangeHandler );
		}
		
		// Schedules an update even when the operation is null, and that update hides the bar.
		_progressChangeHandler.onDispatch( _operation );
	}
}
