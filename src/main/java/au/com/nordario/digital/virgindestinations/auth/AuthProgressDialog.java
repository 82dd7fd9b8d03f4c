/*
 * A progress dialog fragment shown for a sign-in in progress. The fragment that owns it hands
 * itself in through setAuthFragment, and cancelling the dialog cancels the model's current sign-in
 * and then asks that fragment to tidy up.
 */
package au.com.nordario.digital.virgindestinations.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.SignInOperation;

/**
 * Shown while a sign-in from the NativeAuthenticationFragment runs. Backing out of it cancels the sign-in and leaves
 * the credentials dialog open.
 */
public class AuthProgressDialog extends DialogFragment {

    /**
     * Null until setAuthFragment is called; while it is null, cancelling only closes the dialog.
     */
    private NativeAuthenticationFragment _authFragment = null;

    /** Set again by the fragment whenever either of them is recreated. */
    public void setAuthFragment(NativeAuthenticationFragment authFragment) {
        _authFragment = authFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.authentication_sign_in_title);
        dialog.setIndeterminate(true);
        // A tap outside leaves the dialog open, so only a cancel such as the back key reaches
        // onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (_authFragment != null) {
            Operation<?> operation = _authFragment._authenticationModel.getCurrentStateChangingOperation();
            // The model's current operation may be a sign-out, which is left running; only a
            // sign-in is cancelled.
            if (operation instanceof SignInOperation) {
                operation.cancel();
            }
            // Runs whether or not a sign-in was found to cancel.
            _authFragment.cleanupAfterDialog();
        }
    }
}
