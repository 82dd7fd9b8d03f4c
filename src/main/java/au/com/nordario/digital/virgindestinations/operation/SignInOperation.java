/*
 * Cancelable operation that signs in by passing the stored username, password and token unchanged
 * to the injected AuthenticationProvider when it runs.
 */
package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.auth.AuthenticationProvider;

import javax.inject.Inject;

public class SignInOperation extends Operation<Void> {

    private final String _username;
    private final String _password;
    private final String _token;


    @Inject
    AuthenticationProvider _authenticationProvider;

    protected SignInOperation(String username, String password, String token) {
        super(true);
        _username = username;
        _password = password;
        _token = token;
        // Runs after the super constructor, so it replaces whatever value that constructor gave
        // the inherited _isCancelable flag.
        _isCancelable = true;
    }


    @Override
    protected void doWork() throws Throwable {
        _authenticationProvider.authenticate(_username, _password, _token);
    }
}
