package au.com.nordario.digital.virgindestinations.downloadmanager;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;

/**
 * A single instance is shared. It holds no state.
 */
@Singleton
public class DpsDownloadRunnableFactory {

    /**
     * This constructor is used by the Dagger dependency injection framework to instantiate members implicitly.
     */
    @Inject
    public DpsDownloadRunnableFactory() {
        // intentionally left blank
    }

    /**
     * This factory method instantiates the class that will download files in another thread.
     */
    public DpsDownloadRunnable createRunnable(DpsDownloadManager downloadManager, URL from, File temp, File to, String md5, List<NameValuePair> headers) {
        // Every call returns a new runnable. Reuse per destination is handled by
        // DpsDownloadManager.
        return new DpsDownloadRunnable(downloadManager, from, temp, to, md5, headers);
    }

}
