package au.com.nordario.digital.virgindestinations.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.performance.DpsRunnable;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class for posting work to the UI thread and giving feedback regarding thread location. When performance
 * logging is enabled, posted runnables are wrapped in a {@link DpsRunnable}.
 * 
 */
@Singleton
public class ThreadUtils {
	/**
	 * Maps each caller's runnable to its DpsRunnable wrapper so it can be removed later by its
	 * original reference. A static plain HashMap, so every access is synchronized on the map itself.
	 */
	private static final HashMap<Runnable, DpsRunnable> _runnableMap = new HashMap<Runnable, DpsRunnable>();
	private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

	public static ThreadFactory getNamedThreadFactory(final String name) {
		return new ThreadFactory() {
			// The counter is not synchronized; names are only unique while threads are created one
			// at a time.
			private int count = 0;

			@Override
			public Thread newThread(Runnable r) {
				final Thread thread = Executors.defaultThreadFactory().newThread(r);
				// For example, for name "NetworkExecutor" the first two threads are
				// NetworkExecutor-Thread-0 and NetworkExecutor-Thread-1.
				thread.setName(name + "-Thread-" + count++);
				return thread;
			}
		};
	}

	@Inject
	public ThreadUtils() {
	}

	/**
	 * Checks if the current thread is the main UI thread
	 * 
	 * @return boolean depending on if the current thread is the UI thread
	 */
	public boolean isMainThread() {
		return (Looper.myLooper() == Looper.getMainLooper());
	}

	/**
	 * Runs the {@link Runnable} immediately when called on the UI thread, otherwise posts it to the UI thread
	 * 
	 * @param runnable
	 */
	public void runOnUiThread(Runnable runnable) {
		Runnable actualRunnable = runnable;
		if (DpsLogCategory.PERFORMANCE.isEnabled()) {
			actualRunnable = new DpsRunnable(runnable);
			// The mapping is kept even when the runnable runs inline below, and nothing removes it
			// after the run.
			synchronized (_runnableMap) {
				_runnableMap.put(runnable, (DpsRunnable) actualRunnable);
			}
		}
		if (Looper.getMainLooper() == Looper.myLooper()) {
			// On the UI thread the runnable runs synchronously, before this method returns.
			actualRunnable.run();
		} else {
			_uiHandler.post(actualRunnable);
		}
	}

	/**
	 * Just posts this runnable on the main thread, removing previous {@link Runnable} instance if told to do so by parameter
	 * 
	 * @param runnable
	 * @param removeCallbacks
	 * @param millis
	 */
	public void postOnUiThread(Runnable runnable, long millis, boolean removeCallbacks) {
		Runnable actualRunnable = runnable;
		if (removeCallbacks) {
			if (DpsLogCategory.PERFORMANCE.isEnabled()) {
				// With logging on, the wrapper is what was posted, so it is what must be removed;
				// if there is no wrapper, actualRunnable becomes null.
				synchronized (_runnableMap) {
					actualRunnable = _runnableMap.get(runnable);
					if (actualRunnable != null) {
						_runnableMap.remove(runnable);
					}
				}
			}
			// If no wrapper is found, this passes null.
			_uiHandler.removeCallbacks(actualRunnable);
		}
		// Each post gets a fresh wrapper that replaces the map entry, so only the most recent post
		// of a runnable can still be removed through the map.
		if (DpsLogCategory.PERFORMANCE.isEnabled()) {
			actualRunnable = new DpsRunnable(runnable);
			synchronized (_runnableMap) {
				_runnableMap.put(runnable, (DpsRunnable) actualRunnable);
			}
		}
		// A delay of zero or less posts with no delay.
		if (millis > 0) {
			_uiHandler.postDelayed(actualRunnable, millis);
		} else {
			_uiHandler.post(actualRunnable);
		}
	}

	/**
	 * Posts the runnable to the given view's message queue
	 * 
	 * @param view
	 * @param runnable
	 */
	public void post(View view, Runnable runnable) {
		view.post(runnable);
	}

	/**
	 * Safely removes a {@link Runnable} instance from the Ui Thread queue
	 * 
	 * @param runnable
	 */
	public void removeUiThreadRunnable(Runnable runnable) {
		Runnable actualRunnable = runnable;
		if (DpsLogCategory.PERFORMANCE.isEnabled()) {
			synchronized (_runnableMap) {
				actualRunnable = _runnableMap.get(runnable);
				if (actualRunnable != null) {
					_runnableMap.remove(runnable);
				}
			}
		}
		// When logging is on and the runnable was never posted through this class, there is
		// nothing to remove.
		if (actualRunnable != null) {
			_uiHandler.removeCallbacks(actualRunnable);
		}
	}
}
