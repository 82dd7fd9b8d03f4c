package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionScrollPositionManager;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.ArticleScrollPosition;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.CollectionScrollPosition;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.Entity;
import au.com.nordario.digital.virgindestinations.model.ScrollPosition;
import au.com.nordario.digital.virgindestinations.model.Tile;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.TaskQueue;
import au.com.nordario.digital.virgindestinations.utils.concurrent.TaskScheduler;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Download queue for one collection, ordered by how far each task is from the focused article and,
 * for tiles, from the focused tile. It acts as the TaskQueue for its own single-slot
 * TaskScheduler, so poll() decides what runs next.
 */
public class CollectionDownloadManager extends AbstractEntityDownloadManager implements TaskQueue<ArticleDownloadFutureTask> {

    private final CollectionElement _collectionElement;
    private final TaskScheduler<ArticleDownloadFutureTask> _downloadScheduler;
    private final CollectionScrollPositionManager _scrollPositionManager;
    /**
     * When false, _reprioritizeRunnable does nothing, so cancellations marked by
     * cancelDownloadRequest are never carried out and running tasks are never paused for closer
     * ones.
     */
    private final boolean _allowImmediateReprioritization;

    /**
     * Task:CollectionElement
     * As we add and remove tasks from the download queue, we also add and remove from this reference map.
     * This allows us to validate if there is a pending operation in the download queue for a given article.
     * Once the operation of a task completes, fails or is cancelled, we remove the reference in this map.
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _pendingArticleTasks = new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();
    /**
     * Keyed by Tile, so two requests for the same tile share one pending operation. Cleared when
     * the operation is cancelled, completes or fails.
     */
    private final Map<Tile, ArticleDownloadFutureTask> _pendingTileTasks = new ConcurrentHashMap<Tile, ArticleDownloadFutureTask>();

    /**
     * Maps CollectionElement to the CollectionElement's download request task that we want to cancel. Download task
     * cancellation is handled by a dwell using the _reprioritizeRunnable.
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _operationTasksToCancel = new ConcurrentHashMap<>();
    /**
     * Maps Tile to the Tile's download request task that we want to cancel. Download task cancellation is handled
     * by a dwell using the _reprioritizeRunnable.
     */
    private final Map<Tile, ArticleDownloadFutureTask> _tileDownloadsToCancel = new ConcurrentHashMap<>();

    /**
     * Map connecting viewable article indexes to article tasks.
     * Article tasks can have a subtree to track tile tasks.
     */
    private final TreeMap<Integer, ArticleDownloadFutureTask> _operationTree = new TreeMap<Integer, ArticleDownloadFutureTask>();

    /**
     * Operation of the pending download for the focused tile of the focused article, or null.
     * Written only by _focusOperationUpdateRunnable under the instance lock.
     */
    private Operation<OperationProgress> _focusOperation = null;
    private FocusOperationChangedListener _focusOperationChangedListener = null;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    BackgroundExecutor _executor;

    /**
     * Volatile because the signal handler writes it while the background runnable and poll() read
     * it.
     */
    private volatile CollectionScrollPosition _scrollPosition = null;
    /**
     * Guarded by its own monitor in add/removeDownloadBlocker, not by the instance lock. While
     * non-empty the scheduler stays paused and the collection scroll handler is detached.
     */
    private final Set<Object> _downloadBlockers = new HashSet<>();


