/*
 * Callbacks a sign-in screen gives AuthenticationHandler. The three credential getters feed
 * AuthenticationModel.signIn, and the rest let the handler show progress and errors and close the
 * screen once signed in.
 */
package au.com.nordario.digital.virgindestinations.auth;

/**
 * The user interface side of a sign-in, driven by an AuthenticationHandler: it supplies the credentials and shows
 * progress, errors and the end of the sign-in.
 */
public interface AuthenticationFragment {

    String getAuthId();

    String getPassword();

    String getToken();

    /** @return true if the credentials are complete and the network is up; shows what is missing otherwise */
    boolean isReadyToStartAuthentication();

    void showProgressDialog();

    void dismissProgressDialog();

    /** @return true if an error was shown and has been cleared */
    boolean clearError();

    /** Shows an error until the user edits the credentials. */
    void showTransientError(String message);

    /**
     * Called by the handler once the model reports the user signed in.
     */
    void dismissDialogAllowingStateLoss();
}
