/*
 * Runs a set of file downloads as one pausable, cancelable operation, blocking the worker thread
 * until every started download has succeeded or the operation fails or is cancelled. Subclasses
 * queue files through prepareAndStartDownload, either as prepared tasks held back or as pending
 * tasks started at once, and each destination file moves from prepared to pending to completed.
 * One shared download callback updates those collections under the operation's monitor, feeds byte
 * counts to the progress object and listener, counts down the latch for each finished pending
 * file, and on failure pauses the rest and interrupts the worker. After waiting, doWork records
 * the purgeable's size and access time and calls the subclass's success or failure hook according
 * to the final state.
 */
package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadTask;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadTaskStatus;
import au.com.nordario.digital.virgindestinations.downloadmanager.IDpsDownloadTaskResponse;
import au.com.nordario.digital.virgindestinations.model.Purgeable;
import au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import org.apache.http.NameValuePair;

public abstract class FileListDownloadOperation extends Operation<OperationProgress> {
    /**
     * Receives per-file byte counts both from live task progress and from files already present at
     * their destination, so it runs on the download callback's thread or on the thread that queues
     * a file.
     */
    public interface DownloadTaskProgressListener {
        void onTaskProgressChanged(Operation<OperationProgress> op, File downloadedFile, long bytesDownloaded);
    }

    /**
     * Tasks created but not started, keyed by destination file; their success never counts down
     * the latch.
     */
    protected final HashMap<File, DpsDownloadTask> _preparedDownloads = new HashMap<File, DpsDownloadTask>();
    /**
     * Started tasks keyed by destination file; its size when doWork builds the latch is the number
     * of successes the worker waits for.
     */
    protected final HashMap<File, DpsDownloadTask> _pendingDownloads = new HashMap<File, DpsDownloadTask>();
    /**
     * Destination files that finished successfully, kept so a later request for the same file is
     * skipped instead of creating a new task.
     */
    private final HashSet<File> _completedDownloads = new HashSet<File>();
    /**
     * Entries are removed only when a task succeeds.
     */
    protected final HashMap<DpsDownloadTask, String> _taskToSourceMap = new HashMap<DpsDownloadTask, String>();

    protected final ThreadUtils _threadUtils;
    protected final BackgroundExecutor _executor;
    protected final SettingsService _settingsService;
    private final DownloadTaskProgressListener _progressListener;

    private final File _rootTempDir;
    private final File _rootDestinationDir;
    private final DpsDownloadManager _downloadManager;
    /**
     * Volatile because the callback reads the latch outside the monitor when counting down.
     */
    private volatile CountDownLatch _downloadLatch = null;
    /**
     * Set only while doWork is waiting, so a failure or cancel knows which thread to interrupt;
     * cleared after the first interrupt.
     */
    private volatile Thread _workerThread = null;

    private final IDpsDownloadTaskResponse _response = new IDpsDownloadTaskResponse() {
        @Override
        public void onTaskStarted(DpsDownloadTask task) {
            DpsLog.v(DpsLogCategory.DOWNLOAD, "Started download of file. file:%s", task.getDownloadToFile());
        }

        @Override
        public void onTaskProgress(DpsDownloadTask task, long bytesDownloaded, long bytesTotal) {
            // Tells doWork's cleanup that bytes actually arrived, so purge sizes are only
            // recomputed then.
            _receivedDownloadProgress = true;
            if (_progress != null) {
                ((FileListDownloadProgress)_progress).setBytesDownloaded(task.getDownloadToFile(), bytesDownloaded);
                updateProgress(_progress);
            }
            if (_progressListener != null) {
                _progressListener.onTaskProgressChanged(FileListDownloadOperation.this, task.getDownloadToFile(), bytesDownloaded);
            }
        }

        @Override
        public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable throwable) {
            // Only a success of a pending task counts down; prepared tasks were never counted in
            // the latch.
            boolean countDown = false;
            switch (status) {
                case SUCCEEDED:
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Completed download of file: %s", task.getDownloadToFile());
                    synchronized (FileListDownloadOperation.this) {
                        _taskToSourceMap.remove(task);
                        File file = task.getDownloadToFile();
                        if (_preparedDownloads.remove(file) != null) {
                            _completedDownloads.add(file);
                        } else if (_pendingDownloads.remove(file) != null) {
                            _completedDownloads.add(file);
                            countDown = true;
                        }
                    }

                    // Called outside the monitor and before the task is released.
                    onDownloadTaskSuccess(task);
                    break;

                case PAUSED:
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Paused download of file: %s", task.getDownloadToFile());
                    break;

                case CANCELLED:
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Cancelled download of file: %s", task.getDownloadToFile());
                    break;

                case FAILED:
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "Failed download of file: %s", task.getDownloadToFile());
                    // The state is set before the worker is interrupted, so the switch at the end
                    // of doWork sees FAILED and calls onOperationFailure.
                    setState(OperationState.FAILED, throwable);

                    // Pause all other download tasks and wake the worker thread
                    synchronized (FileListDownloadOperation.this) {
                        File file = task.getDownloadToFile();
                        // The failed file is removed from whichever collection held it and is not
                        // marked completed, so a later request for it creates a fresh task.
                        if (_preparedDownloads.remove(file) == null) {
                            _pendingDownloads.remove(file);
                        }

                        for (DpsDownloadTask otherTask : _preparedDownloads.values()) {
                            otherTask.pause();
                        }

                        for (DpsDownloadTask otherTask : _pendingDownloads.values()) {
                            otherTask.pause();
                        }

                        if (_workerThread != null) {
                            _workerThread.interrupt();
                            _workerThread = null;
                        }
                    }
                    break;

                default:
                    break;
            }