    /**
     * This signal handler will respond whenever a change to the scrollPosition occurs. It will reset the download
     * operation task priority.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _articleScrollPositionChangeHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> changes) {
            for (PropertyChange<CollectionElement> change : changes) {
                if ("scrollPosition".equals(change.getPropertyName())) {
                    ScrollPosition newPosition = (ScrollPosition) change.getNewValue();
                    if (newPosition instanceof ArticleScrollPosition) {
                        ScrollPosition oldPosition = (ScrollPosition) change.getOldValue();
                        // An old position that is not an ArticleScrollPosition counts as -1, so
                        // the first article position always differs from it and triggers a
                        // reprioritization.
                        int oldFocusIndex = oldPosition instanceof ArticleScrollPosition ? ((ArticleScrollPosition) oldPosition).getFocusIndex() : -1;
                        int newFocusIndex = ((ArticleScrollPosition) newPosition).getFocusIndex();

                        if (oldFocusIndex != newFocusIndex) {
                            // The 400 ms delay acts as a dwell. Repeated focus changes during fast
                            // scrolling keep rescheduling it, assuming the third argument replaces
                            // any pending post, so reprioritizing happens once scrolling settles.
                            _threadUtils.postOnUiThread(_reprioritizeRunnable, 400, true);
                            updateFocusOperation();
                        }
                    }
                }
            }
        }
    };

    /**
     * This signal handler will respond whenever a change to the scrollPosition occurs on the CollectionScrollPositionManager
     * It will reset the download operation task priority.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
            if ("scrollPosition".equals(change.getPropertyName())) {
                CollectionScrollPosition oldPosition = (CollectionScrollPosition) change.getOldValue();
                _scrollPosition = (CollectionScrollPosition) change.getNewValue();

                // Assumes the old value is never null. A null old position would throw here.
                if (oldPosition.getFocusIndex() != _scrollPosition.getFocusIndex()) {
                    _threadUtils.postOnUiThread(_reprioritizeRunnable, 400, true);
                    updateFocusOperation();
                }
            }
        }
    };


    /**
     * When the user stops scrolling, restart the download queue on the nearest articles.
     */
    private final Runnable _reprioritizeRunnable = new Runnable() {

        @Override
        public void run() {
            if (_allowImmediateReprioritization) {
                // The scheduler is paused while the queues are rewritten so it cannot poll a task
                // that is about to be cancelled.
                _downloadScheduler.pause();

                // Cancel or remove operations in the task queue
                synchronized (CollectionDownloadManager.this) {
                    for (ArticleDownloadFutureTask task : _operationTasksToCancel.values()) {
                        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article operation list task after dwell %s", task.request.article);
                        task.request.operation.cancel();
                        // Article tasks are taken out of the tree here. Tile tasks are left in
                        // their subtree and are removed by the CANCELLED state handler instead.
                        _operationTree.remove(task.request.viewableIndex);
                    }

                    _operationTasksToCancel.clear();

                    for (ArticleDownloadFutureTask task : _tileDownloadsToCancel.values()) {
                        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling tile download after dwell %s, %s", task.request.article, task.request.tile);
                        task.request.operation.cancel();
                    }

                    _tileDownloadsToCancel.clear();
                }

                Set<ArticleDownloadFutureTask> runningTasks = _downloadScheduler.getRunningTasks();
                Map.Entry<Integer, ArticleDownloadFutureTask> highestPriorityEntry = getHighestPriorityEntry();
                ArticleDownloadFutureTask highestPriorityTask = (highestPriorityEntry == null) ? null : highestPriorityEntry.getValue();

                // Reprioritize running tasks, if needed
                if ((highestPriorityTask != null) && !runningTasks.isEmpty()) {
                    // Running tasks are paused only when a queued task is strictly closer, or
                    // equally close with a lower type ordinal. This avoids churn when the focus
                    // moves but the best task stays the same.
                    if (isTaskHigherPriority(highestPriorityTask, runningTasks)) {
                        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Clearing download task queue so we can reprioritize. We will pause the currently running operation.");
                        // Running tasks are cleared before they are paused. A pause fires the
                        // PAUSED handler, which schedules a clone, and the scheduler slot must
                        // already be free for it.
                        _downloadScheduler.clearRunningTasks();

                        for (ArticleDownloadFutureTask task : runningTasks) {
                            task.request.operation.pause();
                        }
                    } else {
                        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Not reprioritizing download operations. Highest priority task did not change.");
                    }
                } else {
                    DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Not reprioritizing download operations. Nothing to reprioritize.");
                }

                // Resumes only if no blocker arrived meanwhile. Otherwise the blocker keeps
                // downloads held until removeDownloadBlocker.
                if (_downloadBlockers.isEmpty()) {
                    _downloadScheduler.resume();
                }
            }
        }
    };


    /**
     * Set the first time we schedule an update to our focus operation. We only need to update it once per scheduled event.
     */
    private AtomicBoolean _needsFocusOperationUpdate = new AtomicBoolean(false);

