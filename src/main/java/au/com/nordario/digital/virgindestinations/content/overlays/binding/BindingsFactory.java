/*
 * Singleton factory that Dagger builds with no dependencies; each call hands the caller a new task
 * scheduler, with no instance shared between calls.
 */
package au.com.nordario.digital.virgindestinations.content.overlays.binding;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Dagger-injected factory of Overlay Action-related classes.
 */
@Singleton
public class BindingsFactory {
	
	@Inject
	public BindingsFactory() {
		// Dagger Constructor
	}
	
	/**
	 * A maxSimultaneousTasks below 1 makes the scheduler's constructor throw
	 * IllegalArgumentException.
	 */
	OverlayActionTaskScheduler getOverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
		return new OverlayActionTaskScheduler(executor, maxSimultaneousTasks);
	}

}
