/*
 * Runs submitted tasks on a cached thread pool whose threads are named through ThreadUtils.
 */
package au.com.nordario.digital.virgindestinations.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor {
	private Executor _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));

	@Inject
	public BackgroundExecutor() {
	}

	@Override
	public void execute(Runnable command) {
		// An idle pool thread is reused when one exists; otherwise the pool starts a new thread.
		_instance.execute(command);
	}
}
