/*
 * Queues at most one prefetch operation list per card and feeds them to a TaskScheduler that is
 * given this manager as its TaskQueue. requestPrefetch records each card's operation in a map and
 * schedules it. The operation's removed signal, cancelPrefetch, or clear drops the map entry, so
 * the card can be requested again. Registered blockers pause the scheduler while any remain and
 * resume it when the last one is removed. The map and queue are guarded by the manager's own lock,
 * while the blocker set uses its own lock.
 */
package au.com.nordario.digital.virgindestinations.operation.prefetch;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Card;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.TaskQueue;
import au.com.nordario.digital.virgindestinations.utils.concurrent.TaskScheduler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PrefetchManager implements TaskQueue<Operation> {
    /**
     * Keyed by Card; an entry's presence is what rejects duplicate requests for that card.
     */
    private final Map<Object, OperationData> _pendingOperations;
    /**
     * FIFO: add appends at the tail and poll takes from the head.
     */
    private final LinkedList<Operation> _inactiveOperationQueue;
    private final Set<Object> _prefetchBlockers;
    private final OperationFactory _operationFactory;
    private final PreferencesService _preferencesService;
    private final TaskScheduler<Operation> _scheduler;

    @Inject
    public PrefetchManager(OperationFactory operationFactory, BackgroundExecutor executor, PreferencesService preferencesService) {
        _pendingOperations = new HashMap<Object, OperationData>();
        _inactiveOperationQueue = new LinkedList<Operation>();
        _prefetchBlockers = new HashSet<Object>();
        _operationFactory = operationFactory;
        _preferencesService = preferencesService;

        _scheduler = new TaskScheduler<Operation>(executor, this, 1);
    }

    /**
     * Enqueue a new prefetch operation.
     */
    public void requestPrefetch(final Card card) {
        // Built under the lock but scheduled after the lock is released; op stays null on every
        // early return and for cards that are not eligible.
        Operation op = null;
        synchronized (this) {
            // We only want to maintain a single prefetch operation per-card, although that doesn't prevent
            // multiple prefetch operations from being run on the same card many times in quick succession.
            if (_pendingOperations.containsKey(card)) {
                return;
            }

            // The DisableCardPrefetch preference, default false, is read on each request, so
            // changing it affects the next request.
            if (_preferencesService.getBoolean("DisableCardPrefetch", false)) {
                return;
            }

            ContentElement element = card.getContentElement();
            if (element instanceof Article || element instanceof Collection) {
                DpsLog.d(DpsLogCategory.PREFETCH, "Requested prefetch for card \"%s\"", element.getName());
                op = _operationFactory.createPrefetchCardOperationsList(card);
                // The handler clears this card's entry once the operation is removed, and it
                // synchronizes on the manager because the map is shared with this method.
                final OperationData data = new OperationData(op, new Signal.Handler() {
                    @Override
                    public void onDispatch(Object data) {
                        synchronized (PrefetchManager.this) {
                            _pendingOperations.remove(card);
                            DpsLog.v(DpsLogCategory.PREFETCH, "Completed prefetch operation for \"%s\"",
                                    card.getContentElement().getName());
                        }
                    }
                });
                // The handler is attached before the operation is scheduled, so it is in place
                // before the operation can run.
                op.getRemovedSignal().add(data.removedHandler);
                _pendingOperations.put(card, data);
            } else {
                DpsLog.v(DpsLogCategory.PREFETCH, "Not prefetching content for %s card \"%s\"",
                        element.getClass().getSimpleName(), element.getName());
            }
        }

        if (op != null) {
            _scheduler.schedule(op);
        }
    }

    /**
     * Stop tracking the pending prefetch request for this card (if it exists).
     */
    public synchronized void cancelPrefetch(Card card) {
        // Only the map entry is removed; the operation stays wherever the scheduler holds it, and
        // a later requestPrefetch for the same card can enqueue another.
        if (_pendingOperations.containsKey(card)) {
            DpsLog.d(DpsLogCategory.PREFETCH, "Unregistering prefetch request for card \"%s\"", card.getContentElement().getName());
            _pendingOperations.remove(card);
        }
    }

    /**
     * Register a prefetch blocker. A prefetch blocker prevents prefetch operations from beginning.
     * @param blocker The prefetch blocker. Used to uniquely identify the registered blocker.
     */
    public void registerPrefetchBlocker(Object blocker) {
        synchronized (_prefetchBlockers) {
            // add returns false for a blocker that is already registered, so repeats do not pause
            // again; pausing happens only when the set goes from zero to one blocker.
            if (_prefetchBlockers.add(blocker) && _prefetchBlockers.size() == 1) {
                DpsLog.d(DpsLogCategory.PREFETCH, "We have a prefetch blocker. Preventing new prefetch operations from being started.");
                _scheduler.pause();
            }
        }
    }

    /**
     * Remove this prefetch blocker. If all prefetch blockers are removed,
     * prefetch operations will once again be permitted to start.
     * @param blocker The prefetch blocker that should be removed.
     */
    public void unregisterPrefetchBlocker(Object blocker) {
        synchronized (_prefetchBlockers) {
            // Removing an unknown blocker returns false and changes nothing; resume happens only
            // when the set goes from one to empty, so two blockers need two unregister calls.
            if (_prefetchBlockers.remove(blocker) && _prefetchBlockers.isEmpty()) {
                DpsLog.d(DpsLogCategory.PREFETCH, "All prefetch blockers have been removed. No longer preventing prefetch operations.");
                _scheduler.resume();
            }
        }
    }

    @Override
    public synchronized boolean add(Operation runnable) {
        return _inactiveOperationQueue.add(runnable);
    }

    @Override
    public synchronized void clear() {
        // Emptying the map lets every card be requested again straight away.
        _pendingOperations.clear();
        _inactiveOperationQueue.clear();
    }

    @Override
    public synchronized Operation poll() {
        // Returns null rather than throwing on an empty queue.
        return _inactiveOperationQueue.isEmpty() ? null : _inactiveOperationQueue.removeFirst();
    }

    /**
     * Pairs an operation with the removed-signal handler registered on it for its card.
     */
    private class OperationData {
        public final Operation operation;
        public final Signal.Handler removedHandler;

        public OperationData(Operation op, Signal.Handler removedHandler) {
            this.operation = op;
            this.removedHandler = removedHandler;
        }
    }
}
