/*
 * Runs a set of child operations in parallel and waits until each one's removed signal reports it
 * COMPLETED, CANCELLED or FAILED. doWork gets items from the subclass, collects the children
 * submitted by items that need work, and subscribes to each child's state-change and removed
 * signals. It then blocks on a latch sized to the number of children, which the removed handler
 * counts down. A failed child marks the bucket FAILED and cancels the rest. pause, resume and
 * cancel are forwarded to the pending children. Child progress is folded into an
 * OperationBucketProgress by the shared progress listener.
 */
package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.signal.Signal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

/**
 * A concurrent operation designed to execute several download operations at once.
 */
public abstract class OperationBucket extends Operation<OperationProgress> {

	/**
	 * needsToPerformOperation filters items; submitOperation returns the child operation wired to
	 * the given progress listener.
	 */
	public static interface OperationBucketItem {

		boolean needsToPerformOperation();

		Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception;

	}

	/**
	 * Guarded by the bucket's own monitor. It holds the children whose removed signal has not yet
	 * been handled.
	 */
	private final ArrayList<Operation> _pendingOperations = new ArrayList<Operation>();

	/**
	 * Volatile because doWork replaces it under the lock but awaits it outside the lock.
	 */
	private volatile CountDownLatch _pendingOperationLatch = null;

	private final List<OperationChildItemListener> _listeners = new ArrayList<OperationChildItemListener>();

	/**
	 * Passes the child's current state to each registered listener while holding _listeners.
	 */
	private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {

		@Override
		public void onDispatch(Operation<OperationProgress> dispatcher) {
			final OperationState state = dispatcher.getState();
			synchronized (_listeners) {
				for (final OperationChildItemListener listener : _listeners) {
					listener.onOperationChildItemStateChange(dispatcher, state);
				}
			}
		}
	};

