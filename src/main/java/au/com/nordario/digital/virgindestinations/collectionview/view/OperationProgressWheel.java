/*
 * Mirrors an Operation's progress onto a ProgressWheel as a fraction, using the same scheme as the
 * bar: signal handlers set a flag and post the update runnable to the UI thread at most once per
 * pending update. Unlike the bar, it never hides itself; when there is nothing to show, the wheel
 * is left as it is. The first applied value after setOperation goes through setImmediateProgress,
 * and later values go through setProgress. Passing null to setOperation only detaches the handlers
 * and schedules nothing.
 */
package au.com.nordario.digital.virgindestinations.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressWheel extends ProgressWheel
{
	private AtomicBoolean						_needsProgressUpdate			= new AtomicBoolean( false );
	/**
	 * Set only by setOperation and consumed only by an update that actually applies a value, so a
	 * first update with nothing to show leaves the next one immediate.
	 */
	private AtomicBoolean						_needsImmediateProgressUpdate	= new AtomicBoolean( false );
	private Operation<OperationProgress>	_operation;
	
	@Inject
	ThreadUtils								_threadUtils;
	
	private final Runnable						_updateProgressRunnable			= new Runnable()
																				{
																					@Override
																					public void run()
																					{
																						// The flag is cleared before _operation is read, so
																						// a signal that arrives during this run posts
																						// another update.
																						if ( _needsProgressUpdate.getAndSet( false ) )
																						{
																							Operation<OperationProgress> sentOperation = _operation;
																							
																							if ( sentOperation != null )
																							{
																								float progress;
																								// A completed operation shows full only on a
																								// determinate wheel; on an indeterminate one it
																								// falls through to the isActive check.
																								if ( sentOperation.getState() == OperationState.COMPLETED && isDeterminate() )
																								{
																									progress = 1.0f;
																								}
																								else if ( sentOperation.isActive() )
																								{
																									OperationProgress operationProgress = sentOperation.getProgress();
																									// An active operation with no progress object yields
																									// -1, which leaves the wheel unchanged.
																									progress = operationProgress == null ? -1.0f : (float) operationProgress.getProgressPercent();
																								}
																								else
																								{
																									// Any operation that is neither active nor completed
																									// on a determinate wheel reaches this branch and is
																									// skipped below.
																									progress = -1;
																								}
																								
																								// Negative progress means there is nothing to show
																								if ( progress >= 0 )
																								{
																									// For example, after setOperation on an operation at
																									// 0.3, this update jumps straight to 0.3, while a
																									// later 0.4 goes through setProgress.
																									if ( _needsImmediateProgressUpdate.getAndSet( false ) )
																									{
																										setImmediateProgress( progress );
																									}
																									else
																									{
																										setProgress( progress );
																									}
																								}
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
																				 * Acts only when the operation is done, so the final
																				 * value is drawn even if no progress signal follows
																				 * the state change.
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
																				
																				public OperationProgressWheel( Context context, AttributeSet attrs )
																				{
																					super( context, attrs );
																					MainApplication.getApplication().getApplicationGraph().inject( this );
																				}
																				
																				/**
																				 * For a non-null operation, both flags are set and
																				 * the runnable is run on the UI thread directly
																				 * rather than through the handler, so the immediate
																				 * flag is set before the update reads it.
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
																						_needsProgressUpdate.set( true );
																						_needsImmediateProgressUpdate.set( true );
																						_threadUtils.runOnUiThread( _updateProgressRunnable );
																					}
																				}
																			}
