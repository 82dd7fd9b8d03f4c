/*
 * Downloads every asset a single article tile needs, then marks the tile installed under the
 * operation's key and persists it. Setting an owner queues a preparation pass on the background
 * executor. That pass walks the tile's content and each overlay, recursing into container
 * overlays, and fills the inherited prepared-download map while holding this object's lock. doWork
 * waits on a one-shot latch until that pass has ended, whether it finished or threw, before
 * handing over to the superclass. If the pass queues no task, the operation succeeds and completes
 * at once.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.articlemodel.AudioOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ButtonOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.HyperlinkOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ImageOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ImagePanOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ImageSequenceOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.MultiStateOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ScrollableFrameOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.VideoOverlay;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadTask;
import au.com.nordario.digital.virgindestinations.logging.LoggingService;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Tile;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.OperationOwner;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

public class TileDownloadOperation extends AbstractArticleDownloadOperation {

    // -----------------------------------
    // FIELDS
    // -----------------------------------
    //

    private final Tile _tile;
    /**
     * Starts at one and is counted down only in the finally block of doPrepareDownloads, so doWork
     * cannot go on until a preparation pass has ended, success or failure. Nothing else counts it
     * down, so doWork waits until setOwner has been called and its pass has finished.
     */
    private final CountDownLatch _prepareDownloadsLatch = new CountDownLatch(1);

    public TileDownloadOperation(final Article article, final Tile tile,
                                 final FileListDownloadOperation.DownloadTaskProgressListener taskProgressListener,
                                 final DpsDownloadManager downloadManager,
                                 final ThreadUtils threadUtils,
                                 final BackgroundExecutor executor,
                                 final SettingsService settingsService) throws IOException {
        super(article, taskProgressListener, downloadManager, threadUtils, executor, settingsService);
        _tile = tile;
    }

    @Override
    public void setOwner(final OperationOwner owner, final boolean waitForPreviousOwnerRemoval) {
        super.setOwner(owner, waitForPreviousOwnerRemoval);

        // Preparation is only scheduled here; setOwner returns before any download has been
        // prepared.
        prepareDownloads();
    }

    @Override
    protected void prepareDownloads() {
        // Every Exception is caught inside run, so the future never holds a failure. A failed pass
        // is logged locally and reported as an ArticleDownloadError for the article instead.
        FutureTask<Void> prepareDownloadsTask = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
                try {
                    doPrepareDownloads();
                } catch (Exception e) {
                    DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "TileDownload.prepareDownloads failed");
                    _loggingService.createLogBuilder()
                            .setEntityId(_article.getId())
                            .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                            .setMessage("TileDownload.prepareDownloads failed")
                            .send();
                }
            }
        }, null);
        // Runs on the shared executor so the caller of setOwner is not held up by the preparation
        // work, which can throw IOException.
        _executor.execute(prepareDownloadsTask);
    }

    private void doPrepareDownloads() throws IOException {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
                "Preparing article tile download for tile:%d, article:%s",
                _tile.getIndex(), _article.getId());
        // Stays false if any prepareAndStartDownload call throws. The finally block then skips
        // completion but still releases the latch, and the exception reaches the catch in
        // prepareDownloads.
        boolean preparedAll = false;
        try {
            synchronized (this) {
                // start is false throughout, so the walk only records tasks in _preparedDownloads;
                // startDownloads launches them later.
                prepareAndStartDownload(_tile.getTileData().content, false);
                for (Overlay overlay : _tile.getTileData().overlays) {
                    prepareAndStartDownload(overlay, false);
                }
                preparedAll = true;
            }
        } finally {
            // Completes straight away only when the whole walk succeeded and queued nothing. For
            // example, if the content and all overlays give no download, the map is empty, so the
            // tile is marked installed and the state becomes COMPLETED without starting any task.
            if (preparedAll && _preparedDownloads.isEmpty()) {
                onOperationSuccess();
                setState(OperationState.COMPLETED);
            }
            // Counted down after any completion, so a waiting doWork resumes only once the state
            // has been settled.
            _prepareDownloadsLatch.countDown(); // Signal preparing downloads has finished
        }
    }

    @Override
    public void doWork() throws Throwable {
        // Wait for any downloads to be prepared before starting the download
        try {
            // If the wait is interrupted, the exception is dropped and super.doWork runs anyway,
            // even if preparation has not finished.
            _prepareDownloadsLatch.await();
        } catch (InterruptedException e) {} // swallow exception

        super.doWork();
    }

    @Override
    protected void startDownloads() throws MalformedURLException {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
                "Beginning article tile download for tile:%d, article:%s",
                _tile.getIndex(), _article.getId());

        // Start all our downloads
        for (Map.Entry<File, DpsDownloadTask> entry : _preparedDownloads.entrySet()) {
            File file = entry.getKey();
            DpsDownloadTask task = entry.getValue();
            // Each task is recorded in _pendingDownloads before it is started.
            _pendingDownloads.put(file, task);
            task.start();
        }
        // Cleared after the loop, so calling startDownloads again finds nothing left to start.
        _preparedDownloads.clear();
    }

    /**
     * cancel, pause and resume only log the tile and article, then return whatever the superclass
     * call returns.
     */
    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
                "Cancelling article tile download for tile:%d, article:%s",
                _tile.getIndex(), _article.getId());
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
                "Pausing article tile download for tile:%d, article:%s",
                _tile.getIndex(), _article.getId());
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
                "Resuming article tile download for tile:%d, article:%s",
                _tile.getIndex(), _article.getId());
        return super.resume();
    }

    @Override
    protected void onOperationSuccess() {
        // The installed flag is set before persisting. If persisting fails, the flag stays set in
        // memory and the error is only logged and reported, so the operation's success stands.
        _tile.setInstalled(_key, true);
        try {
            _tile.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "Failed to persist Tile changes");
            _loggingService.createLogBuilder().setEntityId(_article.getId()).setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                           .setMessage("Failed to persist Tile changes").send();
        }
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
                "Successful article tile download for tile:%d, article:%s",
                _tile.getIndex(), _article.getId());
    }

    @Override
    protected void onOperationFailure() {
        // Logged as a warning and sent as an ArticleDownloadError event carrying the article id,
        // with the same text in both places.
        String errorMessage = "Failed article tile download for tile: " + _tile.getIndex() +
                " , article: " + _article.getId();
        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
        _loggingService.createLogBuilder().setEntityId(_article.getId())
                       .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError).setMessage(errorMessage).send();
    }

    /**
     * Uses the first instanceof branch that matches. Image, button, image-pan, image-sequence and
     * audio assets go through the asset overloads. Hyperlink, video and audio sources are passed
     * with their getMD5 value. Multi-state and scrollable-frame overlays recurse into their
     * children, so nested overlays at any depth are covered. A null or unlisted overlay type
     * matches no branch and adds nothing.
     */
    protected void prepareAndStartDownload(final Overlay overlay, boolean start)
            throws IOException {
        if(overlay instanceof ImageOverlay) {
            prepareAndStartDownload(((ImageOverlay)overlay).thumbnail, start);
            prepareAndStartDownload(((ImageOverlay)overlay).asset, start);
        } else if(overlay instanceof HyperlinkOverlay) {
            // Prepare both the assets
            prepareAndStartDownload(((HyperlinkOverlay)overlay).downStateAssetSource,
                    getMD5(((HyperlinkOverlay)overlay).downStateAssetSource), start);
            prepareAndStartDownload(((HyperlinkOverlay)overlay).upStateAssetSource,
                    getMD5(((HyperlinkOverlay)overlay).upStateAssetSource), start);
        } else if(overlay instanceof MultiStateOverlay) {
            // Loop through each State overlay, finding the ones that need downloading
            for(MultiStateOverlay.State state : ((MultiStateOverlay)overlay).states.values()) {

                // Loop through each Child overlay, recursing any that need downloading
                for(Overlay msoChild : state.children) {
                    prepareAndStartDownload(msoChild, start);
                }
            }
        } else if(overlay instanceof ButtonOverlay) {
            prepareAndStartDownload(((ButtonOverlay)overlay).downAsset, start);
            prepareAndStartDownload(((ButtonOverlay)overlay).normalAsset, start);
            prepareAndStartDownload(((ButtonOverlay)overlay).selectedAsset, start);
        } else if(overlay instanceof ScrollableFrameOverlay) {
            for(Overlay scrollChild : ((ScrollableFrameOverlay)overlay).children) {
                prepareAndStartDownload(scrollChild, start);
            }
        } else if(overlay instanceof VideoOverlay) {
            prepareAndStartDownload(((VideoOverlay)overlay).source,
                    getMD5(((VideoOverlay)overlay).source), start);
        } else if(overlay instanceof ImageSequenceOverlay) {
            // The whole asset group of the sequence is passed in one call rather than item by
            // item.
            prepareAndStartDownload(((ImageSequenceOverlay)overlay).assets, start);
        } else if(overlay instanceof ImagePanOverlay) {
            prepareAndStartDownload(((ImagePanOverlay)overlay).asset, start);
        } else if(overlay instanceof AudioOverlay) {
            prepareAndStartDownload(((AudioOverlay)overlay).source, getMD5(((AudioOverlay)overlay).source), start);
            prepareAndStartDownload(((AudioOverlay)overlay).pauseAssets, start);
            prepareAndStartDownload(((AudioOverlay)overlay).playAssets, start);
        }
    }

    @Override
    public String getThreadDescription() {
        // For example, article "a1" and tile index 3 give "a1 - tile#3".
        return _article.getId() + " - tile#" + _tile.getIndex();
    }
}
