package au.com.nordario.digital.virgindestinations.utils.concurrent;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Implementation of {@link TaskQueue} that uses a {@link PriorityBlockingQueue} to achieve prioritized dequeuing.
 * <p>
 * Tasks are dequeued based on a provided {@link Comparator}.
 * 
 */
public class PrioritizedTaskQueue<T extends Runnable> extends PriorityBlockingQueue<T> implements TaskQueue<T> {
	/**
	 * Fixed serial version for serialization compatibility of the queue.
	 */
	private static final long serialVersionUID = 6380105380615106434L;

	/**
	 * Create a new instance of this class with the specified initial capacity of the underlying {@link PriorityBlockingQueue} and using the
	 * specified comparator for prioritized order of dequeuing.
	 * 
	 * @param priorityQueueInitialCapacity
	 *            - the initial capacity for the underlying {@link PriorityBlockingQueue}
	 * @param priorityComparator
	 *            - the comparator with which the queue is prioritized
	 */
	public PrioritizedTaskQueue(int priorityQueueInitialCapacity, Comparator<Runnable> priorityComparator) {
		// The comparator decides poll() order; elements that compare equal come out in no
		// guaranteed order.
		super(priorityQueueInitialCapacity, priorityComparator);
	}
}
