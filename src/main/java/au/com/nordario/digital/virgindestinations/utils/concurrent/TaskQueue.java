package au.com.nordario.digital.virgindestinations.utils.concurrent;

/**
 * Simple interface for a suitable task queue to be injected into a {@link TaskScheduler}.
 * 
 */
public interface TaskQueue<T extends Runnable> {
	/**
	 * This must return the oldest (in the case of non-prioritized queues) item in the queue, or return null if empty.
	 * 
	 * @return Oldest task in queue (in the case of non-prioritized queues), or null if empty.
	 */
	public T poll();

	/**
	 * Must be thread-safe and non-blocking.
	 * 
	 * @param runnable
	 *            - Task to be enqueued.
	 * @return true if successful.
	 */
	public boolean add(T runnable);

	/**
	 * Removes all elements from the queue.
	 */
	public void clear();
}
