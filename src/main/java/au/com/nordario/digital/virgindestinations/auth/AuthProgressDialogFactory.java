/*
 * A stateless singleton that makes progress dialogs; each call returns a new dialog with no
 * fragment set.
 */
package au.com.nordario.digital.virgindestinations.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthProgressDialogFactory {

    @Inject
    public AuthProgressDialogFactory() {
    }

    public AuthProgressDialog createAuthProgressDialog() {
        return new AuthProgressDialog();
    }
}
