package au.com.nordario.digital.virgindestinations.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionFragment;
import au.com.nordario.digital.virgindestinations.collectionview.controller.WindowLocation;
import au.com.nordario.digital.virgindestinations.content.overlays.OverlayLifecycleDelegate;
import au.com.nordario.digital.virgindestinations.content.overlays.web.WebOverlayView;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.util.concurrent.Executor;

/**
 * <p>
 * Lifecycle delegate class for use with WebOverlayView.
 * </p>
 * <p>
 * Loads the overlay content when it comes into view (or near, when auto start
 * has no delay), unloads it when it moves outside and releases the web view
 * when it exits the far zone.
 * </p>
 */
public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate {

    private final WebOverlayView _webOverlayView;
    private final boolean _shouldAutoStart;
    private final int _autoStartDelay;
    private final CollectionFragment _fragment;
    private final ThreadUtils _threadUtils;

    /**
     * Lock on a private object so posting order cannot interleave between threads.
     */
    private final Object _loadContentLock = new Object();

    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
        }
    };

    private Runnable _releaseRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
            _webOverlayView.releaseWebView();
        }
    };

    /**
     * Constructor.
     * 
     */
    WebOverlayLifecycleDelegate(final WebOverlayView webOverlayView,
        final boolean shouldAutoStart, final int autoStartDelay,
        final CollectionContext context,
        final Executor executor,
        final SignalFactory signalFactory,
        final ThreadUtils threadUtils) {
        
        super(webOverlayView, shouldAutoStart, autoStartDelay, context, executor, signalFactory);
        _webOverlayView = webOverlayView;
        _autoStartDelay = autoStartDelay;
        _shouldAutoStart = shouldAutoStart;
        _fragment = context.getFragment();
        _threadUtils = threadUtils;
    }

    @Override
    public void onAutoStart() {
        super.onAutoStart();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");
        if (_shouldAutoStart) {
            loadContent();
        }
    }

    /**
     * Focus, state and blockers are read without locks here.
     */
    @Override
    protected boolean canAutoStart() {
        // Only auto-start when in view, focused and not hidden by any
        // visibility blocker other than this overlay itself.
        return _state == LifecycleState.IN_VIEW // Needs to be in view.
            && _isFocused // Needs to have focus
            && (
                    _visibilityBlockers.isEmpty() // Either there are no visibility blockers
                    || ( // or the sole visibility blocker is the web overlay view itself.
                            _visibilityBlockers.size() == 1 
                            && _visibilityBlockers.contains(_webOverlayView)));
    }

    @Override
    public void onInView() {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
        // Delayed or manual auto start loads from onAutoStart instead; here only readiness is
        // signalled.
        if (_shouldAutoStart && _autoStartDelay == 0) {
            loadContent();
        } else {
            // Notify the ready signal even if we delay display of the overlay
            setReadyState(ReadyState.FULL);
        }
    }

    @Override
    public void onNear(final int subPriority,
            final WindowLocation location) {
        // Captured before super changes _state, so the zone being left can be tested.
        final LifecycleState origState = _state;
        super.onNear(subPriority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

        // Ordinal above NEAR means coming from IN_VIEW, the only case where the overlay could hold
        // focus or the keyboard.
        if (origState.ordinal() > LifecycleState.NEAR.ordinal()) {
            // Close the keyboard when no longer in view
            final InputMethodManager imm = (InputMethodManager) _webOverlayView.getView().getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flags 0 hides the keyboard unconditionally for this window token.
            imm.hideSoftInputFromWindow(_webOverlayView.getView().getWindowToken(), 0);
            // Clear focus on the overlay view when no longer in view.
           _webOverlayView.getView().clearFocus();
        }

        if (_shouldAutoStart && _autoStartDelay == 0) {
            loadContent();
        }
    }

    @Override
    public void onOutside() {
        final LifecycleState origState = _state;
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

        // Skips unloading when already OUTSIDE or EXIT_FAR, avoiding a redundant unload post.
        if (origState.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            unloadContent();
        }
        
        // Runs on every outside transition, so auto start fires again on the next return.
        resetAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
        resetAutoStart();
        // Reset before release so no auto start is pending when the web view is released.
        releaseContent();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
            // Only no-delay auto start overlays keep content for reload; others unload even when
            // in view.
            if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()
                    && _shouldAutoStart && _autoStartDelay == 0) {
                // Reload when the app gets focus again if we are still in
                // view.
                _webOverlayView.forceNextReload();
            } else {
                // Unload will reset the loaded content mechanism (touch)
                unloadContent();
            }
    }

    /**
     * Load the content into the web view.
     */
    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    /**
     * Unload the content from the web view.
     */
    private void unloadContent() {
        postExclusively(_unloadRunnable);
    }

    private void releaseContent() {
        postExclusively(_releaseRunnable);
    }

    /**
     * Post a runnable task to the UI thread exclusively, cancelling
     * pending load/unload callbacks before they start.
     * 
     * @param exclusiveRunnable
     */
    private void postExclusively(final Runnable exclusiveRunnable) {
        synchronized (_loadContentLock) {
            // Same queue rule as HtmlAssetLifecycleDelegate: pending load and unload are dropped,
            // a pending release is kept.
            removeSupercededCallbacks();
            _threadUtils.postOnUiThread(exclusiveRunnable, 0L, true);
        }
    }

    /**
     * Removes previous callbacks which have been superceded by the callback
     * about to be added.
     */
    private void removeSupercededCallbacks() {
        _threadUtils.removeUiThreadRunnable(_unloadRunnable);
        _threadUtils.removeUiThreadRunnable(_loadRunnable);
    }
}
