/*
 * Runs a single HTTP download on behalf of every attached DpsDownloadTask and reports its progress
 * and outcome to all of them. start and resume ask the manager to run the runnable, and run()
 * creates an Attempt, calls download(), and then reports the result. pause and cancel go through
 * stop(), which marks the current Attempt and cancels its Call. download() watches that mark
 * between reads. The fields _submitted and _attempt are shared between the callers' threads and
 * the download thread and are guarded by this, while the Attempt fields are volatile. A task must
 * be attached before it can receive any callbacks.
 */
package au.com.nordario.digital.virgindestinations.downloadmanager;

import android.util.Base64;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.ViewerExceptionCode;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.operation.exceptions.DistributionException;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.inject.Inject;

import org.apache.http.NameValuePair;

/**
 * Downloads one URL for every DpsDownloadTask attached to it, on the download manager's pool. Data
 * is written to the temp file and moved to the destination once complete and, when an MD5 is given
 * (hex or Base64), verified. A destination that already exists counts as downloaded. A paused or
 * failed download keeps its temp file and resumes from the bytes in it with a Range request; a
 * cancelled one deletes it. The download stops only when no attached task still wants it.
 */
public class DpsDownloadRunnable implements Runnable {

    @Inject
    HttpUtils _httpUtils;

    @Inject
    FileUtils _fileUtils;

    /**
     * This sets the minimum gap between progress callbacks inside the read loop. The loop always
     * sends one more report after it ends.
     */
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final DpsDownloadManager _downloadManager;
    private final URL _from;
    private final File _temp;
    private final File _to;
    /**
     * The expected digest, either as hex with case ignored or as Base64 without line wraps. When
     * it is null, no verification is done.
     */
    private final String _md5;
    /**
     * These are applied with header(), so each one replaces a header of the same name already set
     * by the builder. When the list is null, no headers are added.
     */
    private final List<NameValuePair> _headers;

    /**
     * A copy-on-write set, because callbacks iterate it on the download thread while tasks attach
     * and detach from other threads. Each loop sees a snapshot, and adding the same task twice has
     * no effect.
     */
    private final Set<DpsDownloadTask> _tasks = new CopyOnWriteArraySet<DpsDownloadTask>();

    /**
     * Runs of this runnable never overlap: a run submitted while a stopped one winds down waits here.
     */
    private final Object _runLock = new Object();

    /**
     * True from a start or resume until the run it asked for ends or is stopped.
     */
    private boolean _submitted = false;
    /**
     * This is non-null only while run() sits between creating an Attempt and clearing it.
     */
    private Attempt _attempt = null;

    /**
     * One run: its HTTP call, and why it was stopped, if it was.
     */
    private static class Attempt {
        /**
         * download() sets this before execute(), so that stop() on another thread can cancel the
         * request.
         */
        volatile Call call;
        /**
         * This stays null during a normal run. stop() sets it to PAUSED or CANCELLED, and
         * download() checks it before execute() and after every read.
         */
        volatile DpsDownloadTaskStatus stop;
        /**
         * This becomes true once a successful response starts streaming. A task that joins later
         * gets onTaskRunnableStarted from resume().
         */
        volatile boolean started;
    }

    public DpsDownloadRunnable(DpsDownloadManager downloadManager, URL from, File temp, File to, String md5, List<NameValuePair> headers) {
        // Injection must come first, because download() uses _httpUtils and _fileUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _downloadManager = downloadManager;
        _from = from;
        _temp = temp;
        _to = to;
        _md5 = md5;
        _headers = headers;
    }

    public File getDownloadToFile() {
        return _to;
    }

    void attachTask(DpsDownloadTask task) {
        _tasks.add(task);
    }

    /**
     * The download goes on for the other tasks, or on its own when none is left.
     */
    void detachTask(DpsDownloadTask task) {
        _tasks.remove(task);
    }

    void start(DpsDownloadTask task) {
        // Start needs nothing beyond resume, because any bytes from an earlier run are picked up
        // from the temp file.
        resume(task);
    }

    /**
     * Submits the download unless it is already under way, in which case the task joins it.
     */
    void resume(DpsDownloadTask task) {
        boolean joined;
        Attempt attempt;
        synchronized (this) {
            // Reading and setting the flag under one lock means exactly one caller submits. For
            // example, if two tasks resume at once, the first sees false and submits, and the
            // second sees true and joins.
            joined = _submitted;
            _submitted = true;
            attempt = _attempt;
        }
        if (!joined) {
            _downloadManager.resumeTaskRunnable(this);
        } else if (attempt != null && attempt.started) {
            task.onTaskRunnableStarted();
        }
    }

