/*
 * Connects one sign-in screen to the shared AuthenticationModel. handleAuthentication starts a
 * sign-in, and follow subscribes to that operation's removed signal. When the signal fires,
 * finishOnUiThread moves to the main thread, unsubscribes and calls respondToAuthentication. The
 * operation lives in the model, so attach and detach let a recreated screen pick up a sign-in that
 * is still running. At most one operation is followed at a time, held in _operation.
 */
package au.com.nordario.digital.virgindestinations.auth;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.ViewerException;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.operation.SignInOperation;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Runs the sign-in for one AuthenticationFragment: starts it through the AuthenticationModel, follows it while
 * attached, and reports its end to the fragment. Used on the main thread.
 */
public class AuthenticationHandler {

    /**
     * Filled in after construction by AuthenticationHandlerFactory; both are null until then, so
     * only the constructor may run before injection.
     */
    @Inject AuthenticationModel _authenticationModel;
    @Inject ThreadUtils _threadUtils;

    private final AuthenticationFragment _fragment;
    /** The sign-in being followed, while attached. */
    private SignInOperation _operation = null;

    /**
     * Posts the report to the UI thread instead of acting on whatever thread dispatches the
     * signal.
     */
    private final Signal.Handler<Operation<Void>> _operationDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
            finishOnUiThread(operation);
        }
    };

    public AuthenticationHandler(AuthenticationFragment fragment) {
        _fragment = fragment;
    }

    /**
     * Starts signing in with the fragment's credentials, if they are ready, and follows the sign-in.
     */
    public void handleAuthentication() {
        if (_fragment.isReadyToStartAuthentication()) {
            // Clears a message left by an earlier failure before the new attempt.
            _fragment.clearError();
            _fragment.showProgressDialog();
            SignInOperation operation = _authenticationModel.signIn(_fragment.getAuthId(), _fragment.getPassword(), _fragment.getToken());
            // signIn returns null while a sign-out is running. The progress dialog just shown is
            // then closed at once, and passing null shows no error.
            if (operation != null) {
                follow(operation);
            } else {
                respondToAuthentication(null);
            }
        }
    }

    /**
     * Follows the model's running sign-in, if any, so that its end is reported to the fragment.
     */
    public void attach() {
        // If the current operation is not a sign-in, or there is none, nothing is followed,
        // because follow detaches first.
        follow(_authenticationModel.getCurrentStateChangingOperation());
    }

    /** Stops following the sign-in; it goes on running. */
    public void detach() {
        if (_operation != null) {
            _operation.getRemovedSignal().remove(_operationDoneHandler);
            _operation = null;
        }
    }

    /**
     * Ends the sign-in on the fragment: closes the progress dialog, then closes the fragment once signed in, or shows
     * why the sign-in failed.
     *
     * @param operation the finished sign-in, or null when there is none to report on
     */
    public void respondToAuthentication(SignInOperation operation) {
        _fragment.dismissProgressDialog();
        // The model is checked rather than the operation, so the screen also closes when no
        // sign-in was passed but the user is signed in.
        if (_authenticationModel.isSignedIn()) {
            _fragment.dismissDialogAllowingStateLoss();
        } else if (operation != null && operation.getState() != OperationState.CANCELLED) {
            Throwable throwable = operation.getThrowable();
            // Falls back to the generic credentials message when the failure is not a
            // ViewerException or has no user-facing text.
            String message = throwable instanceof ViewerException ? ((ViewerException) throwable).getUserFacingErrorMessage() : null;
            _fragment.showTransientError(message != null ? message : MainApplication.getResourceString(R.string.error_validating_credentials));
        }
    }

    private void follow(Operation<?> operation) {
        // Drops any previous subscription, so the handler never listens to two operations.
        detach();
        if (operation instanceof SignInOperation) {
            _operation = (SignInOperation) operation;
            _operation.getRemovedSignal().add(_operationDoneHandler);
            // It may have ended before the handler was added.
            if (_authenticationModel.getCurrentStateChangingOperation() != operation) {
                finishOnUiThread(operation);
            }
        }
    }

    private void finishOnUiThread(final Operation<?> operation) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first report of the followed sign-in counts.
                if (_operation == operation) {
                    // Detaching first clears _operation, so a later dispatch for the same
                    // operation fails the check above and is not reported twice.
                    detach();
                    respondToAuthentication((SignInOperation) operation);
                }
            }
        });
    }
}
