package au.com.nordario.digital.virgindestinations.downloadmanager;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import java.io.File;

/**
 * This class wraps an instantiation of DpsDownloadRunnable and provides members for interaction with the runnable by
 * the client.
 */
public class DpsDownloadTask {

    private final DpsDownloadRunnable _taskRunnable;

    private DpsDownloadTaskStatus _status;

    private final IDpsDownloadTaskResponse _response;

    /**
     * This constructor attaches the new task to the specified runnable instaniation and sets up the response object within this class.
     *
     * @param taskRunnable The runnable to execute for this task.
     * @param response The object to proxy all responses to the task status to.
     */
    public DpsDownloadTask(DpsDownloadRunnable taskRunnable, IDpsDownloadTaskResponse response) {
        // A task stays UNKNOWN until start, pause, resume, cancel or a done callback changes it.
        _status = DpsDownloadTaskStatus.UNKNOWN;
        _taskRunnable = taskRunnable;

        // attach this task to the specified runnable
        _taskRunnable.attachTask(this);

        // set-up the response handlers
        _response = response;
    }

    /**
     * This member is exposed to allow other classes to determine if a task is using the same runnable such as paused task auto-resume.
     *
     * @return A handle to the file the data is downloading into.
     */
    public File getDownloadToFile() {
        return _taskRunnable.getDownloadToFile();
    }

    /**
     * This member returns the current download status for this task. Note that this may not be threadsafe as the the download runnable's thread may
     * change the status between this call and a check by the client.
     *
     * @return The status of the download runnable for this task.
     */
    public DpsDownloadTaskStatus getStatus() {
        return _status;
    }

    /**
     * This member starts the download task with the runnable attached.
     */
    public void start() {
        // start does not check for CANCELLED, so it can restart a cancelled task.
        synchronized(_status) {
            _status = DpsDownloadTaskStatus.DOWNLOADING;
            _taskRunnable.start(this);
        }
    }

    /**
     * This member pauses the download for the task with the runnable attached.
     */
    public void pause() {
        synchronized(_status) {
            // CANCELLED is final for pause and resume. Both only log and leave the runnable alone.
            if (DpsDownloadTaskStatus.CANCELLED == _status) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.pause failed(_status=%s)", _status.toString());
            }
            else {
                _status = DpsDownloadTaskStatus.PAUSED;

                _taskRunnable.pause(this);
            }
        }
    }

    /**
     * This member resumes the download for the task with the runnable attached.
     */
    public void resume() {
        synchronized(_status) {
            if (DpsDownloadTaskStatus.CANCELLED == _status) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.resume failed(_status=%s)", _status.toString());
            }
            else {
                _status = DpsDownloadTaskStatus.DOWNLOADING;

                _taskRunnable.resume(this);
            }
        }
    }

    /**
     * This member cancels the download for the task with the runnable attached.
     */
    public void cancel() {
        synchronized(_status) {
            // Cancelling twice forwards to the runnable only once.
            if (_status != DpsDownloadTaskStatus.CANCELLED) {
                _status = DpsDownloadTaskStatus.CANCELLED;

                _taskRunnable.cancel(this);
            }
        }
    }

    /**
     * This member allows the client to detach from the runnable or runnable to detach from the task without cancelling the download runnable.
     */
    public void release() {
        // The status is left unchanged, and the shared runnable keeps running for any other tasks
        // attached to it.
        _taskRunnable.detachTask(this);
    }

    /**
     * This member is called by the runnable to indicate that the download has started and has not have been stopped.
     */
    void onTaskRunnableStarted() {
        // Start and progress events are dropped unless this task is DOWNLOADING, so paused or
        // cancelled tasks stay silent even while the shared runnable keeps running.
        if (_status == DpsDownloadTaskStatus.DOWNLOADING) {
            _response.onTaskStarted(this);
        }
    }

    /**
     * This member is called by the runnable to indicate that data has been downloaded and CAN be used for progress indication but the file size of the
     * downloaded data may differ from the specified amount of data to download.
     *
     * @param bytesDownloaded The current number of bytes that have been downloaded.
     * @param bytesTotal The total number of bytes to download.
     */
    void onTaskRunnableProgress(long bytesDownloaded, long bytesTotal) {
        if (_status == DpsDownloadTaskStatus.DOWNLOADING) {
            _response.onTaskProgress(this, bytesDownloaded, bytesTotal);
        }
    }

    /**
     * This member is called by the runnable when the download completes, fails or is stopped.
     *
     * @param status The download's state on completion.
     * @param t An exception associated with the completion such as the one that ocurred to cause the failure.
     */
    void onTaskRunnableDone(DpsDownloadTaskStatus status, Throwable t) {
        // The done event is always forwarded, whatever the current status, and it overwrites the
        // status, including CANCELLED.
        _status = status;

        _response.onTaskDone(this, _status, t);
    }
}
