package au.com.nordario.digital.virgindestinations.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.articlemodel.parser.OverlayType;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.operation.SignInOperation;
import au.com.nordario.digital.virgindestinations.utils.ExternalIntentHandler;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;

import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 * Native view that prompts for credentials to authenticate the user,
 * and manages credential storing and passing.  This class uses the 
 * AuthenticationHandler in order to authenticate, but is responsible for
 * presenting a UI and collecting information.
 * 
 */
public class NativeAuthenticationFragment extends DialogFragment implements AuthenticationFragment {

    @Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject NetworkUtils _networkUtils;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject AuthenticationModel _authenticationModel;
    @Inject EntitlementService _entitlementService;
    @Inject SettingsService _settingsService;

    private View _view = null;
    /**
     * Maps an EditText resource ID to the one ErrorClearingTextWatcher that is tracked for it.
     */
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);
    private boolean _progressDialogShowing = false;
    private AuthenticationHandler _handler = null;
    private Uri _createAccountUrl = null;
    private Uri _forgotPasswordUrl = null;

    public NativeAuthenticationFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /** 
     * Starts a DialogFragment that provides an input field for authentication credentials.
     * This makes sure that there is only one AuthenticationDialog active at any one
     * time; if an Authentication Dialog is already active, no new one is started.
     * 
     * @param activity The activity around which this authentication fragment will
     * be created, used to find hierarchical controller and fragment connections.
     */
    public static void showAuthenticationDialog(Activity activity) {
        FragmentManager manager = null;

        if (activity == null) {
            // We can't get a FragmentManager, just move on
        } else {
            manager = activity.getFragmentManager();
        }

        // The tag is the single-instance guard. If a fragment tagged "AuthDialog" is already in
        // the manager, no second dialog is shown.
        if (manager != null && manager.findFragmentByTag("AuthDialog") == null) {
            NativeAuthenticationFragment authDialog = new NativeAuthenticationFragment();
            authDialog.show(manager, "AuthDialog");
            // Runs the show transaction now, so a second call made right after this one finds the
            // tag and returns without adding another dialog.
            manager.executePendingTransactions();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build a dialog with the View XML layout
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.authentication_sign_in_title));

        // Create an authentication handler for this UI through its factory
        _handler = _authenticationHandlerFactory.createAuthenticationHandler(this);

        // Inflate the view
        _view = getActivity().getLayoutInflater().inflate(R.layout.view_authentication_native, null);

        Button button = (Button) _view.findViewById(R.id.view_sign_in);
        button.setOnClickListener(_signInButtonClickListener);
        
        EditText passwordInput = (EditText) _view.findViewById(R.id.view_password);
        passwordInput.setOnEditorActionListener(_doneButtonHandler);
        
        // For some dialog controls, we need to link in a controller to handle their actions.  Make the 
        // links here where we created the controls, just after the views have been instantiated
        _forgotPasswordUrl = connectWebLink(R.id.view_forgot_password_web, _entitlementService.getForgotPasswordUrl(), _forgotPasswordListener);
        _createAccountUrl = connectWebLink(R.id.view_create_account_web, _entitlementService.getCreateAccountUrl(), _createAccountListener);
        
        // Restoration works only after _view is inflated, because addClearingTextWatcher looks the
        // EditTexts up in it.
        if (savedInstanceState != null) {
            // Recreate the TextWatchers for any errors that were displayed before
            // the state was saved.
            restoreTextWatchers(savedInstanceState);

            // The flag is only restored here. onResume reattaches to the progress dialog and to
            // any sign-in that is still running.
            if (savedInstanceState.getBoolean("progressDialogShowing")) {
                _progressDialogShowing = true;
            }
        }

        builder.setView(_view);

        Dialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        validateNetwork();  // Set state of any network error indicator

        // Set up a focus change handler (done here so we don't provide it before
        // we finish creating the dialog)
        
        EditText authIdInput = (EditText) _view.findViewById(R.id.view_authentication_id);
        // Listeners are set here and not in onCreateDialog. Losing focus on an empty field shows a
        // transient error attached to that field.
        authIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateAuthIdInput();
                }
            }
        });

        EditText passwordInput = (EditText) _view.findViewById(R.id.view_password);
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validatePasswordInput();
                }
            }
        });

        // Relies on a fragment tagged "AuthProgressDialog" still existing. If the flag was
        // restored but that fragment is gone, the cast result is null and setAuthFragment throws.
        if(_progressDialogShowing) {    // Should we still be showing a progress bar on start?
            // If we're showing a progress dialog, then try to attach to the progress dialog first
            AuthProgressDialog dialog = (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
            dialog.setAuthFragment(this);

            // If we still have work to do to attempt to complete authentication, then we should still attempt that
            Operation<?> op = _authenticationModel.getCurrentStateChangingOperation();
            // A FAILED sign-in, or any other kind of operation, counts as finished. The progress
            // dialog is then dismissed and the handler gets a null result.
            if (op instanceof SignInOperation && op.getState() != OperationState.FAILED) {
                // If our authentication request is still in effect, then complete the authentication
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                _handler.attach();
            } else {
                // If our authentication is dead, then destroy our dialog and do a mock 
                // cleanup so that we'll be back where we started
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
                dismissProgressDialog();
                _handler.respondToAuthentication(null);
            }
        }
    }

    /**
     * When saving instance state, we need to let the two EditText boxes know what
     * error message we've displayed on them, so that we can restore an erroneous
     * state later if necessary.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Iterate over all current TextWatchers in our array of watchers, asking them
        // to persist their state so they can be restored with the Bundle later.
        for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
            int resourceId = _viewsWithTextWatchers.keyAt(i);

            // Get the object and store its state
            String errorMsg = _viewsWithTextWatchers.get(resourceId).getErrorText();
            savedInstanceState.putString(Integer.toString(resourceId), errorMsg);
        }

        // The key is written only when the dialog is showing. When it is absent, getBoolean
        // returns false on restore.
        if (_progressDialogShowing) {
            savedInstanceState.putBoolean("progressDialogShowing", true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the attach in onResume, so the handler never reports to a paused fragment.
        // cleanupAfterDialog also detaches.
        _handler.detach();
    }

    @Override
    public String getAuthId() {
        EditText authIdInput = (EditText) _view.findViewById(R.id.view_authentication_id);
        return authIdInput.getText().toString();
    }

    @Override
    public String getPassword() {
        EditText passwordInput = (EditText) _view.findViewById(R.id.view_password);
        return passwordInput.getText().toString();
    }

    @Override
    public String getToken() {
        return null;
    }

    /**
     * Displays a new error on the UI if there is no other error on top 
     * of which it should be displayed.
     * 
     * @param error the text of the error to display to the user.
     * @return true if there was no other error and we have displayed 
     * the new error, false if there was an error and we did not display 
     * the text of the new error.
     */
    public boolean showError(String error) {
        // Show the error message, if there's no error text present already
        boolean errorDisplayed = false;

        TextView errorView = (TextView) _view.findViewById(R.id.view_auth_error);
        // Only one error shows at a time. A new error is dropped while any text is visible, and
        // the caller learns this from the false return.
        if (errorView.getText() == null || errorView.getText().length() < 1) {
            errorView.setText(error);
            errorDisplayed = true;
        }

        return errorDisplayed;
    }

    /**
     * Removes the specified error that was displayed on the UI, if it is still
     * the visible error and there is still an error displayed.
     * 
     * @param errorText the text of the error we should attempt to remove.
     * @return true if the error we've been asked to clear was the current
     * error, and has been removed.  false if the error has not been cleared.
     */
    public boolean clearError(String errorText) {
        // If the error is currently visible, clear it
        boolean errorCleared = false;

        TextView errorView = (TextView) _view.findViewById(R.id.view_auth_error);
        // Compares the displayed text exactly with errorText, so an error that was replaced by a
        // different message stays put.
        if (errorView.getText() != null && errorView.getText().equals(errorText)) {
            errorView.setText("");
            errorCleared = true;
        }

        return errorCleared;
    }

    /**
     * Clears any error currently displayed underneath the username and password
     * input boxes.  Also removes the monitoring of any view which has one
     * TextWatcher working to clear any authentication error, and cleanly
     * removes those views and the attached TextWatcher objects.
     * 
     * @return true if there was an error, and it has been cleared along with
     * any affected fields. false if there was no error to clear.
     */
    @Override
    public boolean clearError() {
        // Clear any error message currently visible
        boolean errorCleared = false;

        TextView errorView = (TextView) _view.findViewById(R.id.view_auth_error);
        if (errorView.getText() != null && errorView.getText().length() > 0) {
            errorView.setText("");

            // Now iterate over all current TextWatchers in our array of watchers, asking
            // them to clear their states.
            for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
                int resourceId = _viewsWithTextWatchers.keyAt(i);

                // Get the object and remove it
                ErrorClearingTextWatcher tw = _viewsWithTextWatchers.get(resourceId);
                removeTextWatcher(resourceId, tw);
            }

            errorCleared = true;
        }

        return errorCleared;
    }

    /**
     * Presents a single transient error on the UI which will be cleared as soon
     * as the user edits the content of either of the two text entry boxes.
     * 
     * @param error the error text to be displayed on the UI.
     */
    @Override
    public void showTransientError(String error) {
        // Watchers are added only when this error was actually displayed. Both fields share the
        // same text, so editing either one clears it.
        if (showError(error)) {
            // Establish some TextWatchers to clear any errors we've displayed
            // if the user later modifies the text in one of the input fields
            addClearingTextWatcher(R.id.view_authentication_id, error);
            addClearingTextWatcher(R.id.view_password, error);
        }
    }

    /**
     * Presents a single transient error on the UI which will be cleared as soon
     * as the user edits the content of the specified view
     * 
     * @param error the error text to be displayed on the UI.
     * @param editTextId the View ID number for the view this text should be seen over.
     */
    public void showTransientError(String error, int editTextId) {
        if (showError(error)) {
            // Establish some TextWatchers to clear any errors we've displayed
            // if the user later modifies the text in one of the available boxes
            addClearingTextWatcher(editTextId, error);
        }
    }

    /**
     * Clears the displayed transient error, and removes the field we were
     * watching from the set of watchers used to monitor the error.
     * 
     * @param editTextId the View ID number representing the view we 
     * were monitoring to clear the error.
     * @param textWatcher the text watcher which requested this be done.  This
     * is the watcher which must be removed.  If the watcher is not currently
     * attached to the field we wish to clear, then it will be ignored and
     * not detached, since nothing else knows about it.
     * @param errorText the text of the errror that we're trying to clear,
     * if the error displayed is still this error.
     */
    public void clearTransientError(int editTextId, ErrorClearingTextWatcher textWatcher, String errorText) {
        // Nothing is deleted unless this exact error was still visible. Otherwise the watcher
        // stays attached and fires again on later edits.
        if (clearError(errorText)) {
            // If we have actually removed an error, 
            // then remove the relevant TextWatchers
            _viewsWithTextWatchers.delete(editTextId);
            // The removal is posted because this call arrives from inside the watcher's own
            // afterTextChanged.
            removeTextWatcher(editTextId, textWatcher);
        }
    }

    /**
     * Validates the authentication ID input field for correctness of input,
     * and displays a transient error on the user interface as a result if 
     * the input was incorrect.
     * 
     * @return true if the input was valid (not an error), false if there
     * was an error with the input.
     */
    private boolean validateAuthIdInput() {

        boolean isValid;
        EditText authIdInput = (EditText) _view.findViewById(R.id.view_authentication_id);
        // Whitespace counts as input. Only an empty field is an error.
        if (!Strings.isNullOrEmpty(authIdInput.getText().toString())) {
            isValid = true;
        } else {
            isValid = false;
        }
        if (!isValid) {
            showTransientError(getResources().getString(R.string.authentication_username_empty), R.id.view_authentication_id);
        }

        return isValid;
    }

    /**
     * Validates the password input field for correctness of input,
     * and displays a transient error on the user interface as a result if 
     * the input was incorrect.
     * 
     * @return true if the input was valid (not an error), false if there
     * was an error with the input.
     */
    private boolean validatePasswordInput() {
        boolean isValid;
        String password = getPassword();
        if (password != null && password.length() > 0) {
            isValid = true;
        } else {
            isValid = false;
        }
        if (!isValid) {
            showTransientError(getResources().getString(R.string.authentication_password_empty), R.id.view_password);
        }

        return isValid;
    }
    
    /**
     * Ensure that the current network state is ready to support an API 
     * call.  If the network is in an unacceptable state, notify the 
     * user so they know what's going on.  Remove the network error 
     * message as soon as the network is available.
     * 
     * @return true if the network is ready to make a call now,
     * false if it is not available and will not become available
     * until the user changes the network state.
     */
    private boolean validateNetwork() {
        String noNetworkError = getResources().getString(R.string.authentication_no_network);
        boolean hasNetwork = _networkUtils.isOnline();
        if (!hasNetwork) {
            // Uses showError, not a transient error, so editing the fields does not clear it. It
            // goes away only on a later validateNetwork call that finds a network.
            showError(noNetworkError);
        } else {
            clearError(noNetworkError);
        }
        
        return hasNetwork;
    }

    @Override
    public boolean isReadyToStartAuthentication() {
        // Short-circuits, so only the first failing check shows its error. Network is checked
        // first.
        return validateNetwork() && validateAuthIdInput() && validatePasswordInput();
    }

    @Override
    public void showProgressDialog() {
        // Create the dialog
        AuthProgressDialog dialog = _authProgressDialogFactory.createAuthProgressDialog();
        dialog.setAuthFragment(this);
        // Show it to the user
        dialog.show(getFragmentManager(), "AuthProgressDialog");
        // Set after show so that onSaveInstanceState saves it and a recreated fragment can find
        // the progress dialog again.
        _progressDialogShowing = true;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", dialog.toString());
    }

    @Override
    public void dismissProgressDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            AuthProgressDialog dialog = (AuthProgressDialog) fragmentManager.findFragmentByTag("AuthProgressDialog");
            if (dialog != null) {
                // Allows state loss, since this may run after state has been saved, for example
                // from a sign-in result that arrives late.
                dialog.dismissAllowingStateLoss();
            } else {
                DpsLog.v(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
            }
        } else {
            DpsLog.v(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no fragmentmanager was found.");
        }

        // Runs even when no dialog or manager was found, so the handler is always detached and the
        // flag cleared.
        cleanupAfterDialog();
    }

    @Override
    public void dismissDialogAllowingStateLoss() {
        dismissAllowingStateLoss();
    }

    /**
     * Called when the dialog should clean up after itself after it completed a 
     * sign-in attempt.
     */
    public void cleanupAfterDialog() {
        _handler.detach();
        _progressDialogShowing = false;
    }

    /**
     * Restores the TextWatchers for both EditTexts that we care about.  
     * 
     * @param savedInstanceState the Bundle that will be used to restore the
     * view we've been storing.
     */
    private void restoreTextWatchers(Bundle savedInstanceState) {
        restoreTextWatcher(savedInstanceState, R.id.view_authentication_id);
        restoreTextWatcher(savedInstanceState, R.id.view_password);
    }

    /**
     * Restores the watcher that was already attached to an EditText at the
     * time where that edit text was attached to the Bundle.
     * 
     * @param savedInstanceState the bundle storing the state of this fragment
     * which caused an error to be displayed originally to the user.
     * @param editTextId the resource number for the EditText that needs to
     * be restored, so that we know what to watch.
     */
    private void restoreTextWatcher(Bundle savedInstanceState, int editTextId) {
        String errorMsg = savedInstanceState.getString(Integer.toString(editTextId));
        // A null string means no error was saved for this field, so no watcher is needed.
        if (errorMsg != null) {  // We stored an error, meaning we want a watcher
            addClearingTextWatcher(editTextId, errorMsg);
        }
    }

    /**
     * Adds a new ErrorClearingTextWatcher to watch an EditText field for
     * all changes and automate from that watching the clearing of any 
     * previously displayed error that was due to that field.
     * 
     * @param id the view ID of the EditText to watch and clear.
     * @param error the error associated with the field which has been 
     * flagged as "erroneously displayed".
     */
    private void addClearingTextWatcher(int id, String error) {
        EditText view = (EditText) _view.findViewById(id);
        addClearingTextWatcherToView(view, error);
    }

    /**
     * Adds a new ErrorClearingTextWatcher to watch the EditText field for
     * all changes and automate from that watching the clearing of any 
     * previously displayed error that was due to that field.
     * 
     * @param view the EditText to set up error auto-clearing on.  This 
     * must not be null.
     * @param error the error associated with the field which has been 
     * flagged as "erroneously displayed".
     */
    private void addClearingTextWatcherToView(EditText view, String error) {
        // The new watcher is attached first. Any older watcher for the same view is removed only
        // later, on a posted runnable, so for a moment both are attached.
        ErrorClearingTextWatcher tw = new ErrorClearingTextWatcher(this, view.getId(), error);
        view.addTextChangedListener(tw);

        ErrorClearingTextWatcher oldTw = _viewsWithTextWatchers.get(view.getId());
        if (oldTw != null) {
            removeTextWatcher(view.getId(), oldTw);
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", view.getId(), error);
        }
        // At most one tracked watcher per view ID. The new one replaces the old, which is being
        // detached.
        _viewsWithTextWatchers.put(view.getId(), tw);
    }

    /**
     * Helper method that finds a view and then asynchronously posts to
     * it to clean up the TextWatcher we added to it, since we can't
     * modify a view's TextWatcher during a text modification.
     * 
     * @param editTextId The view ID we're going to have to dig out of 
     * the hierarchy to find, to remove our TextWatcher.
     * @param textWatcher the text watcher which requested this be done.  This
     * is the watcher which must be removed.  If the watcher is not currently
     * attached to the field we wish to clear, then it will be ignored and
     * not detached, since nothing else knows about it.
     */
    private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {
        // Removing a text changed listener during a text changed notification can
        // cause a Concurrent Modification Exception.  To get around that, we
        // remove the watcher asynchronously.

        final EditText foundView = (EditText) _view.findViewById(editTextId);

        // Set up the runnable to call on the view we found, and remove the TextWatcher
        // we passed to this method, effectively using that watcher as a parameter.
        Runnable runnable = new Runnable() {
            public void run() {
                foundView.removeTextChangedListener(textWatcher);
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editTextId, textWatcher.getErrorText());
            }
        };
        // Runs after the current text-change dispatch has finished, on the view's message queue.
        foundView.post(runnable);

    }

    /**
     * Handles the action taking place when someone clicks the forgot password link
     * which sits beneath the View to authenticate.
     */
    private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
        public void onClick(View v) {
            _externalIntentHandler.handleUriWithAnalytics(_forgotPasswordUrl, null, OverlayType.APPLICATION);
        }
    };

    /**
     * Handles the action taking place when someone clicks the create account
     * link which sits beneath the View to authenticate.
     */
    private View.OnClickListener _createAccountListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Handle the action taking place for account creation
            _externalIntentHandler.handleUriWithAnalytics(_createAccountUrl, null, OverlayType.APPLICATION);
        }
    };

    /**
     * Respond to the action of someone pushing the "Sign In Button" on top
     * of the dialog.
     */
    private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            _handler.handleAuthentication();
        }
    };

    /**
     * Responds to the "Done" action or the Enter key on the keyboard while
     * the password field has focus, by starting authentication.
     */
    private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {

        /**
         * Called when an action is being performed.
         *
         * @param v        The view that was clicked.
         * @param actionId Identifier of the action.  This will be either the
         *                 identifier you supplied, or {@link EditorInfo#IME_NULL
         *                 EditorInfo.IME_NULL} if
         *                 being called due to the enter key being pressed.
         * @param event    If triggered by an enter key, this is the event;
         *                 otherwise, this is null.
         * @return Return true if you have consumed the action, else false.
         */
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Returns false even after starting sign-in, so default handling such as closing the
            // keyboard still happens.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                _handler.handleAuthentication();
            }
            return false;
        }
    };

    private Uri connectWebLink(int linkId, String destinationUrl, View.OnClickListener listener) {
        TextView uiLink = (TextView) _view.findViewById(linkId);
        if (destinationUrl != null) {
            Uri uri = Uri.parse(destinationUrl);
            // Requires a scheme. A relative or schemeless string hides the link and makes this
            // return null.
            if (uri != null && uri.getScheme() != null) {
                uiLink.setOnClickListener(listener);
                return uri;
            } else {    // We were provided an invalid URI
                uiLink.setVisibility(View.GONE);
            }
        } else {   // We don't have a URL, so don't show a link at all
            uiLink.setVisibility(View.GONE);
        }
        return null;
    }

}
