/*
 * The service behind AuthenticationModel. It tells whether sign-in is offered and whether the user
 * is signed in, and it provides the blocking calls that change that. Changes arrive through the
 * changed signal, which the model renames for its own listeners.
 */
package au.com.nordario.digital.virgindestinations.auth;

import au.com.nordario.digital.virgindestinations.entitlement.EntitlementException;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;

import java.io.IOException;

/**
 * A service that signs the user in and out. Its changed signal names the properties "isAuthenticationEnabled" and
 * "isAuthenticated".
 */
public interface AuthenticationProvider {

    /**
     * Changes to this reach the model's listeners as hasAuthentication.
     */
    boolean isAuthenticationEnabled();

    boolean isAuthenticationUsingWebView();

    /**
     * Changes to this reach the model's listeners as isSignedIn.
     */
    boolean isAuthenticated();

    /**
     * The model adds its handler to this signal once, in its constructor.
     */
    Signal<PropertyChange<AuthenticationProvider>> getChangedSignal();

    /**
     * Signs in with a token if one is given, otherwise with the username and password. Blocks on the network.
     *
     * @return true if the user is signed in afterwards
     */
    boolean authenticate(String username, String password, String token) throws IOException, EntitlementException;

    /** Signs out. Blocks on the network. */
    void logout();
}
