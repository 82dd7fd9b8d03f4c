/*
 * Tracks total downloaded bytes across several files against a fixed total given at construction.
 */
package au.com.nordario.digital.virgindestinations.operation;

import java.io.File;
import java.util.HashMap;

public class FileListDownloadProgress implements OperationProgress {
    private final long _totalBytes;
    private final HashMap<File, Long> _bytesDownloadedMap = new HashMap<File, Long>();
    private long _bytesDownloaded = 0;

    public FileListDownloadProgress(long totalBytes) {
        _totalBytes = totalBytes;
    }

    @Override
    public long getMaxProgress() {
        return _totalBytes;
    }

    /**
     * Keeps each file's latest count and adds only the change, so repeated reports are not double
     * counted; e.g. reports of 100 then 250 for one file raise the total by 100 and then 150.
     */
    public void setBytesDownloaded(File file, long bytes) {
        Long previous = _bytesDownloadedMap.put(file, bytes);
        long diff = bytes - (previous == null ? 0 : previous);
        _bytesDownloaded += diff;
    }

    @Override
    public long getCurrentProgress() {
        return _bytesDownloaded;
    }

    @Override
    public double getProgressPercent() {
        return ((double)_bytesDownloaded) / _totalBytes;
    }
}