	/**
	 * Counts the latch down at most once per child, because remove returns true only the first
	 * time. doWork also calls this handler directly after registering a child, so a child that
	 * finished before the handler was attached is still counted. For example, with three children
	 * and one already COMPLETED, the latch drops from 3 to 2 at once.
	 */
	private final Signal.Handler<Operation<OperationProgress>> _removedHandler = new Signal.Handler<Operation<OperationProgress>>() {

		@Override
		public void onDispatch(Operation<OperationProgress> dispatcher) {
			ArrayList<Operation> toCancel;
			switch (dispatcher.getState()) {
			case COMPLETED:
			case CANCELLED:
				synchronized (OperationBucket.this) {
					boolean removed = _pendingOperations.remove(dispatcher);
					dispatcher.getRemovedSignal().remove(_removedHandler);

					if (removed) {
						_pendingOperationLatch.countDown();
					}
				}
				break;
			case FAILED:

				// The bucket records the child's throwable and FAILED before the child is removed.
				// The other children are cancelled from a copy outside the lock, because each
				// cancel can dispatch a removed signal that re-enters this handler and edits the
				// list.
				setState(OperationState.FAILED, dispatcher.getThrowable());
				synchronized (OperationBucket.this) {
					boolean removed = _pendingOperations.remove(dispatcher);
					dispatcher.getRemovedSignal().remove(_removedHandler);

					if (removed) {
						_pendingOperationLatch.countDown();
					}
					toCancel = (ArrayList<Operation>) _pendingOperations.clone();
				}
				for (Operation operation : toCancel) {
					operation.cancel();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Starts a new aggregate when the bucket has no progress yet. It folds in the reporting
	 * child's values and publishes the aggregate with a progress signal.
	 */
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener = new FileListDownloadOperation.DownloadTaskProgressListener() {

		@Override
		public void onTaskProgressChanged(Operation<OperationProgress> operation, File targetFile,
				long currentCount) {
			OperationBucketProgress progressObj = (OperationBucketProgress) _progress;
			if (progressObj == null) {
				progressObj = new OperationBucketProgress();
			}
			progressObj.updateOperationProgress(operation);
			updateProgress(progressObj);
		}
	};

	protected abstract OperationBucketItem[] getItems();

	protected abstract FileListDownloadProgress getInitialDownloadProgress();

	protected abstract void onOperationFailure();
	
	protected abstract void onOperationSuccess();
	
	/**
	 * Buckets are pausable and cancelable but not state-changing.
	 */
	public OperationBucket() {
		super(false);
		this._isPausable = true;
		this._isCancelable = true;
	}

	@Override
	public void doWork() throws Throwable {
		try {
			checkForInterruption();

			OperationBucketItem[] concurrentItems = getItems();

			updateProgress(getInitialDownloadProgress());
			List<Operation> operations = new ArrayList<Operation>();
			for (OperationBucketItem item : concurrentItems) {
				if (item.needsToPerformOperation()) {
					Operation op = item.submitOperation(_progressListener);
					operations.add(op);
				}
			}

			// When no item needs work, doWork returns at once; run then marks the bucket
			// COMPLETED, and onOperationSuccess is not called.
			if (operations.isEmpty()) {
				return;
			}
			// Registration happens under the bucket lock, so pause, cancel, resume and
			// addOperationChildItemListener see a consistent list. A cancel that arrives before
			// this point is caught by the re-check. The just-submitted children are cancelled
			// directly, because _pendingOperations does not hold them yet.
			synchronized (this) {
				try {
					checkForInterruption();
				} catch (CancellationException e) {
					for (Operation operation : operations) {
						operation.cancel();
					}
					throw e;
				}

				// The latch size equals the child count. Each child is added to the list before
				// its removed handler is invoked, so a child that has already finished is removed
				// and counted.
				_pendingOperationLatch = new CountDownLatch(operations.size());
				_pendingOperations.clear();

				for (Operation op : operations) {
					op.getStateChangeSignal().add(_stateChangeHandler);
					_stateChangeHandler.onDispatch(op);

					op.getRemovedSignal().add(_removedHandler);
					_pendingOperations.add(op);
					_removedHandler.onDispatch(op);
				}
				// Every child had already finished during registration, so nothing is left to wait
				// for.
				if (_pendingOperations.isEmpty()) {
					_pendingOperationLatch = new CountDownLatch(0);
				}
			}
			// Wait outside the lock; the removed handler needs it to count the latch down
			try {
				_pendingOperationLatch.await();
			} catch (InterruptedException e) {
				// An interrupted wait returns without calling either hook.
				return;
			}
		} catch (Throwable throwable) {
			// Any throwable, including a CancellationException from a cancel, runs the failure
			// hook before it propagates to run.
			onOperationFailure();
			throw throwable;
		}
		
		// After the wait, the bucket's own state picks the hook. ACTIVE means normal completion,
		// since run sets COMPLETED only after doWork returns. FAILED was set by the removed
		// handler. Other states call no hook.
		final OperationState state = this.getState();
		switch (state) {
			case COMPLETED:
			case ACTIVE: // Being in this state means the work is done
				onOperationSuccess();
				break;
			case FAILED:
				onOperationFailure();
				break;
			default: break;
		}
	}

	/**
	 * A new listener at once receives the current state of each pending child. The list is copied
	 * under the bucket lock, and the callbacks run outside it.
	 */
	public void addOperationChildItemListener(OperationChildItemListener listener) {
		synchronized (_listeners) {
			_listeners.add(listener);
		}
		List<Operation> ops;
		synchronized (OperationBucket.this) {
			ops = (List<Operation>) _pendingOperations.clone();
		}
		for (final Operation<OperationProgress> operation : ops) {
			listener.onOperationChildItemStateChange(operation, operation.getState());
		}
	}

	public void removeOperationChildItemListener(OperationChildItemListener listener) {
		synchronized (_listeners) {
			_listeners.remove(listener);
		}
	}

	@Override
	public boolean resume() {
		// The lock keeps the child list stable while it is iterated. Children are resumed only if
		// the bucket itself resumed.
		synchronized (OperationBucket.this) {
			if (super.resume()) {
				for (Operation operation : _pendingOperations) {
					operation.resume();
				}
				return true;
			}
			return false;
		}
	}

	@Override
	public boolean cancel() {
		ArrayList<Operation> pendingOperations = null;
		boolean result = false;

		try {
			// Children are cancelled from a copy after the lock is released, because their removed
			// signals re-enter the handler, which edits the list.
			synchronized (OperationBucket.this) {
				if (super.cancel()) {
					pendingOperations = (ArrayList<Operation>) _pendingOperations.clone();
					result = true;
				}
			}
		} finally {
			if (pendingOperations != null) {
				for (final Operation operation : pendingOperations) {
					operation.cancel();
				}
			}
		}
		return result;
	}

	@Override
	public boolean pause() {
		ArrayList<Operation> pendingOperations = null;
		boolean result = false;

		try {
			// The same copy-then-forward pattern as cancel. Children are paused only if the bucket
			// accepted the pause.
			synchronized (OperationBucket.this) {
				if (super.pause()) {
					pendingOperations = (ArrayList<Operation>) _pendingOperations.clone();
					result = true;
				}
			}
		} finally {
			if (pendingOperations != null) {
				for (final Operation operation : pendingOperations) {
					operation.pause();
				}
			}
		}
		return result;
	}

}
