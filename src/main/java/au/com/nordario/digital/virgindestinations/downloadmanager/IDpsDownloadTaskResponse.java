package au.com.nordario.digital.virgindestinations.downloadmanager;

public interface IDpsDownloadTaskResponse {

    /**
     * This member is called just after the download begins.
     *
     * @param task The download task that started the download.
     */
    public void onTaskStarted(DpsDownloadTask task);

    /**
     * This member is called by the runnable to indicate that data has been downloaded and CAN be used for progress indication but the file size of the
     * downloaded data may differ from the specified amount of data to download.
     *
     * @param task The download task that is downloading the data.
     * @param bytesDownloaded The current number of bytes that have been downloaded.
     * @param bytesTotal The total number of bytes to download.
     */
    public void onTaskProgress(DpsDownloadTask task, long bytesDownloaded, long bytesTotal);

    /**
     * This member is called on completion: cancelled, success or otherwise.
     *
     * @param task The download task that has finished downloading.
     * @param status The completion status of the download.
     * @param t An exception associated with the download if the download task did not succeed.
     */
    public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable t);
}