            // Paused tasks are not released, so resume can restart them.
            switch (status) {
                case SUCCEEDED:
                case CANCELLED:
                case FAILED:
                    task.release();
                    break;
                default:
                    break;
            }

            if (countDown && _downloadLatch != null) {
                _downloadLatch.countDown();
            }
        }
    };

    protected boolean _receivedDownloadProgress = false;
    @Inject
    PurgeManager _purgeManager;

    @Inject
    FileUtils _fileUtils;

    public FileListDownloadOperation(boolean isStateChanging, File rootTempDir, File rootDestinationDir,
            DownloadTaskProgressListener listener, DpsDownloadManager downloadManager, ThreadUtils threadUtils, BackgroundExecutor executor,
            SettingsService settingsService) {
        super(isStateChanging);

        _isPausable = true;
        _isCancelable = true;
        _rootTempDir = rootTempDir;
        _rootDestinationDir = rootDestinationDir;
        _downloadManager = downloadManager;
        _threadUtils = threadUtils;
        _executor = executor;
        _settingsService = settingsService;
        _progressListener = listener;
    }

    /**
     * Executes the operation.
     */
    @Override
    public void doWork() throws Throwable {
        try {
            synchronized (this) {
                // All of this runs under the same monitor as the callback, so a task finishing
                // during startDownloads waits to update the collections until the latch exists;
                // e.g. 3 pending tasks give a count of 3, and await returns after the third
                // success. With no pending tasks the count is 0 and await returns at once.
                checkForInterruption();

                // Published before any download starts so a failure callback or cancel can
                // interrupt the wait.
                _workerThread = Thread.currentThread();

                startDownloads();

                // one latch count per pending download; each successful
                // pending download counts it down
                _downloadLatch = new CountDownLatch(_pendingDownloads.size());
                updateProgress(getOperationProgress(_pendingDownloads));
            }

            try {
                _downloadLatch.await();
            } catch (InterruptedException e) {
                // interrupted by a failed download or a cancel, whose state the switch below reads
            }
        } catch (Throwable e) {
            onOperationFailure();
            throw e;
        } finally {
            // When no task reported progress, neither purge size nor access time is updated.
            if (_receivedDownloadProgress) {
                _purgeManager.updatePurgeableSize(getPurgeable());

                if (isStateChanging()) {
                    _purgeManager.updateLastAccessedTime(getPurgeable(), _key);
                }
            }

            Throwable throwable = getThrowable();
            // Only an IOException failure triggers the free-space check; below the fixed threshold
            // the purge manager is told the disk is full.
            if (throwable instanceof IOException) {
                // during cleanup check if the disk is full
                if (_fileUtils.getAvailableSpaceOnSdCard() < 30000000L) {
                    _purgeManager.onDiskFullFailure();
                }
            }
        }

        // Reached when the await finished or was interrupted, not after an exception.
        switch (getState()) {
            // ACTIVE here means await returned normally with every pending download done, so it is
            // treated like COMPLETED; any other state calls neither hook.
            case ACTIVE:
            case COMPLETED:
                onOperationSuccess();
                break;

            case FAILED:
                onOperationFailure();
                break;

            default:
                break;
        }
    }

    protected abstract Purgeable getPurgeable();

    protected abstract void prepareDownloads() throws Exception;

    protected abstract OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads);

    protected abstract void startDownloads() throws Exception;

    protected abstract void onOperationSuccess() throws Throwable;

    protected abstract void onOperationFailure();

    /**
     * @see au.com.nordario.digital.virgindestinations.operation.Operation#cancel()
     */
    @Override
    public boolean cancel() {
        boolean result;
        // Runs under the monitor so no task moves between collections while they are paused and
        // the worker is interrupted.
        synchronized (this) {
            if (super.cancel()) {

                // Prepared tasks are paused as well as started ones, then the waiting worker is
                // woken so doWork can finish.
                for (DpsDownloadTask task : _preparedDownloads.values()) {
                    task.pause();
                }

                for (DpsDownloadTask task : _pendingDownloads.values()) {
                    task.pause();
                }

                if (_workerThread != null) {
                    _workerThread.interrupt();
                    _workerThread = null;
                }

                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean pause() {
        // Returns false when the base operation refuses to pause; only pending tasks are touched,
        // since prepared ones were never started.
        boolean result = true;
        synchronized (this) {
            if (super.pause()) {
                for (DpsDownloadTask task : _pendingDownloads.values()) {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Pausing download task. file:%s", task.getDownloadToFile());
                    task.pause();
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    @Override
    public boolean resume() {
        // Mirrors pause: only pending tasks are resumed, and false is returned if the base
        // operation refuses.
        boolean result = true;
        synchronized (this) {
            if (super.resume()) {
                for (DpsDownloadTask task : _pendingDownloads.values()) {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Resuming download task. file:%s", task.getDownloadToFile());
                    task.resume();
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Lets the subclass filter sources; a false result makes the manifest-based overload return
     * null without queuing anything.
     */
    protected abstract boolean shouldDownload(String fileLink);

    /**
     * Runs on the callback's thread after the file is marked completed; the default does nothing.
     */
    protected void onDownloadTaskSuccess(DpsDownloadTask task) {
    }

    /**
     * @param manifestDownloadUrl
     * @param source
     * @param md5
     * @param start
     * @throws IOException
     */
    protected final DpsDownloadTask prepareAndStartDownload(String manifestDownloadUrl, String source, String md5, boolean start)
            throws IOException {
        DpsDownloadTask task;
        // The full URL comes from the settings service, combining the manifest URL with the source
        // path, and the operation's own temp and destination roots are used with no extra headers.
        if (shouldDownload(source)) {
            String fullDownloadUrl = _settingsService.createDeliveryUrl(manifestDownloadUrl, source);
            task = prepareAndStartDownload(fullDownloadUrl, _rootTempDir, _rootDestinationDir, source, md5, null, start);
        } else {
            task = null;
        }

        return task;
    }

    /**
     * @param fullDownloadUrl
     * @param source
     * @param start
     * @throws MalformedURLException
     */
    protected final DpsDownloadTask prepareAndStartDownload(String fullDownloadUrl, File rootTempDir, File rootDestinationDir, String source,
            String md5, List<NameValuePair> headers, boolean start) throws MalformedURLException {
        DpsDownloadTask task = null;

        // A null source returns null and leaves every collection untouched.
        if (source == null) {
            task = null;
        } else {
            File destinationFile = new File(rootDestinationDir, source);
            // Both the destination and temp paths must resolve inside their roots; e.g. a source
            // of "../x" resolves beside the root, not under it, and is rejected with
            // MalformedURLException.
            if (!isWithin(rootDestinationDir, destinationFile) || !isWithin(rootTempDir, new File(rootTempDir, source))) {
                DpsLog.w(DpsLogCategory.DOWNLOAD, "Not downloading file. Invalid file name: %s", source);
                throw new MalformedURLException("Invalid file name: " + source);
            }

            // A file already at its destination is reported as progress with its full length.
            if (destinationFile.exists()) {
                DpsLog.v(DpsLogCategory.DOWNLOAD, "Not downloading file. File exists: %s", source);

                long fileLength = destinationFile.length();
                if (_progress != null) {
                    ((FileListDownloadProgress)_progress).setBytesDownloaded(destinationFile, fileLength);
                    updateProgress(_progress);
                }
                if (_progressListener != null) {
                    _progressListener.onTaskProgressChanged(this, destinationFile, fileLength);
                }
            }

            synchronized (this) {
                // A prepared file is started only when start is true, moving it to pending first
                // so its success counts down the latch; with start false the call returns null and
                // the task stays prepared.
                if (_preparedDownloads.containsKey(destinationFile)) {
                    if (start) {
                        task = _preparedDownloads.get(destinationFile);
                        _pendingDownloads.put(destinationFile, task);

                        _preparedDownloads.remove(destinationFile);
                        task.start();
                    }
                } else if (_pendingDownloads.containsKey(destinationFile) || _completedDownloads.contains(destinationFile)) {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Not downloading file. File was already added to download queue or downloaded: %s", source);
                } else {
                    URL url = new URL(fullDownloadUrl);
                    File tempFile = new File(rootTempDir, source);

                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Requesting download of file: %s", source);
                    // Every task shares the same callback object, which moves the file between
                    // collections when it finishes.
                    task = _downloadManager.createDownload(
                            url,
                            tempFile,
                            destinationFile,
                            md5,
                            headers,
                            _response);
                    _taskToSourceMap.put(task, source);
                    if (start) {
                        _pendingDownloads.put(destinationFile, task);
                        task.start();
                    } else {
                        _preparedDownloads.put(destinationFile, task);
                    }
                }
            }
        }

        return task;
    }

    /**
     * Returns true only if the file's canonical path lies strictly under baseDir's canonical path;
     * any IOException while resolving counts as outside.
     */
    private static boolean isWithin(File baseDir, File file) {
        try {
            // Resolving "." under the directory canonicalises the base the same way as the file
            // path.
            String base = new File(baseDir, ".").getCanonicalPath();
            String path = file.getCanonicalPath();
            // Adding the separator stops a sibling such as "/data/dest2/x" from matching the base
            // "/data/dest".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
