package au.com.nordario.digital.virgindestinations.webview;

import android.content.Context;
import android.content.Intent;

import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;

public class DpsCordovaInterfaceImpl extends CordovaInterfaceImpl {
    private final CollectionActivity _collectionActivity;

    public DpsCordovaInterfaceImpl(CollectionActivity activity) {
        // Each instance made with this constructor gets its own cached thread pool.
        this(activity, Executors.newCachedThreadPool());
    }

    public DpsCordovaInterfaceImpl(CollectionActivity activity, ExecutorService threadPool) {
        // Cordova 10 takes an androidx activity, which the support-library CollectionActivity is not: Cordova
        // checks for a missing activity, and the context is the CollectionActivity
        super(null, threadPool);
        _collectionActivity = activity;
    }

    @Override
    public Context getContext() {
        return _collectionActivity;
    }

    /**
     * Registers the plugin as the activity result callback and starts the activity through the CollectionActivity.
     * The callback is cleared again if starting fails.
     */
    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // The callback is set before starting so a result that arrives right away is delivered to
        // this plugin.
        setActivityResultCallback(command);

        try {
            _collectionActivity.startActivityForResult(this, intent, requestCode, null);
        } catch (RuntimeException e) {
            // Clears the callback on failure so a later result is not sent to a plugin whose start
            // failed; the exception is then rethrown.
            activityResultCallback = null;
            throw e;
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Every message is ignored here and null is returned.
        return null;
    }
}
