/*
 * Executor that runs tasks through a bound Android service. While the service reference is set,
 * each task is recorded as running and handed to the service's inner executor. Otherwise the task
 * is queued and a bind is started unless one is already in progress. Both execute and the bind
 * step lock the same instance, so the service reference and the connecting flag change together.
 */
package au.com.nordario.digital.virgindestinations.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

public final class AndroidServiceExecutor implements Executor
{
	public static final class AndroidService extends Service
	{
		public class Binder extends android.os.Binder
		{
			
		}
		
		private Binder _binder;
		private Executor _executor;
		
		@Override
		public IBinder onBind(Intent intent)
		{
			return _binder;
		}

		public void execute(Runnable command) {
			_executor.execute(command);
			
		}
	}
	
	private Context	_context;
	private Set<Runnable> _runningTasks;
	private BlockingQueue<Runnable> _queue;
	private AndroidService _service;
	private boolean _connecting;
	private ServiceConnection _serviceConnection;
	
	@Override
	public synchronized void execute(Runnable runnable) {
		if(_service != null)
		{
			_runningTasks.add(runnable);
			_service.execute(runnable);
		}else{
			// The task is queued before binding, so it stays in the queue even if the bind below
			// throws.
			_queue.add(runnable);
			if(_connecting == false)
				connectToAndroidService();
		}
	}

	/**
	 * Does nothing when the service is already set. _connecting is set only after bindService
	 * reports success, so after a failed bind the next execute tries again.
	 */
	private synchronized void connectToAndroidService()
	{
		if(_service == null)
		{
			final boolean ok = _context.bindService(new Intent(_context, AndroidService.class), _serviceConnection, Context.BIND_AUTO_CREATE);
			if(!ok)
			{
				throw new IllegalStateException("Unable to bind to background service!");
			}
			_connecting = true;
		}
	}
}
