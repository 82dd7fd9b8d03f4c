package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.signal.collection.SignalingHashMap;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages the current state change and download operations and provides a unique id to each of them enabling
 * them to be distinguished when communicating with outside entities.
 */
@Singleton
public class OperationManager
{
    /**
     * The write lock guards both id assignment and the map. generateOperationId() replaces
     * _uuidRequest, so it must only run while this lock is held.
     */
    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _readLock = _lock.readLock();
    private Lock _writeLock = _lock.writeLock();
    /**
     * Keyed by operation id.
     */
    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<>();
    private FutureTask<String> _uuidRequest = null;

    private Callable<String> _uuidCallable = new Callable<String>()
    {
        @Override
        public String call() throws Exception
        {
            // For example "Native-" followed by the 36-character text form of a random UUID.
            return "Native-" + UUID.randomUUID();
        }
    };

    BackgroundExecutor _executor; 

    // ------------------------------------------------------------------------------------------------------------------------------

    @Inject
    public OperationManager(BackgroundExecutor executor)
    {
        _executor = executor;

        // One id is always prepared in advance, so registering usually does not wait for UUID
        // generation.
        _uuidRequest = new FutureTask<>(_uuidCallable);
        _executor.execute(_uuidRequest);
    }

    // ------------------------------------------------------------------------------------------------------------------------------

    /**
     * If a given operation does not have an ID, generate and set one. Furthermore it adds it to the current operations.
     * The ID comes from a FutureTask that is executed asynchronously.
     * 
     * @param operation
     *          The operation to register
     */
    void registerOperation(Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            // An operation that already carries an id keeps it.
            if (operation.getId() == null)
            {
                try
                {
                    operation.setId(generateOperationId());
                }
                catch (InterruptedException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                }
                catch (ExecutionException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                }
            }
            _currentOperations.put(operation.getId(), operation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Removes the given operation from the current operations.
     * 
     * @param operation
     *          The completed operation
     */
    void operationComplete(Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            _currentOperations.remove(operation.getId());
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * @return a unique operation ID.
     */
    private String generateOperationId() throws InterruptedException, ExecutionException
    {
        try
        {
            // Blocks until the prepared task is done. An exception it threw arrives as
            // ExecutionException.
            return _uuidRequest.get();
        }
        finally
        {
            // Prepare the next ID in the background
            _uuidRequest = new FutureTask<>(_uuidCallable);
            // A fresh task is queued even when get() failed, so the next call does not see the
            // same failed result.
            _executor.execute(_uuidRequest);
        }
    }
}
