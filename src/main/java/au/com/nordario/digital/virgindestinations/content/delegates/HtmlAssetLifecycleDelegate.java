package au.com.nordario.digital.virgindestinations.content.delegates;

import au.com.nordario.digital.virgindestinations.collectionview.controller.WindowLocation;
import au.com.nordario.digital.virgindestinations.content.HtmlAssetView;
import au.com.nordario.digital.virgindestinations.content.LoadPriority;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

/**
 * <p>
 * Lifecycle delegate for HtmlAssetView.
 * </p>
 * <p>
 * Loads the HTML content when it comes near or into view in the collection
 * view, unloads it when it moves outside and releases the web view when it
 * exits the far zone.
 * </p>
 */
public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate {

    /**
     * HtmlAssetView being managed by this instance.
     */
    private final HtmlAssetView _htmlAssetView;

    /**
     * Convenience reference to the app thread utils.
     */
    private final ThreadUtils _threadUtils;

    /**
     * Lock token to make posting of the load/unload/release callbacks
     * exclusive.
     */
    private final Object _loadContentLock = new Object();

    /**
     * Store reference to the load content callback so it can be removed from
     * the ThreadUtils queue.
     */
    private Runnable _loadRunnable = new Runnable() {
        // Kept as a field so the same instance can be removed from the UI thread queue later.
        @Override
        public void run() {
            _htmlAssetView.loadContent();
        }
    };

    /**
     * Store reference to the unload content callback so it can be removed from
     * the ThreadUtils queue.
     */
    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _htmlAssetView.unloadContent();
        }
    };

    /**
     * Callback that unloads the content and releases the web view.
     */
    private Runnable _releaseRunnable = new Runnable() {
        @Override
        public void run() {
            _htmlAssetView.unloadContent();
            // Unload runs before release, so the content is cleared before its web view goes.
            _htmlAssetView.releaseWebView();
        }
    };

    /**
     * Constructor.
     * 
     * @param htmlAssetView HtmlAssetView instance being managed by this instance
     */
    HtmlAssetLifecycleDelegate(final HtmlAssetView htmlAssetView, 
            final LoadPriority.ContentType contentType,
            final SignalFactory signalFactory,
            final ThreadUtils threadUtils) {
        super(htmlAssetView, contentType, signalFactory);
        _htmlAssetView = htmlAssetView;
        _threadUtils = threadUtils;        
    }

    @Override
    public void onInView() {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
        loadContent();
    }

    @Override
    public void onNear(final int subPriority,
            final WindowLocation location) {
        super.onNear(subPriority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
        loadContent();
    }

    @Override
    public void onOutside() {
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
        unloadContent();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
        releaseContent();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
        // EXIT_FAR is declared before OUTSIDE, so ordinal greater than OUTSIDE means FAR, NEAR or
        // IN_VIEW.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            // Reload when the app gets focus again if we are still in view.
            _htmlAssetView.forceNextReload();
        } else {
            // Unload will reset the loaded content mechanism (touch)
            unloadContent();
        }
    }

    private void loadContent() {
        postExclusively(_loadRunnable);        
    }

    private void unloadContent() {
        postExclusively(_unloadRunnable);   
    }

    private void releaseContent() {
        postExclusively(_releaseRunnable);   
    }

    /**
     * Post a runnable task to the UI thread exclusively, cancelling
     * pending load/unload callbacks before they start.
     * @param exclusiveRunnable
     */
    private void postExclusively(final Runnable exclusiveRunnable) {
        synchronized(_loadContentLock) {
            // Removing then posting under one lock keeps at most one pending load or unload; a
            // later load cancels a pending unload and vice versa.
            removeSupercededCallbacks();
            _threadUtils.postOnUiThread(exclusiveRunnable, 0L, true);
        }        
    }

    /**
     * Removes previous callbacks which have been superceded by the callback
     * about to be added.
     */
    private void removeSupercededCallbacks() {
        // The release runnable is never removed, so a queued release still runs even if a load is
        // posted afterwards.
        _threadUtils.removeUiThreadRunnable(_unloadRunnable);
        _threadUtils.removeUiThreadRunnable(_loadRunnable);
    }
}
