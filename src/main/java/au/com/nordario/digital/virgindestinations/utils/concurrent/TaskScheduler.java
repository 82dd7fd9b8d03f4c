package au.com.nordario.digital.virgindestinations.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * <p>
 * Class that helps organize the scheduling of a task when constrained to a max number of simultaneous running tasks
 * </p>
 * 
 */
public class TaskScheduler<T extends Runnable> {
	// reference to the executor used to run the tasks
	private final Executor _executor;
	// reference to the queue to store tasks once we've hit capacity
	private final TaskQueue<T> _queue;
	// this is the max number of jobs that can be run at the same time
	private final int _maxSimultaneousTasks;
	// this is the set of jobs that are currently being run
	private final Set<T> _runningTasks = new LinkedHashSet<T>();
	// if true, we will not run jobs, sorting them into the queue until resumed
	private boolean _isPaused = false;
	// maps each running task to the listenable wrapper it is executed in
	private Map<T, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<T, ListenableFuture<Void>>();

	/**
	 * Default constructor
	 * 
	 * @param executor
	 *            - used to run the tasks
	 * @param prioritizedJobQueue
	 *            - used to sort Callbacks when the max # of tasks being run has been reached.
	 * @param maxSimultaneousTasks
	 *            - the max number of jobs/tasks that can be run at the same time
	 * @throws IllegalArgumentException
	 *             if maxSimultaneousTasks is less than 1.
	 */
	public TaskScheduler(Executor executor, TaskQueue<T> prioritizedJobQueue, int maxSimultaneousTasks) {
		// With zero capacity, schedule() would queue every task and none would ever start.
		if (maxSimultaneousTasks < 1) {
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}
		this._executor = executor;
		this._queue = prioritizedJobQueue;
		this._maxSimultaneousTasks = maxSimultaneousTasks;
	}

	/**
	 * Runs the task right away if there is capacity and the scheduler is not paused, otherwise enqueues it.
	 * 
	 * @param runnable
	 *            - the task to run
	 */
	public synchronized void schedule(T runnable) {
		// Both running and paused state are checked under the same lock, so a task is either
		// started here or queued, never both.
		if (hasCapacityToRun() && !_isPaused) {
			// add the runnable to the wrapper so we can listen for complete
			final ListenableFutureTask<Void> wrapper = wrap(runnable);
			// The wrapper is recorded before execute() so cancel() can find it even if the task
			// starts straight away.
			_taskToWrapper.put(runnable, wrapper);
			_runningTasks.add(runnable);
			_executor.execute(wrapper);
		} else {
			// Queued tasks start only through runNextTask(), that is, after a running task
			// completes, on resume() or on clearRunningTasks().
			_queue.add(runnable);
		}
	}

	/**
	 * Unpauses job dispatcher so it runs Callbacks
	 */
	public synchronized void resume() {
		if (_isPaused) {
			_isPaused = false;
			// Queued tasks are started until every free slot is used or the queue is empty.
			runNextTask();
		}
	}

	/**
	 * Pauses job dispatcher so it does not run Callbacks
	 */
	public synchronized void pause() {
		_isPaused = true;
	}

	/**
	 * Gets whether the job dispatcher is paused or not (accepting more work)
	 * 
	 * @return true if paused
	 */
	public synchronized boolean isPaused() {
		return _isPaused;
	}

	/**
	 * Cancels the running job for the supplied runnable, if there is one
	 * 
	 * @param runnable
	 *            - The task to cancel
	 */
	public synchronized void cancel(Runnable runnable) {
		final ListenableFuture<Void> task = _taskToWrapper.get(runnable);
		if (task != null) {
			// Cancelling completes the wrapper, which fires its listener and so frees the slot and
			// runs the next queued task.
			task.cancel(true);
		}
	}

	/**
	 * Clears the queue and cancels all running tasks
	 */
	public synchronized void cancelAll() {
		// The queue is cleared first so that the completion listeners fired by the cancels below
		// find nothing left to start.
		_queue.clear();
		final Iterator<T> i = _runningTasks.iterator();
		while (i.hasNext()) {
			final ListenableFuture<Void> wrapper = _taskToWrapper.get(i.next());
			// Removed through the iterator before cancel(): the listener runs on this thread and
			// calls _runningTasks.remove(), which would otherwise break this iteration.
			i.remove();
			wrapper.cancel(true);
		}
	}

	/**
	 * Forgets all running tasks without cancelling them, then runs the next queued task.
	 */
	public synchronized void clearRunningTasks() {
		// The tasks keep running; when they finish, onTaskComplete removes entries that are
		// already gone and then starts another queued task, which can push the running count past
		// the limit.
		for (T runnable : _runningTasks) {
			_taskToWrapper.remove(runnable);
		}
		_runningTasks.clear();
		// Queued tasks are started in every slot that is now free.
		runNextTask();
	}

	/**
	 * Returns the {@link Runnable} of all running tasks
	 * 
	 * @return set of running tasks
	 */
	public synchronized Set<T> getRunningTasks() {
		// Returns a copy so callers can't modify the internal set.
		return new LinkedHashSet<T>(_runningTasks);
	}

	/**
	 * Returns whether or not the task dispatcher has capacity to run another task
	 * 
	 * @return true if we have capacity to run another task
	 */
	synchronized boolean hasCapacityToRun() {
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	/**
	 * OnComplete for all running tasks
	 * 
	 * @param runnable
	 *            - The runnable/task that has completed
	 */
	private synchronized void onTaskComplete(Runnable runnable) {
		// Runs on whatever thread finished or cancelled the wrapper; the lock is re-entrant, so a
		// cancel from inside this class completes inline.
		_taskToWrapper.remove(runnable);
		_runningTasks.remove(runnable);
		runNextTask();
	}

	/**
	 * Wrapper for handling on complete of the supplied task.
	 * 
	 * @param runnable
	 *            - The runnable/task to listen for completion to
	 * @return the modified, listenable wrapper for the runnable
	 */
	private synchronized ListenableFutureTask<Void> wrap(final Runnable runnable) {
		// The Void result is always null; only completion matters.
		final ListenableFutureTask<Void> wrapper = ListenableFutureTask.<Void> create(runnable, null);
		wrapper.addListener(new Runnable() {
			@Override
			public void run() {
				onTaskComplete(runnable);
			}
		}, MoreExecutors.directExecutor());
		return wrapper;
	}

	/**
	 * Schedules pending tasks from the queue while there is capacity and the scheduler is not paused.
	 */
	private synchronized void runNextTask() {
		if (!_isPaused) {
			T task;
			while (hasCapacityToRun() && (task = _queue.poll()) != null) {
				schedule(task);
			}
		}
	}
}
