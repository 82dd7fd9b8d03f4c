/*
 * Base class for background tasks that run doWork on an executor and move through OperationState
 * values kept under _stateLock. Each state change dispatches the state-change signal
 * asynchronously on the injected executor. postConstruct must run after injection and before the
 * signals are used. An owner must be set before the operation finishes, because triggerCompletion
 * calls it. run drives the lifecycle: it marks the operation ACTIVE, calls doWork, records
 * COMPLETED, CANCELLED or FAILED, then triggerCompletion notifies listeners and releases the latch
 * that waitForCompletion blocks on. pause and cancel only change the state; doWork sees them when
 * it calls checkForInterruption, where a pause blocks on this object's monitor until resume or
 * cancel calls notifyAll.
 */
package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.ViewerExceptionCode;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.operation.exceptions.OperationException;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.CalledFromWrongThreadException;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public abstract class Operation<T> implements Runnable {

	/**
	 * Thrown by start when _started was already true.
	 */
	public static class DoubleStartException extends Exception {

		private static final long serialVersionUID = 8758051277016709586L;

		public DoubleStartException(String detailMessage) {
			super(detailMessage);
		}

	}
	/**
	 * Because this extends CancellationException, a PausedException that escapes doWork is caught
	 * by run's CancellationException clause, which sets CANCELLED.
	 */
	public static class PausedException extends CancellationException {

		private static final long serialVersionUID = 1L;

	}


	@Inject
	BackgroundExecutor _executor;

	@Inject
	OperationManager _operationManager;
	protected OperationOwner _owner;

	private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
	private SignalFactory.SignalImpl<Operation<T>> _removedSignal;

	@Inject
	SignalFactory _signalFactory;
	private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;

	@Inject
	ThreadUtils _threadUtils;
	private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;

	/**
	 * Counted down once by triggerCompletion and awaited by waitForCompletion. resume swaps in a
	 * new latch when it restarts an operation whose latch has already reached zero.
	 */
	private CountDownLatch _operationLatch = new CountDownLatch(1);
	/**
	 * Set by start and run and cleared by triggerCompletion. start uses it to reject a second
	 * start, and cancel and resume use it to tell whether a run is in progress.
	 */
	protected AtomicBoolean _started = new AtomicBoolean(false);
	private String _id = null;
	private Object _stateLock = new Object();

	private OperationState _state = OperationState.INITIALIZED;

	private Throwable _throwable = null;

	protected T _progress = null;
	protected boolean _isCancelable = false;

	protected boolean _isPausable = false;

	protected boolean _isDeterminate = false;

	protected ModificationKey _key = null;
	protected final Object _idLock = new Object();

	protected final Object _throwableLock = new Object();

	protected final Object _progressLock = new Object();

	private final boolean _isStateChanging;

	protected Operation(boolean isStateChanging) {
		_isStateChanging = isStateChanging;
	}

	/**
	 * Creates the operation's signals and registers it with the OperationManager.
	 */
	public void postConstruct() {
		_workDoneSignal = _signalFactory.createSignal();
		_removedSignal = _signalFactory.createSignal();
		_progressSignal = _signalFactory.createSignal();
		_stateChangeSignal = _signalFactory.createSignal();
		_operationManager.registerOperation(this);
	}

	/**
	 * Registers this operation with a non-null owner; a null owner is ignored. When asked to wait,
	 * it loops: under the owner's monitor it checks for a current state-changing operation and
	 * registers itself only if there is none; otherwise it waits for that operation to finish
	 * outside the monitor and then checks again. Errors from the wait are swallowed, so the loop
	 * simply retries. This path blocks, so it is refused on the main thread.
	 */
	public void setOwner(OperationOwner owner, boolean waitForPreviousOwnerRemoval) {
		if (owner != null) {
			_owner = owner;
			if (waitForPreviousOwnerRemoval) {
				if (_threadUtils.isMainThread()) {
					throw new CalledFromWrongThreadException("Do not call setOwner from the main thread. It is a blocking call.");
				}
				Operation<?> stateChangingOperation;
				do {
					// The check and the registration happen under one lock, so no other caller
					// that also locks the owner can slip in between them.
					synchronized (_owner) {
						stateChangingOperation = _owner.getCurrentStateChangingOperation();
						if (stateChangingOperation == null) {
							_owner.registerOperation(this);
						}
					}
					if (stateChangingOperation != null) {
						try {
							DpsLog.w(DpsLogCategory.OPERATIONS, "%s waiting for completion of operation %s",
									this, stateChangingOperation);
							stateChangingOperation.waitForCompletion();
						} catch (OperationException e) {
						} catch (InterruptedException e) {
						}
					}
				} while (stateChangingOperation != null);
			} else {
				_owner.registerOperation(this);
			}
		}
	}

	public void setOwner(OperationOwner owner) {
		setOwner(owner, false);
	}

	/**
	 * getAndSet checks and marks the flag in one atomic step, so two concurrent callers cannot
	 * both submit the operation.
	 */
	public void start(Executor executor) throws DoubleStartException {
		if (_started.getAndSet(true)) {
			throw new DoubleStartException("An Operation can't be started more than once");
		}
		executor.execute(this);
	}

	public void start() throws DoubleStartException {
		start(_executor);
	}

	/**
	 * Renames the worker thread while the task runs and restores the pool's name at the end. For
	 * example, a subclass DownloadOp whose hashCode is 0x1a2b runs as "DownloadOp@1a2b" when it
	 * gives no thread description.
	 */
	@Override
	public void run() {
		final Thread currentThread = Thread.currentThread();
		final String threadPoolName = currentThread.getName();
		final String threadName = getThreadDescription();
		if (threadName == null) {
			currentThread.setName(getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()));
		} else {
			currentThread.setName(getClass().getSimpleName() + "@" + threadName);
		}
		// Set here as well so that triggerCompletion dispatches the work-done signal even when run
		// is called directly rather than through start.
		_started.set(true);
		try {
			// If the state is no longer INITIALIZED, the operation was paused, cancelled or
			// already made ACTIVE. checkForInterruption blocks while it is paused, throws if it is
			// cancelled, and falls through for ACTIVE.
			if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE)) {
				checkForInterruption();
			}
			doWork();
			// If the state left ACTIVE during doWork, a pause is waited out and the transition is
			// retried, while a cancel throws. If a subclass already set FAILED, both attempts fail
			// and FAILED stays.
			if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED)) {
				checkForInterruption();
				compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
			}
		} catch (CancellationException e) {
			// cleanUp is not repeated here; checkForInterruption already ran it before throwing,
			// or a subclass threw the exception itself.
			setState(OperationState.CANCELLED);
		} catch (Throwable e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
			synchronized (_throwableLock) {
				_throwable = e;
			}
			setState(OperationState.FAILED);
			cleanUp();
		}
		try {
			// Completion runs on every path, so waiters on the latch are released after a failure
			// or cancel too.
			triggerCompletion();
		} catch (OperationException e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
		}
		currentThread.setName(threadPoolName);
	}

	protected abstract void doWork() throws Throwable;

	/**
	 * The work-done signal fires only if _started was set, and it clears the flag. The
	 * double-completion check comes next, so a second call throws before the owner, the manager or
	 * the removed listeners are told again. The latch is counted down last, so a waiter wakes only
	 * after every listener has been notified. For example, cancel before start leaves _started
	 * false: there is no work-done signal, but the owner, the manager and the removed signal are
	 * all notified.
	 */
	protected void triggerCompletion() throws OperationException {
		if (_started.getAndSet(false)) {
			_workDoneSignal.dispatch(this);
		}
		if (_operationLatch.getCount() == 0) {
			throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
		}
		_owner.operationComplete(this);
		_operationManager.operationComplete(this);
		_removedSignal.dispatch(this);
		_operationLatch.countDown();
	}

	protected String getThreadDescription() {
		return null;
	}

	/**
	 * Synchronized on this because waitForResume calls wait(), which needs this object's monitor.
	 * It does nothing unless the state is PAUSED or CANCELLED. A pause either throws
	 * PausedException or blocks until resume. A cancel, seen directly or while blocked, runs
	 * cleanUp and throws CancellationException.
	 */
	protected synchronized void checkForInterruption(boolean throwOnPause) throws InterruptedException {
		if (wasInterrupted()) {
			if (isPaused()) {
				try {
					if (throwOnPause) {
						throw new PausedException();
					} else {
						waitForResume();
					}
				} catch (InterruptedException e) {
					// waitForResume reports a cancel as InterruptedException; here it becomes a
					// CancellationException so that run records CANCELLED.
					if (isCancelled()) {
						cleanUp();
						throw new CancellationException();
					}
					throw e;
				}
			} else if (isCancelled()) {
				cleanUp();
				throw new CancellationException();
			}
		}
	}

	protected void checkForInterruption() throws InterruptedException {
		checkForInterruption(false);
	}

	protected boolean wasInterrupted() {
		synchronized (_stateLock) {
			return _state == OperationState.PAUSED || _state == OperationState.CANCELLED;
		}
	}

	/**
	 * Queues a pause. The operation will pause the next time it checks for interruption.
	 * 
	 * @return true if operation was paused or already paused, false if it was not pausable
	 */
	public boolean pause() {
		// Returns true without any change if the operation is already paused. It pauses only a
		// pausable operation that is ACTIVE or INITIALIZED, and returns false in every other case.
		boolean result = true;
		synchronized (_stateLock) {
			if (!_state.equals(OperationState.PAUSED)) {
				if (_isPausable
					&& (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED))) {
					setState(OperationState.PAUSED);
				} else {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * The caller must hold this object's monitor, as checkForInterruption does. The loop re-reads
	 * the state after each wakeup, so a spurious wakeup waits again. A notifyAll from cancel leads
	 * to the CANCELLED check below.
	 */
	protected void waitForResume() throws InterruptedException {
		while (getState() == OperationState.PAUSED) {
			wait();
			synchronized (_stateLock) {
				if (_state == OperationState.CANCELLED) {
					throw new InterruptedException("Operation was halted via cancel");
				}
			}
		}
	}

	/**
	 * Locks are taken in the order this, then _stateLock, the same order checkForInterruption
	 * uses. notifyAll needs the monitor of this and wakes a worker blocked in waitForResume.
	 */
	public boolean resume() {
		boolean result = true;
		boolean retVal = false;
		synchronized (this) {
			synchronized (_stateLock) {
				// An ACTIVE operation returns true at once and is neither restarted nor notified.
				if (_state.equals(OperationState.ACTIVE)) {
					return result;
				}
				if (_state.equals(OperationState.PAUSED)) {
					setState(OperationState.ACTIVE);
					notifyAll();
					retVal = true;
				} else if (isDone()) {
					DpsLog.w(DpsLogCategory.OPERATIONS, "Attempting to resume an Operation that is %s: %s",
							_state.toString(), this.toString());
					return false;
				}
			}
		}
		// With no run in progress, the operation is restarted. This covers one that was paused
		// before it ever ran, and one whose triggerCompletion cleared _started. The throwable is
		// cleared, and a fresh latch is created if the old one is spent.
		if (!_started.get()) {
			try {
				// Setting ACTIVE before starting makes run's INITIALIZED-to-ACTIVE check fail
				// harmlessly, because ACTIVE is not an interrupted state.
				setState(OperationState.ACTIVE);
				_throwable = null;
				if (_operationLatch.getCount() == 0) {
					_operationLatch = new CountDownLatch(1);
				}
				start(_executor);
				retVal = true;
			} catch (DoubleStartException e) {
				DpsLog.w(DpsLogCategory.OPERATIONS, e,
						"Tried to start this operation [%s], but it was already started.", this);
			}
		}
		result = retVal;
		return result;
	}

	/**
	 * Only a cancelable operation that is not done can be cancelled. If no run is in progress,
	 * nothing else will complete it, so cleanUp and triggerCompletion run here; the latch check
	 * stops a second completion. If it is running, notifyAll wakes a paused worker so it sees
	 * CANCELLED; a working one sees it at its next checkForInterruption.
	 */
	public boolean cancel() {
		boolean result = false;
		if (_isCancelable) {
			synchronized (_stateLock) {
				if (!isDone()) {
					setState(OperationState.CANCELLED);
				} else {
					return result;
				}
			}
			if (!_started.get()) {
				cleanUp();
				if (_operationLatch.getCount() > 0) {
					try {
						triggerCompletion();
					} catch (OperationException e) {
						DpsLog.e(DpsLogCategory.OPERATIONS, e);
					}
				}
			} else {
				synchronized (this) {
					notifyAll();
				}
			}
			result = true;
		}
		return result;
	}

	protected void cleanUp() {};

	/**
	 * setState takes the same lock again, which is allowed, so the comparison and the write are
	 * atomic with respect to every other state change.
	 */
	public boolean compareAndSetState(OperationState compareTo, OperationState newState) {
		synchronized (_stateLock) {
			boolean result;
			if (_state.equals(compareTo)) {
				setState(newState);
				result = true;
			} else {
				result = false;
			}
			return result;
		}
	}

	public String getId() {
		synchronized (_idLock) {
			return _id;
		}
	}

	public void setId(String value) {
		synchronized (_idLock) {
			_id = value;
		}
	}

	public OperationState getState() {
		synchronized (_stateLock) {
			return _state;
		}
	}

	/**
	 * Returns the previous state and dispatches only on a real change. The dispatch runs on the
	 * executor, so a listener may read a newer state than the one that triggered it. The null
	 * check covers changes made before postConstruct creates the signal.
	 */
	protected OperationState setState(OperationState newState) {
		synchronized (_stateLock) {
			final OperationState oldState = _state;
			if (!_state.equals(newState)) {
				_state = newState;
				_executor.execute(new Runnable() {

					@Override
					public void run() {
						if (_stateChangeSignal != null) {
							_stateChangeSignal.dispatch(Operation.this);
						}
					}

				});
			}
			return oldState;
		}
	}

	/**
	 * The throwable is stored before the state changes, so a listener reacting to FAILED can read
	 * it.
	 */
	protected OperationState setState(OperationState newState, Throwable throwable) {
		synchronized (_throwableLock) {
			_throwable = throwable;
		}
		return setState(newState);
	}

	public boolean isActive() {
		return getState() == OperationState.ACTIVE;
	}

	public boolean isCancelled() {
		return getState() == OperationState.CANCELLED;
	}

	public boolean isPaused() {
		return getState() == OperationState.PAUSED;
	}

	public boolean isDone() {
		// Depends on the declaration order of OperationState: every constant ordered at or after
		// COMPLETED counts as done.
		return getState().compareTo(OperationState.COMPLETED) >= 0;
	}

	public T getProgress() {
		synchronized (_progressLock) {
			return _progress;
		}
	}

	/**
	 * The value is stored first, then the progress signal is dispatched asynchronously on the
	 * executor.
	 */
	protected void updateProgress(T progress) {
		synchronized (_progressLock) {
			setProgress(progress);
			_executor.execute(new Runnable() {

				@Override
				public void run() {
					if (_progressSignal != null) {
						_progressSignal.dispatch(Operation.this);
					}
				}

			});
		}
	}

	protected void setProgress(T progress) {
		synchronized (_progressLock) {
			_progress = progress;
		}
	}

	public Throwable getThrowable() {
		synchronized (_throwableLock) {
			return _throwable;
		}
	}

	public boolean isStateChanging() {
		return _isStateChanging;
	}

	public void waitForCompletion() throws OperationException, InterruptedException {
		// Blocks until triggerCompletion counts the current latch down.
		_operationLatch.await();
	}

	public Signal<Operation<T>> getWorkDoneSignal() {
		return _workDoneSignal;
	}

	public Signal<Operation<T>> getStateChangeSignal() {
		return _stateChangeSignal;
	}

	public Signal<Operation<T>> getRemovedSignal() {
		return _removedSignal;
	}

	public Signal<Operation<T>> getProgressSignal() {
		return _progressSignal;
	}

	public void provideKey(ModificationKey key) {
		_key = key;
	}
}
