package au.com.nordario.digital.virgindestinations.operation.article;

import android.view.View;

import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.operation.prefetch.PrefetchManager;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.concurrent.CalledFromWrongThreadException;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages article downloads and prefetch
 */
@Singleton
public class ApplicationDownloadManager {

    private final ThreadUtils _threadUtils;
    private final PinManager _pinManager;
    private final PrefetchManager _prefetchManager;

    /** Stack of fragment level download managers. Only the top one is allowed to download */
    private final Stack<AbstractEntityDownloadManager> _fragmentDownloadManagers = new Stack<AbstractEntityDownloadManager>();

    /**
     * Last value received from the top manager's signal. The handler acts only when this changes,
     * so blocker registration and pin pause/resume always come in pairs.
     */
    private boolean _cachingWindowHasPendingDownloads = false;

    // Views with pending glide loads; while any are pending, prefetches are blocked
    private final Set<View> _pendingGlideViews = new HashSet<View>();

    /** When fragment level entity download manager has pending downloads, need to pause prefetches.
     * Pause pins and resume pins when this handler is dispatched with false
     */
    private final Signal.Handler<Boolean> _cachingWindowHasDownloadsHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean hasPendingDownloads) {
            // This locks the handler object, not the manager. The flag update and its paired
            // register/pause or unregister/resume calls happen together under that lock.
            synchronized (this) {
                // A repeated value does nothing. Two trues in a row never register the blocker or
                // pause pins twice.
                if (_cachingWindowHasPendingDownloads != hasPendingDownloads) {
                    _cachingWindowHasPendingDownloads = hasPendingDownloads;
                    DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Caching window has pending article downloads: %b",
                            _cachingWindowHasPendingDownloads);
                    if (_cachingWindowHasPendingDownloads) {
                        // The handler itself is the blocker key. It is distinct from `this`, the
                        // key used for pending glide views, so each blocker is lifted on its own.
                        _prefetchManager.registerPrefetchBlocker(_cachingWindowHasDownloadsHandler);
                        _pinManager.pauseDownloads();
                    } else {
                        _prefetchManager.unregisterPrefetchBlocker(_cachingWindowHasDownloadsHandler);
                        _pinManager.resumeDownloads();
                    }
                }
            }
        }
    };

    @Inject
    public ApplicationDownloadManager(ThreadUtils threadUtils, PinManager pinManager,
                                      PrefetchManager prefetchManager) {
        _threadUtils = threadUtils;
        _pinManager = pinManager;
        _prefetchManager = prefetchManager;
    }

    /**
     * Add an entity download manager at the fragment level. Pause the currently tracked download manager
     * (if any), and keep track only of the provided download manager
     * @param manager - the download manager
     */
    public void addFragmentDownloadManager(AbstractEntityDownloadManager manager) {
        // The stack and the signal wiring are not synchronized, so every push and pop must happen
        // on the main thread.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must add fragment download managers on the main thread. Not thread safe.");
        }

        // Stop downloads of currently tracked manager (if any)
        if (!_fragmentDownloadManagers.empty()) {
            AbstractEntityDownloadManager currentManager = _fragmentDownloadManagers.peek();
            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Pausing fragment level download manager for entity %s",
                    currentManager.getEntity().getId());
            // `this` is the blocker key. removeFragmentDownloadManager lifts it with the same key
            // once the manager above has been popped.
            currentManager.addDownloadBlocker(this, true); // Block and stop downloads of the current manager
            currentManager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler); // Stop listening to ui blocking updates of the current manager
        }

        DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Adding fragment level download manager for entity %s",
                manager.getEntity().getId());
        _fragmentDownloadManagers.push(manager);
        manager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
        // Pushes the new top's current state through the handler at once, without waiting for its
        // next signal. If the old top had pending downloads and the new one has none, this
        // unblocks prefetch and resumes pins.
        _cachingWindowHasDownloadsHandler.onDispatch(manager.hasPendingDownloads());
    }

    /**
     * Remove an entity download manager. Resume previously tracked download managers. Logs an error if
     * the manager is not tracked in the tracking stack.
     * @param manager - the download manager
     */
    public void removeFragmentDownloadManager(AbstractEntityDownloadManager manager) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must remove fragment download managers on the main thread. Not thread safe.");
        }

        if (_fragmentDownloadManagers.empty()) {
            DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(),
                    "Attempted to remove a download manager when there are none to remove.");
        } else if (_fragmentDownloadManagers.peek() == manager) {
            _fragmentDownloadManagers.pop();
            manager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler); // Stop listening to ui blocking updates of this manager
            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Removing fragment level download manager for entity %s",
                    manager.getEntity().getId());

            if (!_fragmentDownloadManagers.empty()) {
                AbstractEntityDownloadManager currentManager = _fragmentDownloadManagers.peek();
                currentManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler); // Listen to ui blocking updates of the new manager
                // The handler is attached and synced to the new top before its download blocker is
                // lifted.
                _cachingWindowHasDownloadsHandler.onDispatch(currentManager.hasPendingDownloads());
                DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Resuming fragment level download manager for entity %s",
                        currentManager.getEntity().getId());
                currentManager.removeDownloadBlocker(this); // Unblock this download manager to allow downloads
            } else {
                _cachingWindowHasDownloadsHandler.onDispatch(false);
            }
        } else if (_fragmentDownloadManagers.remove(manager)) {  // Manager was tracked, but not at the top of the stack
            DpsLog.w(DpsLogCategory.ENTITY_DOWNLOAD, "Removed a download manager that was not at the top of the download manager stack.");
        } else {
            DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(),
                    "Attempted to remove a download manager that was not in the download manager stack.");
        }
    }

    /**
     * Register a pending async glide operation. Must unregister
     * @param view - the view that needs to be loaded
     */
    public void registerPendingGlideView(View view) {
        // Locks the set so the add, the size check and the blocker call happen as one step.
        synchronized (_pendingGlideViews) {
            // The blocker is registered only on the change from empty to one view. Adding a view
            // already present is a no-op, so one unregister balances any number of registers for
            // that view.
            if (_pendingGlideViews.add(view) && _pendingGlideViews.size() == 1) {
                _prefetchManager.registerPrefetchBlocker(this);
            }
        }
    }

    /**
     * Unregister a pending async glide operation.
     * @param view - the view that has finished loading/errored
     */
    public void unregisterPendingGlideView(View view) {
        synchronized (_pendingGlideViews) {
            // The blocker is lifted only when the last view leaves. Removing a view that was never
            // registered changes nothing.
            if (_pendingGlideViews.remove(view) && _pendingGlideViews.isEmpty()) {
                _prefetchManager.unregisterPrefetchBlocker(this);
            }
        }
    }
}
