/*
 * Pins a collection by downloading every Article in its chunks and waiting until each download
 * ends. doWork records one download operation per article, sizes a CountDownLatch and a
 * PinOperationProgress from that map, attaches _downloadOperationRemovedHandler to each operation,
 * lifts the chunk blocker and blocks on the latch. The handler counts each finished operation down
 * once, reports completions as progress and marks this operation FAILED when a download fails.
 * cancel, pause and resume reach the download manager only when the base class accepts the change.
 */
package au.com.nordario.digital.virgindestinations.operation.pinning;

import au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionScrollPositionManager;
import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinUtils;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.operation.article.CollectionDownloadManager;
import au.com.nordario.digital.virgindestinations.operation.exceptions.DistributionException;
import au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;
import au.com.nordario.digital.virgindestinations.utils.ExceptionUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class PinCollectionArticlesOperation extends Operation<OperationProgress> {

    @Inject
    PinUtils _pinUtils;
    @Inject
    PurgeManager _purgeManager;
    @Inject
    ExceptionUtils _exceptionUtils;

    private final FilteredCollection _collection;
    private final String _collectionId;
    private final CollectionDownloadManager _downloadManager;

    /**
     * A concurrent map is needed because the handler removes entries while doWork is still
     * iterating keySet(). Keying by operation means that if the manager returns one operation for
     * two articles, only one entry and one latch count result.
     */
    private final Map<Operation, Article> _pendingDownloadOperations = new ConcurrentHashMap<Operation, Article>();
    /**
     * Volatile because doWork assigns it and the handler reads it; it stays null until every
     * download has been requested.
     */
    private volatile CountDownLatch _latch = null;
    private PinOperationProgress _pinProgress = null;
    
    /**
     * Ensures purgeAndDestroy runs at most once however many downloads fail, and also serves as
     * the lock for the whole failure path.
     */
    private AtomicBoolean _aborted = new AtomicBoolean(false);

    public PinCollectionArticlesOperation(CollectionElement rootCollection, FilteredCollection collection, SignalFactory signalFactory) {
        super(false);
        _isCancelable = true;
        _isPausable = true;
        _collection = collection;
        _collectionId = collection.getId();

        final CollectionScrollPositionManager scrollPositionManager = new CollectionScrollPositionManager(rootCollection, collection,
                CollectionScrollPositionManager.ScrollPositionManagerMode.PINNING, signalFactory, false);
        _downloadManager = new CollectionDownloadManager(rootCollection, false, scrollPositionManager, signalFactory);
    }

    @Override
    protected void doWork() throws Throwable {

        final List<ISignalingPagedChunk> blockerChunks = _collection.getChunks().getChunks();
        // Added before any download is requested and removed only after every operation has its
        // handler attached. The handler dereferences _latch and _pinProgress, so both must exist
        // before any operation can report.
        _downloadManager.addDownloadBlocker(blockerChunks, false);

        for (ISignalingPagedChunk chunk : blockerChunks) {
            final List<CollectionElement> collectionElements = chunk.getElementsClone();
            // viewableIndex starts at -1 and rises only on viewable elements, so [viewable,
            // non-viewable article, viewable] yields indexes 0, 0, 1; an article before any
            // viewable element gets -1.
            for (int i = 0, viewableIndex = -1, len = collectionElements.size(); i < len; i++) {
                checkForInterruption();

                final CollectionElement element = collectionElements.get(i);
                if (element.isViewable()) viewableIndex++;

                final ContentElement contentElement = element.getContentElement();
                if (!(contentElement instanceof Article)) continue;

                final Article article = (Article) contentElement;

                // The article is shielded from purging before its download is requested.
                _purgeManager.registerPurgeBlocker(article, _collection, true);
                final Operation opDownloadArticle = _downloadManager.requestArticleDownload(_collection, element, article, viewableIndex, true);
                _pendingDownloadOperations.put(opDownloadArticle, article);
            }
        }

        checkForInterruption();

        // With no articles the count is 0 and await() returns at once.
        _latch = new CountDownLatch(_pendingDownloadOperations.size());

        _pinProgress = new PinOperationProgress(_pendingDownloadOperations.size());
        updateProgress(_pinProgress);

        // After attaching, the handler is also called directly, so operations that were already
        // done before it was attached are still counted.
        Signal.Handler<Operation<OperationProgress>> fScheduledOperationRemoved = _downloadOperationRemovedHandler;
        for (Operation op : _pendingDownloadOperations.keySet()) {
            op.getRemovedSignal().add(fScheduledOperationRemoved);
            fScheduledOperationRemoved.onDispatch(op);
        }

        // Downloads are released only after the latch and progress exist and every handler is
        // attached.
        _downloadManager.removeDownloadBlocker(blockerChunks);

        // Blocks until each recorded operation has been counted down, whether it completed, failed
        // or was cancelled.
        _latch.await();
    }

    @Override
    public boolean cancel() {
        boolean success = false;
        if (super.cancel()) {
            // The download manager's requests are torn down only when the base class actually
            // moved this operation to cancelled.
            _downloadManager.purgeAndDestroy();
            success = true;
        }
        return success;
    }

    @Override
    public boolean pause() {
        boolean success = false;
        if (super.pause()) {
            // This operation itself is the blocker key, so resume can lift exactly this block.
            _downloadManager.addDownloadBlocker(this, false);
            success = true;
        }
        return success;
    }

    @Override
    public boolean resume() {
        boolean success = false;
        if (super.resume()) {
            _downloadManager.removeDownloadBlocker(this);
            success = true;
        }
        return success;
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

    private final Signal.Handler<Operation<OperationProgress>> _downloadOperationRemovedHandler =
            new Signal.Handler<Operation<OperationProgress>>() {
                public void onDispatch(Operation<OperationProgress> op) {
                    // Runs for each operation from doWork and from its removed signal, possibly
                    // more than once for the same operation.
                    OperationState state = op.getState();
                    switch (state) {
                    case FAILED:
                        Throwable fault = op.getThrowable();
                        if (fault instanceof IOException) {
                            // An IOException is converted first, so the recoverable check below
                            // sees the converted exception.
                            fault = _exceptionUtils.convertIOException((IOException)fault);
                        }
                        synchronized (_aborted) {
                            if (fault instanceof DistributionException && _pinUtils.isRecoverableException((DistributionException)fault)) {
                                // For a fault that PinUtils judges recoverable, getAndSet lets
                                // only the first such failure tear down the remaining downloads.
                                if (_aborted.getAndSet(true) == false) {
                                    _downloadManager.purgeAndDestroy();
                                }
                            }
                            // Only the first failure becomes this operation's fault; later
                            // failures keep the state already set.
                            if (getState() != OperationState.FAILED) {
                                setState(OperationState.FAILED, fault);
                            }
                        }
                    // FAILED has no break and falls through to here, so failures are logged like
                    // every other state.
                    case COMPLETED:
                    case CANCELLED:
                    case ACTIVE:
                    case PAUSED:
                        Article article = _pendingDownloadOperations.get(op);

                        DpsLog.v(DpsLogCategory.PINNING, "Status of pin Operation changed to %s for Article %s", state, article == null ? null : article.getId());

                        break;
                    }

                    // A download that finishes between its handler's attachment and doWork's own dispatch reaches
                    // here twice: only the first counts it, or PINNED could come before the last article is stored.
                    if (op.isDone() && _pendingDownloadOperations.remove(op) != null) {
                        _latch.countDown();
                        // Failed or cancelled operations count the latch down without updating
                        // progress, so the next completion also covers them. Example: with 5
                        // downloads, one failure takes the count to 4 with no update, then one
                        // completion takes it to 3 and sets progress to 5 - 3 = 2.
                        if (op.getState() == OperationState.COMPLETED) {
                            _pinProgress.setCurrentProgress(_pinProgress.getMaxProgress() - _latch.getCount());
                            updateProgress(_pinProgress);
                        }
                    }
                }
            };
}
