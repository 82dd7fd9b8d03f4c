/*
 * Builds one AuthenticationHandler per fragment and fills its @Inject fields from the
 * application's object graph. A handler made with the constructor alone would have a null model
 * and thread helper.
 */
package au.com.nordario.digital.virgindestinations.auth;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the AuthenticationHandler of each authentication fragment.
 */
@Singleton
public class AuthenticationHandlerFactory {

    @Inject ObjectGraph _applicationGraph;

    @Inject
    public AuthenticationHandlerFactory() {
    }

    public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment fragment) {
        AuthenticationHandler handler = new AuthenticationHandler(fragment);
        // Field injection has to happen here, before the handler is returned and used.
        _applicationGraph.inject(handler);
        return handler;
    }
}
