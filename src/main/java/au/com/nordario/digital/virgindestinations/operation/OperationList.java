package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.signal.Signal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * A class that allows for running a sequence of operations and allowing the caller to register a handler to be notified as each Operation is started, completed, etc.
 * This handler will be notified on the same thread that all of the child {@link Operation} objects are run on.<br>
 */
public abstract class OperationList extends Operation<OperationProgress>
{

    // ------------------------------------------------------------------------------------------------------------------------------
    // Members
    
    /** Volatile for accesses not under lock when we just need to see a decent value */
    private volatile int             _operationItemsIndex = 0;
    /**
     * Written under the lock on this, so cancel(), pause() and resume() reach the child that
     * doWork() is about to wait on. It stays null until the first item submits one.
     */
    private Operation<OperationProgress> _currentOperation    = null;
    private final List<OperationChildItemListener> _listeners = new ArrayList<>();
    /**
     * Reads the child's state once, then passes it to every listener while holding the listener
     * lock. Adding or removing a listener therefore waits for a dispatch in progress to finish.
     */
    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation)
        {
            OperationState state = operation.getState();
            synchronized (_listeners)
            {
                for (OperationChildItemListener listener : _listeners)
                {
                    listener.onOperationChildItemStateChange(operation, state);
                }
            }
        }
    };
    /**
     * Mirrors the child's progress as this list's progress. Dispatching with null clears it.
     */
    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
        {
            @Override
            public void onDispatch(Operation<OperationProgress> data)
            {
                updateProgress(data==null ? null : data.getProgress());
            }
        };

    /**
     * Fixed at construction. doWork() walks it in order, and _operationItemsIndex records how far
     * it has got.
     */
    private final OperationListItem[] _operationItems;

    // ------------------------------------------------------------------------------------------------------------------------------
    // Instance methods

    public OperationList()
    {
        super(false);
        _isPausable = true;
        _isCancelable = true;
        // Called from this constructor, so a subclass's own field initialisers and constructor
        // body have not yet run when getItems() executes.
        _operationItems = getItems();
    }

    /**
     * Add a listener for changes in the state of one of the child operations. The listener will be notified on the same thread
     * as the child operation executes its {@link Operation#doWork()} method.
     * 
     * @param listener A non-null listener to be notified when a child operation state change occurs
     */
    public void addOperationChildItemListener(OperationChildItemListener listener)
    {
        synchronized (_listeners)
        {
            _listeners.add(listener);
        }

        // Read under the same lock that doWork() writes it with. A new listener is then told the
        // current child's state straight away, outside both locks.
        Operation<OperationProgress> operation;
        synchronized (this)
        {
            operation = _currentOperation;
        }
        if (operation != null)
            listener.onOperationChildItemStateChange(operation, operation.getState());        
    }

    public void removeOperationChildItemListener(OperationChildItemListener listener)
    {
        synchronized (_listeners)
        {
            _listeners.remove(listener);
        }
    }

    @Override
    public boolean cancel()
    {
        boolean result = false;
        // Forwards to the child only when the base transition succeeded. Otherwise it returns
        // false and leaves the child alone.
        if (super.cancel())
        {
            synchronized (this)
            {
                if (_currentOperation != null)
                    _currentOperation.cancel();
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean pause()
    {
        boolean result = false;
        // As with cancel(), the child is paused only if this list accepted the pause.
        if (super.pause())
        {
            synchronized (this)
            {
                if (_currentOperation != null)
                    _currentOperation.pause();
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean resume()
    {
        boolean result = false;
        // As with cancel(), the child is resumed only if this list accepted the resume.
        if (super.resume())
        {
            synchronized (this)
            {
                if (_currentOperation != null)
                    _currentOperation.resume();
                result = true;
            }
        }
        return result;
    }

    // ------------------------------------------------------------------------------------------------------------------------------
    // Template methods

    /**
     * Return the list of {@link OperationListItem} objects that will be sequentially run and monitored to form the overall {@link OperationList}.
     * 
     * @return an array of {@link OperationListItem} objects.
     */
    protected abstract OperationListItem[] getItems();

    // ------------------------------------------------------------------------------------------------------------------------------
    // Base class overrides

    /**
     * Runs a sequence of {@link Operation}s, submits them to an appropriate executor, and waits for them to complete. Progress is funneled back to the
     * {@link Operation#getProgressSignal()}.
     */
    @Override
    public void doWork() throws Throwable
    {
        // The index is never reset. A call after all items finished does nothing, and an exception
        // leaves the index on the item that was running.
        while (_operationItemsIndex < _operationItems.length)
        {
            OperationListItem item = _operationItems[_operationItemsIndex];

            // An item with nothing to do is skipped but still advances the index.
            if (item.needsToPerformOperation())
            {
                // Checked before submitting, so a cancel or pause that was already requested
                // starts no new child.
                checkForInterruption();

                Operation<OperationProgress> nextOperation = item.submitOperation();

                synchronized (this)
                {
                    try
                    {
                        checkForInterruption(); // Checked under lock so cancel() and pause() see the operation that gets set here
                    }
                    catch (CancellationException e)
                    {
                        // Clean up the operation we just submitted if we were interrupted, and pass on the exception
                        nextOperation.cancel();
                        throw e;
                    }

                    _currentOperation = nextOperation;
                }
                // submitOperation() may return null; the item then counts as done.
                if (_currentOperation != null)
                {
                    _currentOperation.getStateChangeSignal().add(_stateChangeHandler);
                    // Each handler is dispatched once by hand after being added. Listeners and
                    // progress then see the child's current state even if it changed before the
                    // handler was attached.
                    _stateChangeHandler.onDispatch(_currentOperation);

                    _currentOperation.getProgressSignal().add(_progressChangeHandler);
                    _progressChangeHandler.onDispatch(_currentOperation);  // Setting progress initially

                    // Blocks this thread until the child finishes. Pause and cancel of the list
                    // reach the child through the overrides above.
                    _currentOperation.waitForCompletion();

                    // Detached before the next child starts, so a finished child no longer feeds
                    // this list.
                    _currentOperation.getStateChangeSignal().remove(_stateChangeHandler);
                    _currentOperation.getProgressSignal().remove(_progressChangeHandler);
                    _progressChangeHandler.onDispatch(null);  // Reset progress for the next operation

                    // Only FAILED is acted on. Any other final state advances to the next item.
                    if (_currentOperation.getState() == OperationState.FAILED)
                    {
                        // Runs before the terminal check, and an exception thrown here ends
                        // doWork() at once.
                        item.onFailure(_currentOperation);
                        
                        // If this item is terminal, abort and rethrow the inner operation's exception if it happened.
                        if(item.isFailureTerminal())
                        {
                            // The child's own throwable wins. Only without one is the list marked
                            // FAILED and the loop left, with the index still on the failed item.
                            if (_currentOperation.getThrowable() != null)
                            {
                                throw _currentOperation.getThrowable();
                            }
                            DpsLog.e(DpsLogCategory.OPERATIONS, "Operation failed %s", _currentOperation); 
                            setState(OperationState.FAILED);
                            break;
                        }
                    }
                }
            }

            // Reached only after the item finished or was skipped. A break or exception leaves the
            // index on the current item.
            _operationItemsIndex++;
        }
    }
    

    // ------------------------------------------------------------------------------------------------------------------------------
    // Helper classes
    
    /**
     * Class for inheriting to use in a {@link OperationList}.
     */
    public abstract class OperationListItem
    {
        /**
         * Determines whether this item still requires its {@link Operation} object to be submitted.
         * 
         * @return true if this item needs to be submitted, false otherwise
         */
        public abstract boolean needsToPerformOperation();

        /**
         * Creates and submits a new {@link Operation} based on the details of this item.
         * 
         * @return a new {@link Operation} for this item.
         * 
         */
        public abstract Operation<OperationProgress> submitOperation() throws Exception;
        
        /**
         * Called when the operation returned by {@link #submitOperation()} completes with a failure. Allows the item to evaluate
         * the operation's state. If this method throws, the entire sequence is terminated.
         *
         * @param op The completed operation with state FAILED.
         * 
         * @throws Exception an exception if the entire sequence should be terminated.
         */
        public void onFailure(Operation op) throws Exception
        {
            // Default implementation does nothing.
        }

        /**
         * Indicate whether or not the item should consider a failure (from the operation its running) as a terminal event.  The default is yes, but any subclass 
         * can take whatever action it likes for an operation that completes in {@link OperationState#FAILED}.
         *
         * @return true if the failure should terminate the sequence, false to keep going.
         */
        public boolean isFailureTerminal()
        {
            // By default, any FAILED child stops the whole sequence.
            return true;
        }
        
    }

}
