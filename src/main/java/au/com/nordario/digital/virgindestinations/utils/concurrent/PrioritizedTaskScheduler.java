/*
 * Keeps waiting tasks in a queue ordered by a priority given with each task, smallest first, on
 * top of the capacity limit that TaskScheduler applies. The field and the queue's comparator share
 * one priority map, so a priority recorded by schedule(task, priority) is the one the queue sorts
 * by. That method runs under the scheduler's lock: it pulls a waiting task out, records the new
 * priority, then either puts the task back or hands a new task to the inherited schedule.
 */
package au.com.nordario.digital.virgindestinations.utils.concurrent;

import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * {@link TaskScheduler} whose waiting tasks are ordered by a priority given with each task, on a
 * {@link PrioritizedTaskQueue}: the smallest priority runs first. Scheduling a task that is already
 * waiting moves it to its new place in the queue; scheduling a running task only records the
 * priority.
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>, T extends Runnable> extends TaskScheduler<T> {
	/**
	 * Read by the queue's comparator, always under this scheduler's lock. Weak keys let finished
	 * tasks go.
	 */
	private final Map<Runnable, P> _priorities;
	private final PrioritizedTaskQueue<T> _queue;

	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
		this(executor, maxSimultaneousTasks, new WeakHashMap<Runnable, P>());
	}

	/**
	 * This constructor exists so that one map reaches both the comparator and the field, since an
	 * instance field can't be read before the super call.
	 */
	private PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, Map<Runnable, P> priorities) {
		this(executor, maxSimultaneousTasks, priorities, new PrioritizedTaskQueue<T>(16, comparator(priorities)));
	}

	private PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, Map<Runnable, P> priorities, PrioritizedTaskQueue<T> queue) {
		super(executor, queue, maxSimultaneousTasks);
		_priorities = priorities;
		_queue = queue;
	}

	private static <P extends Comparable<? super P>> Comparator<Runnable> comparator(final Map<Runnable, P> priorities) {
		return new Comparator<Runnable>() {
			@Override
			public int compare(Runnable lhs, Runnable rhs) {
				P p1 = priorities.get(lhs);
				P p2 = priorities.get(rhs);
				// Tasks without a priority go last.
				return p1 == null ? (p2 == null ? 0 : 1) : (p2 == null ? -1 : p1.compareTo(p2));
			}
		};
	}

	/**
	 * Runs the task now if there is capacity, otherwise queues it by priority; a task already queued
	 * is re-queued with the new priority.
	 */
	public synchronized void schedule(T task, P priority) {
		// Taken out before the priority changes, since the queue's order depends on it.
		final boolean queued = _queue.remove(task);
		_priorities.put(task, priority);
		// Example: with A at 1 and B at 5 waiting, schedule(B, 0) takes B out, records 0 and adds
		// it back, so B now runs before A.
		if (queued) {
			_queue.add(task);
		} else if (!getRunningTasks().contains(task)) {
			// Here the task is neither waiting nor running; its priority is already recorded, so
			// if the base class queues it, the comparator places it correctly.
			schedule(task);
		}
	}
}
