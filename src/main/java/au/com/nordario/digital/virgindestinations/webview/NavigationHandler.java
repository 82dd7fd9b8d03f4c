package au.com.nordario.digital.virgindestinations.webview;

import android.webkit.JavascriptInterface;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

/**
 * Handles communication with JS. Callbacks discovered from JS
 * <code>relinquishCurrentGesture();</code> to give control back to the CollectionView
 * <code>toggleNavigationUI();</code> toggles the HUD
 * <code>isViewerNavigationEnabled()</code> to see if the htmlcontent wants to pass in touch events for gestures.
 * <code>setViewerNavigationEnabled(boolean isViewerNavigationEnabled)</code> to ensure viewer responds to updates from the HTML
 * <code>onSetApiVersion(String apiVersion, String apiRevision)</code> to handle API version from JS
 *
 */
public class NavigationHandler {

    /**
     * Defaults to enabled, so viewer gestures work until the page opts out.
     */
    private boolean _isViewerNavigationEnabled = true;
    private String _apiVersion;
    private String _apiRevision;
    private OnNavigationListener _listener;
    /**
     * The boolean is concatenated as the literal true or false into the dispatch call.
     */
    public static String createNavigationChangedJavaScript(boolean NewValue) {
            return "adobeDPS.Gesture.navigationChangedSignal.dispatch(" + NewValue  +");";
    }
    
    /*
     * Inteface to callback onto the view
     */
    public interface OnNavigationListener {
    	void onViewerNavigationChange(boolean viewerNavigationEnabled);
    	void onToggleNavigationUI();
    	void onRelinquishCurrentGesture();
    }
    
    /**
     * Toggle the navbar, as if the user touched it.
     * @return always true
     */
    @JavascriptInterface
    public boolean toggleNavigationUI() {
        DpsLog.i(DpsLogCategory.WEBVIEW,"Received toggleNavigationUI()");
    	if (_listener != null) {
    		_listener.onToggleNavigationUI();
    	}
    	return true;
    }

    /**
     * Set the SDK into the state of the web page that requests handling of gestures
     * or not
     * @param isViewerNavigationEnabled whether the viewer should handle navigation gestures
     * @return always true
     */
    @JavascriptInterface
    public boolean setViewerNavigationEnabled(boolean isViewerNavigationEnabled) {
        DpsLog.i(DpsLogCategory.WEBVIEW, "Received setViewerNavigationEnabled(" + isViewerNavigationEnabled + ") from JavaScript.");
        // The state is stored before notifying, so the listener sees the updated value if it
        // queries it.
        _isViewerNavigationEnabled = isViewerNavigationEnabled;
        if (_listener != null) {
            _listener.onViewerNavigationChange(isViewerNavigationEnabled);
        }
        return true;
    }
    
    /**
     * Relinquish gesture to the platform
     * @return always true
     */
    @JavascriptInterface
    public boolean relinquishCurrentGesture() {
        DpsLog.i(DpsLogCategory.WEBVIEW, "Received relinquishCurrentGesture() from JavaScript.");
    	
    	if (_listener != null) {
    		_listener.onRelinquishCurrentGesture();
    	}

    	return true;
    }

    /**
     * Exposed to JS as well, so the page can read the current state.
     */
    @JavascriptInterface
    public boolean isViewerNavigationEnabled() {
        return _isViewerNavigationEnabled;
    }
    
    @JavascriptInterface
    public boolean onSetApiVersion(String apiVersion, String apiRevision) {
        // Stored only; nothing shown reads these values.
        _apiVersion = apiVersion;
        _apiRevision = apiRevision;
        return true;
    }
    
    /**
     * Set to listen to JS API events. Only 1 listener supported currently
     * @param classThatWillBeCallback the listener to notify
     */
    public void setOnNavigationListener(OnNavigationListener classThatWillBeCallback) {
    	// Replaces any earlier listener. Passing null disables every callback.
    	_listener = classThatWillBeCallback;
    }
}