    void pause(DpsDownloadTask task) {
        stop(task, DpsDownloadTaskStatus.PAUSED);
        // The task is told at once, even when stop() returned early because another task is still
        // downloading.
        task.onTaskRunnableDone(DpsDownloadTaskStatus.PAUSED, null);
    }

    void cancel(DpsDownloadTask task) {
        // The task is removed before stop() so that it is not counted among the other tasks and
        // run() sends it no later callbacks.
        _tasks.remove(task);
        stop(task, DpsDownloadTaskStatus.CANCELLED);
        task.onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
    }

    /**
     * Stops the download unless another task is still downloading. A cancel while another task is
     * paused only pauses, so that task can resume from the bytes already downloaded.
     */
    private void stop(DpsDownloadTask task, DpsDownloadTaskStatus status) {
        // For example, suppose task A cancels. If task B is DOWNLOADING, this returns and the
        // download goes on. If B is PAUSED, the status becomes PAUSED and the temp file is kept.
        for (DpsDownloadTask other : _tasks) {
            if (other != task) {
                if (other.getStatus() == DpsDownloadTaskStatus.DOWNLOADING) {
                    return;
                }
                if (other.getStatus() == DpsDownloadTaskStatus.PAUSED) {
                    status = DpsDownloadTaskStatus.PAUSED;
                }
            }
        }
        Call call = null;
        boolean running;
        synchronized (this) {
            // Clearing the flag makes a run still waiting in the pool return at once. It also
            // means the next resume submits again.
            _submitted = false;
            running = _attempt != null;
            if (running) {
                _attempt.stop = status;
                call = _attempt.call;
            }
        }
        DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.stop(%d, %s)", hashCode(), status);
        // Closes the connection, so a read blocked on the socket ends at once.
        if (call != null) {
            call.cancel();
        }
        if (status == DpsDownloadTaskStatus.CANCELLED) {
            _downloadManager.cancelTaskRunnable(this);
            // A live run deletes the temp file itself after its stream closes. Only when no run is
            // live is it deleted here.
            if (!running) {
                _temp.delete();
            }
        } else {
            _downloadManager.stopTaskRunnable(this);
        }
    }

    @Override
    public void run() {
        synchronized (_runLock) {
            final Attempt attempt;
            synchronized (this) {
                // Stopped before it ran.
                if (!_submitted) {
                    return;
                }
                // Each run gets a fresh Attempt, so a stop mark from an earlier run does not carry
                // over.
                attempt = _attempt = new Attempt();
            }

            DpsDownloadTaskStatus status;
            Throwable throwable = null;
            try {
                download(attempt);
                status = DpsDownloadTaskStatus.SUCCEEDED;
            } catch (Throwable e) {
                // After a stop, any throwable is just the effect of the cancellation, so it is
                // reported with the stop status rather than as a failure.
                status = attempt.stop;
                if (status == null) {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Download failed: %s", _from);
                    status = DpsDownloadTaskStatus.FAILED;
                    throwable = e;
                }
            }

            synchronized (this) {
                _attempt = null;
                // A stopped run leaves _submitted to whoever stopped or restarted it.
                if (attempt.stop == null) {
                    _submitted = false;
                }
            }

            if (status == DpsDownloadTaskStatus.CANCELLED) {
                // This is the cancelled run's own cleanup, done after the output stream has
                // closed.
                _temp.delete();
            } else if (status == DpsDownloadTaskStatus.SUCCEEDED || status == DpsDownloadTaskStatus.FAILED) {
                // Paused and cancelled tasks were told when they stopped.
                for (DpsDownloadTask task : _tasks) {
                    task.onTaskRunnableDone(status, throwable);
                }
            }
        }
    }

