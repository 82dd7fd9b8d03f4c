package au.com.nordario.digital.virgindestinations.auth;

import android.text.Editable;
import android.text.TextWatcher;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

/**
 * Helper class that bears responsibility for keeping track of individual EditText views which 
 * have had an error message displayed relevant to them.  Once the data within them is altered,
 * meaning that the error message may no longer apply, the error is cleared, and this object is
 * notified so that it can remove itself from the list of fields which have had an error 
 * message displayed.
 * 
 */
public class ErrorClearingTextWatcher implements TextWatcher {

    /**
     * Kept so the fragment can match the visible error before clearing it and can save it into the
     * instance-state Bundle keyed by view ID.
     */
    private String _errorText = null;
    private int _myViewId = -1;
    private NativeAuthenticationFragment _authFragment = null;

    /**
     * Records details about the EditText field that requires monitoring, and stores
     * it along with information about the error to make it easy for a human to 
     * understand when stored.
     * 
     * @param authFragment the fragment that spawns this watcher.
     * @param myViewId the resource ID of the view to which the error relates.
     * @param myError the error text represented by the error.
     */
    public ErrorClearingTextWatcher(NativeAuthenticationFragment authFragment, int myViewId, String myError) {
        // The fragment is held strongly. The watcher stays attached to the EditText until the
        // fragment removes it through a posted runnable.
        _authFragment = authFragment;
        _myViewId = myViewId;
        _errorText = myError;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
    }


    /**
     * Only the after-change callback matters. The other two callbacks are required by TextWatcher
     * and left empty.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Fires on every edit, including programmatic ones. The fragment clears the shared error
        // only if it still shows this watcher's text, so a stale watcher whose error was replaced
        // does nothing here.
        _authFragment.clearTransientError(_myViewId, this, _errorText);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    
    /**
     * Retrieves the error message that is associated with this watcher, and is
     * helpful to show to human readers.
     * 
     * @return the error message this watcher is associated with.
     */
    public String getErrorText() {
        return _errorText;
    }
}
