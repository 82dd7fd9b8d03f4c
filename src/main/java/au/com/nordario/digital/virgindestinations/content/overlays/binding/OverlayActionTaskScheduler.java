package au.com.nordario.digital.virgindestinations.content.overlays.binding;

import au.com.nordario.digital.virgindestinations.articlemodel.OnEventOverlayBinding;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Class for managing the execution of {@code Runnable} instances, allowing a limit to be set on how many can be executing at any one
 * time. Additionally, any runnable instances that are waiting to execute or that have been offloaded to an underlying Executor instance
 * can be cancelled.
 */
class OverlayActionTaskScheduler {
	
	// Class that wraps queued runnables, adding metadata to allow for the cancelling of queued runnables.
	private static final class QueuedRunnable {
		final Runnable runnable;
		final String id;
		final OnEventOverlayBinding.Type event;
		QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
			this.runnable = runnable;
			this.id = id;
			this.event = event;
		}
	}
	
	// Class that wraps a running runnable with a ListenableFutureTask, so that we can have an event fired when it completes, allowing us
	// to schedule the next task for execution.
	private static final class Wrapper {
		final ListenableFutureTask<Void> task;
		final String id;
		final OnEventOverlayBinding.Type event;
		Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {
			this.task = task;
			this.id = id;
			this.event = event;
		}
		void cancel(){
			this.task.cancel(true/*Try to stop the task if it is running*/);
		}
	}
	
	// Queue for storing runnables that have been scheduled but not yet executed.
	private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<QueuedRunnable>();
	
	// Set for storing the currently-running runnables, used to limit how many run at once and to cancel them while running.
	private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
	
	// Limits the number of runnables that we can send to the underlying Executor while respecting the queue.
	private final int _maxSimultaneousTasks;
	
	// Instance to which we send runnables for execution.
	private final Executor _executor;
	
	// Flag that prevents more runnables from being sent to the underlying Executor while only queueing new runnables.
	private boolean _isPaused = false;
	
	// Maps from the Runnables that are being executed to the wrapped version that we use with the underlying Executor to have an event sent
	// when the runnable finishes so that another can execute.
	private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();

	/**
	 * Constructor.
	 * @param executor				Instance to which we send runnables for execution.
	 * @param maxSimultaneousTasks	Limits the number of runnables that we can send to the underlying Executor while respecting the queue.
	 */
	public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
		// Zero or negative would mean nothing could ever run and every scheduled task would wait
		// in the queue forever.
		if (maxSimultaneousTasks < 1) {
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}
		this._executor = executor;
		this._maxSimultaneousTasks = maxSimultaneousTasks;
	}
	
	/**
	 * Schedule a runnable for execution.
	 * 
	 * @param runnable		Runnable instance to add to the queue, which will be executed when the Executor is available to do so.
	 * @param id			ID for this runnable, which can also be used for queue/running runnable cancellation.
	 * @param event			The event type that resulted in this runnable being scheduled.
	 */
	public synchronized void schedule(Runnable runnable, String id, OnEventOverlayBinding.Type event){
		// If we have execution capacity and are not paused, run it now
		if(hasCapacityToRun() && !_isPaused){
			// Both maps are filled before handing off to the executor, because a direct executor
			// may complete the task and call onTaskComplete before execute returns.
			Wrapper wrappedTask = this.wrap(runnable, id, event);
			_runnableToWrapper.put(runnable, wrappedTask);
			_runningTasks.add(runnable);
			_executor.execute(wrappedTask.task);
			
		}else{
			// Otherwise we don't have execution capacity, or we're
			// paused, so add to queue
			if(!_queue.offer(new QueuedRunnable(runnable, id, event))){
				// An unbounded LinkedBlockingQueue accepts every offer, so this only logs if the
				// queue ever reaches Integer.MAX_VALUE entries.
				DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
			}
		}
	}
	
	/**
	 * Cancel any queued runnables with the given ID (not currently running scheduled runnables), and cancel any currently-executing runnables
	 * that were scheduled with the given ID
	 * 
	 * @param id		The ID by which to cancel runnables
	 */
	public synchronized void cancelTasksById(String id){
		for(Iterator<QueuedRunnable> i = _queue.iterator(); i.hasNext(); ) {
			QueuedRunnable runnableAndMeta = i.next();
		    // Only queued tasks are dropped here; they never ran, so no completion callback fires
		    // for them.
		    if(runnableAndMeta.id.equals(id)){
		    	i.remove();
		    }
		}
		
		for(Iterator<Runnable> i = new ArrayList<Runnable>(_runningTasks).iterator(); i.hasNext(); ) {
			Runnable runnable = i.next();
			// Running tasks are removed from both collections before cancelling, so the completion
			// listener that cancel triggers finds nothing left to remove.
			Wrapper wrapper = _runnableToWrapper.get(runnable);
			if(wrapper != null && wrapper.id.equals(id)){
				_runnableToWrapper.remove(runnable);
				_runningTasks.remove(runnable);
				// Cancelling still fires the completion listener, which frees the slot and starts
				// the next queued task.
				wrapper.cancel();
			}
		}
	}
	
	/**
	 * Cancel any queued runnables with the given ID and event type (not currently running scheduled runnables), and cancel any
	 * currently-executing runnables that were scheduled with the given ID and event type
	 * 
	 * @param id		The ID by which to cancel runnables
	 * @param event		The event type by which to cancel runnables
	 */
	public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type event){
		for(Iterator<QueuedRunnable> i = _queue.iterator(); i.hasNext(); ) {
			QueuedRunnable runnableAndMeta = i.next();
		    // Event types are compared by identity, so a null event matches only tasks scheduled
		    // with null.
		    if(runnableAndMeta.id.equals(id) && runnableAndMeta.event == event){
		    	i.remove();
		    }
		}
		
		for(Iterator<Runnable> i = new ArrayList<Runnable>(_runningTasks).iterator(); i.hasNext(); ) {
			Runnable runnable = i.next();
			Wrapper wrapper = _runnableToWrapper.get(runnable);
			// With a limit of 2, cancelling one of two running tasks frees one slot, and its
			// completion starts one queued task.
			if(wrapper != null && wrapper.id.equals(id) && wrapper.event == event){
				_runnableToWrapper.remove(runnable);
				_runningTasks.remove(runnable);
				wrapper.cancel();
			}
		}
	}
	
	/**
	 * Cancel all queued and executing runnables.
	 */
	public synchronized void cancelAll(){
		// The queue is cleared first so that completion listeners fired by the cancels below find
		// nothing to start.
		this._queue.clear();
		
		for(Iterator<Runnable> i = _runningTasks.iterator(); i.hasNext(); ) {
			Runnable runnable = i.next();
			Wrapper wrapper = _runnableToWrapper.get(runnable);
			// The entry is removed before cancel, so the listener's removal from _runningTasks
			// does not modify the set during iteration.
			i.remove();
			if (wrapper != null){
				wrapper.cancel();
			}
		}
		this._runnableToWrapper.clear();
	}
	
	/**
	 * Determine whether we can send another runnable to execute.
	 * 
	 * @return 	True if we can schedule another, false otherwise.
	 */
	private synchronized boolean hasCapacityToRun() {
		// For example, with a limit of 3 and 3 running, this returns false and new work is queued.
		return this._runningTasks.size() < this._maxSimultaneousTasks;
	}
	
	/**
	 * Post-execution cleanup.
	 */
	private synchronized void onTaskComplete(Runnable task, String id) {
		// This runs on every completion, whether the task succeeded, failed, or was cancelled;
		// removing an already removed task does nothing.
		this._runnableToWrapper.remove(task);
		this._runningTasks.remove(task);
		// Each finished task frees exactly one slot, so exactly one queued task is started.
		this.runNextTask();
	}
	
	/**
	 * Wrap a runnable with a ListenableFutureTask, which allows us to have an event fired when the given runnable completes.
	 * 
	 * @param task	Runnable instance to wrap
	 * @param id	ID under which to store the runnable.
	 * @param event	The event type that triggered this run of the given runnable.
	 * @return		Wrapped version of runnable.
	 */
	private synchronized Wrapper wrap(final Runnable task, final String id, final OnEventOverlayBinding.Type event){
		// The task result is always null; the future is used only for its completion callback.
		ListenableFutureTask<Void> listenableTask = ListenableFutureTask.<Void>create(task, null);
		listenableTask.addListener(new Runnable(){
			@Override
			public void run() {
				onTaskComplete(task, id);
			}}, MoreExecutors.directExecutor());
		return new Wrapper(listenableTask, id, event);
	}

	/**
	 * If we are not paused, poll a new Runnable from the queue and schedule it for execution.
	 */
	private synchronized void runNextTask() {
		if(!_isPaused){
			// Polling is first in, first out, so queued tasks start in the order they were
			// scheduled.
			QueuedRunnable queuedRunnable = this._queue.poll();
			if(queuedRunnable != null){
				// Going back through schedule re-checks capacity; if none is free, the task is
				// appended to the tail of the queue.
				this.schedule(queuedRunnable.runnable, queuedRunnable.id, queuedRunnable.event);
			}
		}
	}
	
}