    private void download(Attempt attempt) throws Exception {
        if (_to.exists()) {
            // An existing destination skips the network and MD5 check, and its full length is
            // reported as both progress and total.
            DpsLog.v(DpsLogCategory.DOWNLOAD, "File already downloaded: %s", _to);
            progress(_to.length(), _to.length());
            return;
        }

        // The bytes already in the temp file set the Range offset. For example, 5000 bytes gives
        // "bytes=5000-".
        final long existing = _temp.exists() ? _temp.length() : 0;
        Request.Builder builder = _httpUtils.createRequestBuilder().url(_from);
        if (_headers != null) {
            for (NameValuePair header : _headers) {
                builder.header(header.getName(), header.getValue());
            }
        }
        if (existing > 0) {
            builder.header("Range", "bytes=" + existing + "-");
        }
        final Call call = _httpUtils.getHttpClient().newCall(builder.build());
        attempt.call = call;
        // Publishing the call before this check closes a gap. A stop that came earlier is caught
        // here, and one that comes later finds the call and cancels it.
        if (attempt.stop != null) {
            throw new CancellationException();
        }

        Response response = call.execute();
        ResponseBody body = response.body();
        try {
            final int code = response.code();
            // 416 after a Range request: the temp file already holds the whole file.
            if (existing == 0 || code != 416) {
                if (!response.isSuccessful()) {
                    // A 404 maps to NOT_FOUND, and any other non-2xx code maps to BAD_RESPONSE.
                    // After a 416 with existing bytes, the body is skipped and the temp file goes
                    // straight to the MD5 check and the move.
                    throw new DistributionException(code == HttpURLConnection.HTTP_NOT_FOUND ? ViewerExceptionCode.NOT_FOUND : ViewerExceptionCode.BAD_RESPONSE,
                            "Download failed", new IOException(), _from, code);
                }
                // A server that ignores the Range header sends the whole file again.
                final boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                // A 206 response appends after the existing bytes. A 200 response truncates the
                // temp file and counts from zero.
                long downloaded = append ? existing : 0;
                final long length = body.contentLength();
                // For example, 5000 existing bytes plus a 206 with a content length of 3000 gives
                // a total of 8000. An unknown length passes -1 as the total.
                final long total = length < 0 ? -1 : downloaded + length;

                _fileUtils.ensureDirExists(_temp.getParentFile());
                InputStream in = body.byteStream();
                OutputStream out = new FileOutputStream(_temp, append);
                try {
                    // The start callbacks fire only after a good response, so an error status goes
                    // to FAILED without any start callback.
                    attempt.started = true;
                    for (DpsDownloadTask task : _tasks) {
                        task.onTaskRunnableStarted();
                    }
                    progress(downloaded, total);
                    long lastReport = System.currentTimeMillis();
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // This is checked once per chunk. A blocked read is ended by the
                        // call.cancel() in stop() instead.
                        if (attempt.stop != null || Thread.currentThread().isInterrupted()) {
                            throw new CancellationException();
                        }
                        out.write(buffer, 0, read);
                        downloaded += read;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                            lastReport = now;
                            progress(downloaded, total);
                        }
                    }
                    // This final report makes the last progress equal the bytes written, whatever
                    // the interval.
                    progress(downloaded, total);
                } finally {
                    // The temp file is closed before the MD5 check reads it back.
                    out.close();
                }
            }
        } finally {
            body.close();
        }

        if (_md5 != null) {
            // The digest covers the whole temp file, including bytes kept from earlier runs.
            verifyMd5();
        }
        _fileUtils.ensureDirExists(_to.getParentFile());
        // Temp and destination may sit on different volumes, where a rename fails.
        if (!_temp.renameTo(_to)) {
            // The copy is a fallback used only when the rename fails.
            _fileUtils.copy(_temp, _to);
            _temp.delete();
        }
    }

    private void verifyMd5() throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(_temp);
        try {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        byte[] hash = digest.digest();
        // The %032x format zero-pads, so a digest that begins with zero bytes still gives 32 hex
        // digits. Hex is compared ignoring case, and Base64 is compared exactly.
        if (!_md5.equalsIgnoreCase(String.format("%032x", new BigInteger(1, hash)))
                && !_md5.equals(Base64.encodeToString(hash, Base64.NO_WRAP))) {
            // A corrupt file must not be resumed from.
            _temp.delete();
            throw new DistributionException(ViewerExceptionCode.INVALID_MD5, "MD5 mismatch for " + _to + ". ", null, _from, -1);
        }
    }

    private void progress(long downloaded, long total) {
        for (DpsDownloadTask task : _tasks) {
            // This runs on the download thread and passes a total of -1 when the length is
            // unknown.
            task.onTaskRunnableProgress(downloaded, total);
        }
    }
}
