package au.com.nordario.digital.virgindestinations.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * An {@link Executor} implementation that runs network-related async tasks
 * on a small pool of named threads which time out when idle.
 */
@Singleton
public class NetworkExecutor implements Executor {
	/**
	 * Core and max are both 5 and the queue is unbounded, so at most 5 tasks run at once and
	 * further tasks wait in the queue rather than being rejected.
	 */
	private ThreadPoolExecutor _instance = new ThreadPoolExecutor(5, 5,
			1L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(),
			ThreadUtils.getNamedThreadFactory("NetworkExecutor"));

	@Inject
	public NetworkExecutor() {
		// Lets even the 5 core threads die after 1 second idle, so an idle pool holds no threads.
		_instance.allowCoreThreadTimeOut(true);
	}

	@Override
	public void execute(Runnable command) {
		_instance.execute(command);
	}
}