    /**
     * Runs on the background executor to update the focus operation.
     * The focus operation is the pending download of the focused tile of the focused article.
     */
    private final Runnable _focusOperationUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // getAndSet lets many updateFocusOperation calls collapse into one pass. The flag is
            // cleared before the work, so a request arriving during the pass schedules another.
            if (_needsFocusOperationUpdate.getAndSet(false)) {
                // lock on the hosting task queue
                synchronized (CollectionDownloadManager.this) {
                    int articleFocusIndex = _scrollPosition.getFocusIndex();
                    // Assumes the focus index is a valid index into the viewable elements. A focus
                    // of -1 would throw here.
                    CollectionElement focusCollectionElement = _scrollPosition.getViewableElements().get(articleFocusIndex);
                    ContentElement<?> focusContentElement = focusCollectionElement.getContentElement();
                    Operation<OperationProgress> focusOperation = null;

                    if (focusContentElement instanceof Article) {
                        ArticleDownloadFutureTask task = null;
                        List<Tile> tiles = ((Article) focusContentElement).getTiles();

                        if (tiles.size() > 0) {
                            ScrollPosition position = focusCollectionElement.getScrollPosition();
                            int tileFocusIndex = (position instanceof ArticleScrollPosition) ? ((ArticleScrollPosition) position).getFocusIndex() : 0;

                            // A tile focus index of -1 is treated as the last tile. For example,
                            // with 5 tiles it maps to index 4.
                            if (tileFocusIndex == -1) {
                                tileFocusIndex = tiles.size() - 1;
                            }

                            Tile focusTile = tiles.get(tileFocusIndex);

                            // Null when the focused tile has no pending download. The focus
                            // operation then becomes null.
                            task = _pendingTileTasks.get(focusTile);
                        }

                        focusOperation = (task == null) ? null : task.request.operation;
                    }

                    // Compared by reference, so the listener fires only when a different operation
                    // or null becomes the focus.
                    if (focusOperation != _focusOperation) {
                        _focusOperation = focusOperation;

                        if (_focusOperationChangedListener != null) {
                            _focusOperationChangedListener.onFocusOperationChanged(_focusOperation);
                        }
                    }
                }
            }
        }
    };


    /**
     * Constructor
     *
     * @param entity
     * @param allowImmediateReprioritization - Allow queue to pause immediately upon detecting a change to scroll position value.
     * @param positionManager                - scroll position manager. Allows the class to respond to changes in the collection scroll position.
     * @param signalFactory
     */
    public CollectionDownloadManager(CollectionElement entity, boolean allowImmediateReprioritization, CollectionScrollPositionManager positionManager, SignalFactory signalFactory) {
        super(signalFactory);

        // Injection must happen before _executor and _threadUtils are used below. The scheduler
        // would otherwise get a null executor.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionElement = entity;
        _allowImmediateReprioritization = allowImmediateReprioritization;
        _scrollPosition = positionManager.getScrollPosition();
        // The last argument 1 is kept as is. Priority reordering relies on the scheduler pulling
        // tasks one at a time through poll().
        _downloadScheduler = new TaskScheduler<ArticleDownloadFutureTask>(_executor, this, 1);

        _scrollPositionManager = positionManager;
        _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
    }


    /**
     * Adds a blocker that prevents downloads during the critical zone
     */
    @Override
    public void addDownloadBlocker(Object blocker, boolean cancelActiveOperations) {
        synchronized (_downloadBlockers) {
            // Only the first blocker detaches the scroll handler and pauses the scheduler. Later
            // blockers just add to the set.
            if (_downloadBlockers.isEmpty()) {
                _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
                _downloadScheduler.pause();
            }

            _downloadBlockers.add(blocker);
        }

        if (cancelActiveOperations) {
            // The running set is captured before clearRunningTasks so those operations can still
            // be cancelled afterwards.
            Set<ArticleDownloadFutureTask> tasks = _downloadScheduler.getRunningTasks();

            _downloadScheduler.clearRunningTasks();

            for (ArticleDownloadFutureTask task : tasks) {
                task.request.operation.cancel();
            }
        }
    }


    /**
     * Removes a blocker that prevented downloads during the critical zone
     */
    @Override
    public void removeDownloadBlocker(Object blocker) {
        synchronized (_downloadBlockers) {
            _downloadBlockers.remove(blocker);

            // Only removing the last blocker reattaches the handler and resumes. Removing an
            // unknown blocker while the set is already empty would add the handler a second time.
            if (_downloadBlockers.isEmpty()) {
                _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
                _downloadScheduler.resume();
            }
        }
    }


    @Override
    Entity getEntity() {
        return _collectionElement.getContentElement();
    }


    private synchronized void updateHasPendingDownloads() {
        setHasPendingDownloads(!(_pendingArticleTasks.isEmpty() && _pendingTileTasks.isEmpty()));
    }


    @Override
    public synchronized boolean add(ArticleDownloadFutureTask task) {
        ArticleDownloadRequest request = task.request;

        // Article tasks go straight into _operationTree at their viewable index and replace any
        // entry already there. Tile tasks are grouped under a TILE_CONTAINER at that index.
        if (request.type != ArticleDownloadFutureTask.DownloadTaskType.TILE) {
            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Adding download for article:%s", request.article.getId());

            _operationTree.put(request.viewableIndex, task);
        } else {
            // Get, or create, the tile parent task
            ArticleDownloadFutureTask parentTask = _operationTree.get(request.viewableIndex);

            // An ARTICLE entry at the same index is replaced by the container, which drops the
            // article task from the tree.
            if ((parentTask == null) || (parentTask.request.type != ArticleDownloadFutureTask.DownloadTaskType.TILE_CONTAINER)) {
                DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Creating empty parent task for tile:%d, article:%s", request.tile.getIndex(), request.article.getId());

                // Create the tile parent task
                ArticleDownloadRequest parentRequest = new ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType.TILE_CONTAINER, request.collectionElement, request.article, request.viewableIndex, null, null);
                parentTask = ArticleDownloadFutureTask.create(parentRequest);

                _operationTree.put(request.viewableIndex, parentTask);
            }

            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Adding download for tile:%d, article:%s", request.tile.getIndex(), request.article.getId());
            parentTask.request.subtree.put(request.tile.getIndex(), task);
            // Each tile add subscribes the handler to the element's changed signal, so tile focus
            // changes within the article trigger reprioritization.
            parentTask.request.collectionElement.getChangedSignal().add(_articleScrollPositionChangeHandler);
        }

        return true;
    }

    @Override
    public void clear() {
        // Fail-safe download cancellation
        purgeAndDestroy();

        // purgeAndDestroy adds this object as a blocker. Removing it here resumes the scheduler
        // once no other blocker remains.
        removeDownloadBlocker(this);
    }

    /**
     * Sync the download priority of the articles in the collection with the current viewable positions
     * of the collection scroll position.
     */
    public synchronized void updateDownloadPriority() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Re-indexing download priorities");
        // Hold the scheduler while reindexing.
        _downloadScheduler.pause();

        // Make a copy of the operation tree to reindex from.
        TreeMap<Integer, ArticleDownloadFutureTask> operationTreeToUpdate = (TreeMap<Integer, ArticleDownloadFutureTask>) _operationTree.clone();
        // The tree is rebuilt from a clone so re-keying cannot collide with entries still under
        // their old keys. If two tasks map to the same new viewable index, the later one
        // overwrites the earlier.
        _operationTree.clear(); // Prevent queueing duplicates by clearing the tree that we'll populate

        CollectionScrollPosition scrollPosition = _scrollPositionManager.getScrollPosition();

        // When we queue the new entries, they'll automatically be sorted based on the updated priority.
        for (Map.Entry<Integer, ArticleDownloadFutureTask> entry : operationTreeToUpdate.entrySet()) {
            ArticleDownloadFutureTask value = entry.getValue();
            String articleName = value.request.article.getName();
            int viewableIndex = scrollPosition.getViewablePosition(articleName);

            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Updating download viewable index from %d to %d for article %s", value.request.viewableIndex, viewableIndex, articleName);

            value.request.viewableIndex = viewableIndex;
            _operationTree.put(viewableIndex, value);
        }

        if (_downloadBlockers.isEmpty()) {
            _downloadScheduler.resume();
        }
    }

    /**
     * Empty the collection download queue.
     */
    public void purgeAndDestroy() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Purging article download queue.");
        // Adding itself as a blocker pauses the scheduler and cancels running operations before
        // the queues are emptied.
        addDownloadBlocker(this, true);
        synchronized (this) {
            _operationTree.clear();
            _operationTasksToCancel.clear();
            _tileDownloadsToCancel.clear();

            // Cancel pending download operations
            for (ArticleDownloadFutureTask task : _pendingArticleTasks.values()) {
                // Cancellation removes entries from the pending maps through the state handler
                // while these loops run. ConcurrentHashMap iteration tolerates that.
                task.request.operation.cancel();
            }
            for (ArticleDownloadFutureTask task : _pendingTileTasks.values()) {
                task.request.operation.cancel();
            }
        }
    }


    /**
     * Returns the most important remaining download task. May also return a null value to signify no available task.
     */
    @Override
    public synchronized ArticleDownloadFutureTask poll() {
        ArticleDownloadFutureTask articleTask = null;
        Map.Entry<Integer, ArticleDownloadFutureTask> entry = getHighestPriorityEntry();

        if (entry == null) {
            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Start entry was null. No items remaining to download.");
        } else {
            articleTask = entry.getValue();
            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Next task article:%s, type:%s, index:%d, tile:%s", articleTask.request.article.getId(), articleTask.request.type, entry.getKey(), (articleTask.request.tile != null) ? articleTask.request.tile.getIndex() : null);

            // A TILE entry is returned from inside a container subtree. The container leaves the
            // tree only when its subtree becomes empty.
            if (articleTask.request.type == ArticleDownloadFutureTask.DownloadTaskType.TILE) {
                ArticleDownloadFutureTask parentTask = _operationTree.get(articleTask.request.viewableIndex);
                removeTaskFromSubtree(parentTask, articleTask.request.tile.getIndex());
            } else {
                _operationTree.remove(entry.getKey());
            }
        }

        return articleTask;
    }

    /**
     * Returns whether a task is higher in priority than any of a set of other tasks.
     * This is used when reprioritizing active download tasks.
     * On equal distance, the task type ordinal decides.
     */
    private boolean isTaskHigherPriority(ArticleDownloadFutureTask task, Set<ArticleDownloadFutureTask> tasks) {
        boolean higherPriority = false;

        int taskDistance = getTaskDistance(task);

        for (ArticleDownloadFutureTask otherTask : tasks) {
            int otherDistance = getTaskDistance(otherTask);

            // Returns true if the task beats at least one running task, not all of them.
            if ((taskDistance < otherDistance) || ((taskDistance == otherDistance) && (task.request.type.ordinal() < otherTask.request.type.ordinal()))) {
                higherPriority = true;
                break;
            }
        }

        return higherPriority;
    }

    /**
     * Returns the distance to the current focus position.
     */
    private int getTaskDistance(ArticleDownloadFutureTask task) {
        int articleDistance = Math.abs(_scrollPosition.getFocusIndex() - task.request.viewableIndex);
        int tileOffset = 0;

        if (task.request.tile != null) {
            ScrollPosition position = task.request.collectionElement.getScrollPosition();

            if (position instanceof ArticleScrollPosition) {
                // The tile offset is absolute, matching the distance used in
                // getHighestPriorityEntry.
                tileOffset = Math.abs(((ArticleScrollPosition) position).getFocusIndex() - task.request.tile.getIndex());
            }
        }

        return articleDistance + tileOffset;
    }


    /**
     * Returns the map entry that represents the most important remaining download task, blending article and tile
     * priorities.
     */
    private synchronized Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry() {
        Map.Entry<Integer, ArticleDownloadFutureTask> nearestEntry = null;
        int articleFocusIndex = _scrollPosition.getFocusIndex();
        // This is the entry nearest the focus. The search walks right from it and left from the
        // entry just below it.
        Map.Entry<Integer, ArticleDownloadFutureTask> startEntry = getHighestPriorityEntry(_operationTree, articleFocusIndex);

        if (startEntry != null) {
            int startIndex = startEntry.getKey();

            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "getHighestPriorityEntry focusIndex:%d:, startIndex:%d", articleFocusIndex, startIndex);

            Map.Entry<Integer, ArticleDownloadFutureTask> right = startEntry;
            Map.Entry<Integer, ArticleDownloadFutureTask> left = _operationTree.lowerEntry(startIndex);

            int distanceRight = Integer.MAX_VALUE;
            int distanceLeft = Integer.MAX_VALUE;
            Map.Entry<Integer, ArticleDownloadFutureTask> nearestRight = null;
            Map.Entry<Integer, ArticleDownloadFutureTask> nearestLeft = null;

            /**
             * Step through each direction one at-a-time, keeping track of the nearest distance from the scroll
             * position that we encounter on each side.
             * Tracking on both sides of the starting point is necessary because of the separate lists used for
             * article and tile priorities. An entry might be a tile download, in which case, we need the tile with
             * the nearest priority from the scroll position.
             */
            boolean doneSearchingRight = (right == null);
            boolean doneSearchingLeft = (left == null);

            while (!doneSearchingRight || !doneSearchingLeft) {
                DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "doneSearchingRight:%b, nearestRight:%s, right:%s, doneSearchingLeft:%b, nearestLeft:%s, left:%s", doneSearchingRight, nearestRight, right, doneSearchingLeft, nearestLeft, left);

                if (!doneSearchingRight) {
                    ArticleDownloadFutureTask.DownloadTaskType taskType = right.getValue().request.type;

                    switch (taskType) {
                        case ARTICLE:
                            int articleDistance = Math.abs(right.getKey() - articleFocusIndex);

                            // An article entry ends that direction's search, since entries further
                            // out are at least as far away. Containers do not end the search,
                            // because a closer tile may lie beyond them.
                            if (articleDistance <= distanceRight) {
                                distanceRight = articleDistance;
                                nearestRight = right;
                            }

                            doneSearchingRight = true;

                            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Right type was an article download. articleDistance:%d", articleDistance);
                            break;
                        case TILE_CONTAINER:
                            // For tile priorities, we consider the positions of both the article scroll position and the tile scroll position.
                            ScrollPosition position = right.getValue().request.collectionElement.getScrollPosition();
                            int tileFocusIndex = (position instanceof ArticleScrollPosition) ? ((ArticleScrollPosition) position).getFocusIndex() : 0;
                            Map.Entry<Integer, ArticleDownloadFutureTask> nearestTile = getHighestPriorityEntry(right.getValue().request.subtree, tileFocusIndex);
                            // Distance adds article distance and tile distance. For example, a
                            // container 1 article from focus whose nearest tile is 2 tiles from
                            // the tile focus scores 3. Assumes the subtree is non-empty.
                            int tileDistance = Math.abs(right.getKey() - articleFocusIndex) + Math.abs((nearestTile.getValue().request.tile.getIndex() - tileFocusIndex));

                            if (tileDistance < distanceRight) {
                                distanceRight = tileDistance;
                                nearestRight = nearestTile;
                            }

                            // Continue with the next entry to the right.
                            right = _operationTree.higherEntry(right.getKey());

                            if (right == null) {
                                doneSearchingRight = true;
                            }

                            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Right type contained tiles. tileFocusIndex:%d, nearestTile:%s, tileDistance:%d, distanceRight:%d, right:%s", tileFocusIndex, nearestTile, tileDistance, distanceRight, right);
                            break;
                        default:
                            throw new IllegalStateException("Unhandled task type: " + taskType);
                    }
                }

                // Important to keep this evaluation in a separate statement. The `doneSearchingRight` flag can be changed
                // during the evaluation above. We use this to ensure that a single loop iteration processes a value for both
                // directions before we check the `doneSearchingRight` in the loop termination condition.
                if (!doneSearchingLeft) {
                    ArticleDownloadFutureTask.DownloadTaskType taskType = left.getValue().request.type;

                    switch (taskType) {
                        case ARTICLE:
                            int articleDistance = Math.abs(left.getKey() - articleFocusIndex);

                            if (articleDistance <= distanceLeft) {
                                distanceLeft = articleDistance;
                                nearestLeft = left;
                            }

                            doneSearchingLeft = true;

                            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Left type was an article download. articleDistance:%d", articleDistance);
                            break;
                        case TILE_CONTAINER:
                            // For tile priorities, we consider the positions of both the article scroll position and the tile scroll position.
                            ScrollPosition position = left.getValue().request.collectionElement.getScrollPosition();
                            int focusIndex = (position instanceof ArticleScrollPosition) ? ((ArticleScrollPosition) position).getFocusIndex() : 0;
                            Map.Entry<Integer, ArticleDownloadFutureTask> nearestTile = getHighestPriorityEntry(left.getValue().request.subtree, focusIndex);
                            int tileDistance = Math.abs(left.getKey() - articleFocusIndex) + Math.abs((nearestTile.getValue().request.tile.getIndex() - focusIndex));

                            if (tileDistance < distanceLeft) {
                                distanceLeft = tileDistance;
                                nearestLeft = nearestTile;
                            }

                            // Continue with the next entry to the left.
                            left = _operationTree.lowerEntry(left.getKey());

                            if (left == null) {
                                doneSearchingLeft = true;
                            }

                            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Left type contained tiles. tileFocusIndex:%d, nearestTile:%s, tileDistance:%d, distanceLeft:%d, left:%s", focusIndex, nearestTile, tileDistance, distanceLeft, left);
                            break;
                        default:
                            throw new IllegalStateException("Unhandled task type: " + taskType);
                    }
                }
            }

            // Compare the distance of the nearest tasks found on each side of the starting point once the search is
            // complete. On equal distance, the entry with the lower task type ordinal is selected.
            if ((nearestRight != null) && (nearestLeft != null)) {
                if (distanceRight == distanceLeft) {
                    // On a tie the lower type ordinal wins. With equal ordinals the right side
                    // wins.
                    nearestEntry = (nearestRight.getValue().request.type.ordinal() > nearestLeft.getValue().request.type.ordinal()) ? nearestLeft : nearestRight;
                } else {
                    nearestEntry = (distanceRight < distanceLeft) ? nearestRight : nearestLeft;
                }
            } else if (nearestRight != null) {
                nearestEntry = nearestRight;
            } else if (nearestLeft != null) {
                nearestEntry = nearestLeft;
            } else {
                throw new IllegalStateException("If we have a starting entry, we should always have a task to return. Otherwise, the download operation tree should be empty.");
            }
        }

        return nearestEntry;
    }

    /**
     * Returns the tree entry nearest to the given focus position, favoring the ceiling entry on equal distance.
     */
    private Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry(TreeMap<Integer, ArticleDownloadFutureTask> tree, int focusIndex) {
        Map.Entry<Integer, ArticleDownloadFutureTask> ceilingEntry = tree.ceilingEntry(focusIndex);
        Map.Entry<Integer, ArticleDownloadFutureTask> floorEntry = tree.floorEntry(focusIndex);
        Map.Entry<Integer, ArticleDownloadFutureTask> nearestEntry;

        if ((ceilingEntry != null) && (floorEntry != null)) {
            int diff = Math.abs(ceilingEntry.getKey() - focusIndex) - Math.abs(floorEntry.getKey() - focusIndex);
            // On equal distance diff is 0 and the ceiling entry is chosen. For example, with focus
            // 5 and keys 4 and 6, key 6 wins.
            nearestEntry = (diff > 0) ? floorEntry : ceilingEntry;
        } else {
            nearestEntry = (ceilingEntry != null) ? ceilingEntry : floorEntry;
        }

        return nearestEntry;
    }

    /**
     * Adds a download and parse operation to the download manager
     */
    public Operation requestArticleDownload(Collection collection, CollectionElement collectionElement, Article article, int viewableIndex, boolean checkForUpdate) {
        // This early check avoids building an operation that is already pending. requestDownload
        // checks again under the lock to close the race.
        Operation<OperationProgress> pendingOperation = getPendingOperation(ArticleDownloadFutureTask.DownloadTaskType.ARTICLE, collectionElement, null);

        if (pendingOperation == null) {
            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Requested download and parse for index: %d, article: %s", viewableIndex, article.getId());

            Operation<OperationProgress> operation;

            if (checkForUpdate) {
                operation = _operationFactory.createArticleUpdateAndDownloadOperationList(collection, collectionElement, article, false);
            } else {
                operation = _operationFactory.createArticleDownloadAndParseOperationBucket(article, collectionElement, false);
            }

            pendingOperation = requestDownload(operation, ArticleDownloadFutureTask.DownloadTaskType.ARTICLE, article, viewableIndex, collectionElement, null);
        }

        return pendingOperation;
    }

    /**
     * Adds a tile download to the download manager
     *
     * @throws java.io.IOException
     */
    public Operation<OperationProgress> requestTileDownload(CollectionElement collectionElement, Article article, int viewableIndex, Tile tile) throws IOException {
        Operation<OperationProgress> pendingOperation = getPendingOperation(ArticleDownloadFutureTask.DownloadTaskType.TILE, collectionElement, tile);

        if (pendingOperation == null) {
            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Requested article tile download for tile: %d, article: %s", tile.getIndex(), article.getId());

            Operation<OperationProgress> operation = _operationFactory.createTileDownload(article, tile, null);

            pendingOperation = requestDownload(operation, ArticleDownloadFutureTask.DownloadTaskType.TILE, article, viewableIndex, collectionElement, tile);
        }

        return pendingOperation;
    }

    /**
     * Requests download for an article or tile.
     * Returns the newly scheduled Operation, or the existing Operation if one is already pending.
     */
    private Operation<OperationProgress> requestDownload(Operation<OperationProgress> operation, final ArticleDownloadFutureTask.DownloadTaskType type, final Article article, int viewableIndex, final CollectionElement collectionElement, final Tile tile) {
        final ArticleDownloadRequest request = new ArticleDownloadRequest(type, collectionElement, article, viewableIndex, tile, operation);
        final ArticleDownloadFutureTask task = ArticleDownloadFutureTask.create(request);

        /**
         * PAUSED -- The future task is cancelled and a clone of it is scheduled again, so the operation can be
         *      resumed later.
         * CANCELLED, COMPLETED, FAILED -- The task is removed from the pending maps and from the operation tree.
         */
        Signal.Handler<Operation<OperationProgress>> stateChangedHandler = new Signal.Handler<Operation<OperationProgress>>() {

            @Override
            public void onDispatch(Operation<OperationProgress> data) {
                switch (data.getState()) {
                    case PAUSED:
                        if (type == ArticleDownloadFutureTask.DownloadTaskType.TILE) {
                            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Download operation was paused for tile:%d, article:%s", tile.getIndex(), article.getId());
                        } else {
                            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Download operation was paused for article:%s", article.getId());
                        }

                        // A paused task is replaced by a clone, because a FutureTask cannot run
                        // twice. The clone keeps the same request and operation, so the operation
                        // can resume.
                        task.cancel(true);

                        _downloadScheduler.schedule(task.clone());
                        break;
                    case CANCELLED:
                    case COMPLETED:
                    case FAILED:
                        synchronized (CollectionDownloadManager.this) {
                            if (type != ArticleDownloadFutureTask.DownloadTaskType.TILE) {
                                _pendingArticleTasks.remove(collectionElement);
                                _operationTree.remove(request.viewableIndex);
                            } else if ((request.subtree != null) && (tile != null)) {
                                _pendingTileTasks.remove(tile);
                                request.subtree.remove(tile.getIndex());
                            }

                            updateHasPendingDownloads();
                            updateFocusOperation();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        request.setStateChangedHandler(stateChangedHandler);
        // The handler is attached before the duplicate check, so an operation cancelled as a
        // duplicate still fires it. Assuming that request's fields match the live task, the live
        // task's pending entry is removed.
        operation.getStateChangeSignal().add(stateChangedHandler);

        synchronized (this) {
            Operation<OperationProgress> existingOperation = getPendingOperation(type, collectionElement, tile);

            if (existingOperation != null) {
                operation.cancel(); // As a precaution, cancel the request. Failure to do so could result in orphaned article operations.
                return existingOperation;
            }

            if (type == ArticleDownloadFutureTask.DownloadTaskType.TILE) {
                _pendingTileTasks.put(tile, task);
            } else {
                _pendingArticleTasks.put(collectionElement, task);
            }

            updateHasPendingDownloads();
        }

        // Scheduling happens outside the instance lock, because the scheduler calls back into the
        // synchronized add() and poll().
        _downloadScheduler.schedule(task);

        // Reading _focusOperation without the lock only decides whether to schedule an update. A
        // stale read costs at most one redundant pass.
        if (_focusOperation == null) {
            updateFocusOperation();
        }

        _threadUtils.postOnUiThread(_reprioritizeRunnable, 400, true);

        return request.operation;
    }


    /**
     * Returns the pending operation for an article or tile, if it exists.
     * A pending download found here is no longer marked for cancellation.
     */
    private synchronized Operation<OperationProgress> getPendingOperation(ArticleDownloadFutureTask.DownloadTaskType type, CollectionElement collectionElement, Tile tile) {
        if (type == ArticleDownloadFutureTask.DownloadTaskType.TILE) {
            if (_pendingTileTasks.containsKey(tile)) {
                // Asking again for a tile marked for cancellation cancels the cancellation.
                // Articles are handled the same way below.
                _tileDownloadsToCancel.remove(tile);
                return _pendingTileTasks.get(tile).request.operation;
            }
        } else {
            if (_pendingArticleTasks.containsKey(collectionElement)) {
                _operationTasksToCancel.remove(collectionElement);
                return _pendingArticleTasks.get(collectionElement).request.operation;
            }
        }

        return null;
    }

    /**
     * Marks the pending article download for cancellation by the next reprioritization pass.
     */
    public synchronized void cancelDownloadRequest(CollectionElement collectionElement) {
        ArticleDownloadFutureTask task = _pendingArticleTasks.get(collectionElement);

        // Only plain article download tasks are cancelled.
        if ((task != null) && (task.request.type == ArticleDownloadFutureTask.DownloadTaskType.ARTICLE)) {
            _operationTasksToCancel.put(collectionElement, _pendingArticleTasks.get(collectionElement));
        }
    }


    /**
     * Marks the pending tile download for cancellation by the next reprioritization pass.
     */
    public synchronized void cancelDownloadRequest(Tile tile) {
        if (_pendingTileTasks.containsKey(tile)) {
            _tileDownloadsToCancel.put(tile, _pendingTileTasks.get(tile));
        }
    }


    /**
     * Removes a tile task from the operation tree. Removes the operation task from the tree if the tile task list is empty.
     */
    private void removeTaskFromSubtree(ArticleDownloadFutureTask task, int tileIndex) {
        // The caller must pass the container for the tile's viewable index. A null container
        // throws here.
        task.request.subtree.remove(tileIndex);

        if (task.request.subtree.isEmpty()) {
            _operationTree.remove(task.request.viewableIndex);
            task.request.collectionElement.getChangedSignal().remove(_articleScrollPositionChangeHandler);
        }
    }

    /**
     * Sets the handler for when the focus operation changes
     */
    public void setFocusOperationChangedListener(FocusOperationChangedListener listener) {
        // Read under the instance lock on the background thread but set without it. A listener
        // change may be seen late.
        _focusOperationChangedListener = listener;
    }

    /**
     * Schedules an update to the focus operation
     */
    private synchronized void updateFocusOperation() {
        if (!_needsFocusOperationUpdate.getAndSet(true)) {
            _executor.execute(_focusOperationUpdateRunnable);
        }
    }


    public interface FocusOperationChangedListener {
        void onFocusOperationChanged(Operation<OperationProgress> focusOperation);
    }
}
