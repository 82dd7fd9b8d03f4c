package au.com.nordario.digital.virgindestinations.downloadmanager;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.logging.LoggingService;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;

/**
 * This class manages download tasks using a managed thread pool.
 *
 */
@Singleton
public class DpsDownloadManager {

    @Inject
    DpsDownloadRunnableFactory _downloadRunnableFactory;

    @Inject
    LoggingService _loggingService;

    private final static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;

    private final BlockingQueue<Runnable> _downloadWorkQueue;

    private final ThreadPoolExecutor _downloadThreadPool;

    private final Map<String, DpsDownloadRunnable> _currentRunnableMap;

    private final ConcurrentMap<DpsDownloadRunnable, Future<?>> _submittedRunnableMap;

    /**
     * This constructor creates the fixed thread pool and queue but does not start it.
     */
    @Inject
    public DpsDownloadManager() {

        // Dependencies are injected here, before the rest of the constructor runs, so
        // _downloadRunnableFactory and _loggingService are already set when createDownload is
        // first called.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // The queue has no capacity limit, so submit never rejects work and tasks beyond the
        // running threads wait here.
        _downloadWorkQueue = new LinkedBlockingDeque<Runnable>();

        // Core and max size are both 34, and the queue has no limit, so the pool never grows past
        // 34 threads. Core threads do not time out by default, so the keep-alive value of 0 has no
        // effect.
        _downloadThreadPool = new ThreadPoolExecutor(
            34, // initial pool size
            34, // max pool size
            0,  // Time to wait before resizing pool (in this case: never)
            KEEP_ALIVE_TIME_UNIT,
            _downloadWorkQueue);

        _currentRunnableMap = new ConcurrentHashMap<String, DpsDownloadRunnable>();
        _submittedRunnableMap = new ConcurrentHashMap<DpsDownloadRunnable, Future<?>>();
    }

    /**
     * Creates a download task without immediately starting it.
     *
     * @param url source of the download.
     * @param temp The file used to store data while the download is in progress.
     * @param destination The file to rename the downloaded data to after the download has finished.
     * @param md5 An MD5 signature to check the finished download.
     * @param headers HTTP headers sent as part of the GET.
     * @param response The object that should receive responses from the returned download task.
     * @return the download task, or null if a required parameter is missing.
     */
    public DpsDownloadTask createDownload(
        URL url,
        File temp,
        File destination,
        String md5,
        List<NameValuePair> headers,
        IDpsDownloadTaskResponse response) {

        // Only the first null parameter found is reported. md5 and headers may be null.
        String errorMessage = null;
        if (url == null) {
            errorMessage = "url" + " parameter passed to DpsDownloadManager.createDownload is null";
        }
        else if (temp == null) {
            errorMessage = "temp" + " parameter passed to DpsDownloadManager.createDownload is null";
        }
        else if (destination == null) {
            errorMessage = "destination" + " parameter passed to DpsDownloadManager.createDownload is null";
        }
        else if (response == null) {
            errorMessage = "response" + " parameter passed to DpsDownloadManager.createDownload is null";
        }

        DpsDownloadTask task = null;
        if (errorMessage != null) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, errorMessage);

            _loggingService
                .createLogBuilder()
                .setClientEvent(LoggingService.ClientEvent.DownloadError)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.missingData)
                .setMessage(errorMessage)
                .send();
        }
        else {
            DpsDownloadRunnable runnable;
            // The lookup and insert run under one lock, so two callers asking for the same
            // destination at the same time share a single runnable.
            synchronized (this) {
                // The key is the destination path string, so different File objects with the same
                // path map to the same runnable.
                String downloadKey = destination.toString();
                runnable = _currentRunnableMap.get(downloadKey);

                // create task runnable if one does not exist already
                if (runnable == null) {
                    runnable = _downloadRunnableFactory.createRunnable(this, url, temp, destination, md5, headers);

                    DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createRunnable(%d)", runnable.hashCode());

                    _currentRunnableMap.put(downloadKey, runnable);
                }
            }

            // A new task is created on every call, even when the runnable is shared, so several
            // tasks can observe one download.
            task = new DpsDownloadTask(runnable, response);

            DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createDownload(task=%d, runnable=%d)", task.hashCode(), runnable.hashCode());
        }

        return task;
    }

    /**
     * Submitting again replaces the stored Future, so only the latest submission can later be
     * stopped.
     */
    void resumeTaskRunnable(DpsDownloadRunnable taskRunnable) {
        synchronized (this) {
            Future<?> future = _downloadThreadPool.submit(taskRunnable);

            _submittedRunnableMap.put(taskRunnable, future);
        }
    }

    /**
     * The Future is removed from the map before cancelling, so calling this again for the same
     * runnable does nothing.
     */
    void stopTaskRunnable(DpsDownloadRunnable taskRunnable) {
        synchronized (this) {
            Future<?> taskFuture = _submittedRunnableMap.get(taskRunnable);
            if (taskFuture != null) {
                // try to stop the runnable from executing
                _submittedRunnableMap.remove(taskRunnable);
                if (!taskFuture.isDone() && !taskFuture.isCancelled()) {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.stopTaskRunnable(%d)", taskRunnable.hashCode());
                    // Cancelling with true interrupts the download if it is already running, and
                    // also stops a queued one from starting.
                    taskFuture.cancel(true); // true = interrupt thread directly
                    _downloadThreadPool.remove(taskRunnable);
                }
            }
        }
    }

    /**
     * The destination key is removed first, so the next createDownload for that file builds a new
     * runnable. The lock is reentrant, so the nested stopTaskRunnable call does not block.
     */
    void cancelTaskRunnable(DpsDownloadRunnable taskRunnable) {
        synchronized (this) {
            // Removing the task from the run queue may fail if the task has already been run.
            String downloadKey = taskRunnable.getDownloadToFile().toString();
            _currentRunnableMap.remove(downloadKey);

            stopTaskRunnable(taskRunnable);
        }
    }
}
