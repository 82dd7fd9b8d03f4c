/*
 * Wraps the AuthenticationProvider for the rest of the app. It re-announces the provider's
 * property changes under its own names. It also starts sign-in and sign-out as operations it owns,
 * handing the tracking of which operation is current to an OperationOwnerDelegate. signIn and
 * signOut share one lock, so checking for a running operation and starting a new one happen
 * together. A second caller gets the running operation when it is of the same kind, or null when
 * it is of the other kind.
 */
package au.com.nordario.digital.virgindestinations.auth;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationOwner;
import au.com.nordario.digital.virgindestinations.operation.OperationOwnerDelegate;
import au.com.nordario.digital.virgindestinations.operation.SignInOperation;
import au.com.nordario.digital.virgindestinations.operation.SignOutOperation;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The user's signed-in state, over the authentication provider (the entitlement service). Sign-in and sign-out run
 * as this model's state-changing operations, one at a time. The changed signal names the properties
 * "hasAuthentication" and "isSignedIn".
 */
@Singleton
public class AuthenticationModel implements OperationOwner {

    private final AuthenticationProvider _authenticationProvider;
    private final OperationFactory _operationFactory;
    /**
     * Tracks the operation now changing state; every OperationOwner method below forwards to it.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    private final SignalFactory.SignalImpl<List<PropertyChange<AuthenticationModel>>> _changedSignal;
    /**
     * Guards the gap between reading the current operation and starting a new one, in both signIn
     * and signOut.
     */
    private final Object _operationLock = new Object();

    /**
     * Renames provider properties for the model's listeners: isAuthenticationEnabled becomes
     * hasAuthentication and isAuthenticated becomes isSignedIn. Changes to any other provider
     * property are not passed on. The old and new values are forwarded unchanged, in a list built
     * from this single change.
     */
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _providerChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
        @Override
        public void onDispatch(PropertyChange<AuthenticationProvider> change) {
            String name = null;
            if ("isAuthenticationEnabled".equals(change.getPropertyName())) {
                name = "hasAuthentication";
            } else if ("isAuthenticated".equals(change.getPropertyName())) {
                name = "isSignedIn";
            }
            if (name != null) {
                _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, name, change.getOldValue(), change.getNewValue()));
            }
        }
    };

    @Inject
    public AuthenticationModel(AuthenticationProvider authenticationProvider, OperationFactory operationFactory, SignalFactory signalFactory) {
        _authenticationProvider = authenticationProvider;
        _operationFactory = operationFactory;
        _changedSignal = signalFactory.createSignal();
        // The handler is added once, here, and nothing removes it.
        _authenticationProvider.getChangedSignal().add(_providerChangedHandler);
    }

    /** @return true if the app is set up to let users sign in */
    public boolean hasAuthentication() {
        // Read straight from the provider each time; the model keeps no copy of this state.
        return _authenticationProvider.isAuthenticationEnabled();
    }

    public boolean isSignedIn() {
        return _authenticationProvider.isAuthenticated();
    }

    public Signal<List<PropertyChange<AuthenticationModel>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Starts signing in, with the token if one is given. A sign-in already running is returned instead.
     *
     * @return the sign-in, or null while a sign-out is running
     */
    public SignInOperation signIn(String username, String password, String token) {
        synchronized (_operationLock) {
            Operation<?> current = getCurrentStateChangingOperation();
            if (current != null) {
                // Example: while a sign-out runs, signIn returns null and starts nothing. While a
                // sign-in runs, signIn returns that sign-in, and the new credentials are not used.
                return current instanceof SignInOperation ? (SignInOperation) current : null;
            }
            SignInOperation operation = _operationFactory.createSignInOperation(username, password, token);
            // Starting inside the lock means a concurrent signIn or signOut cannot run its own
            // check until this start has returned.
            start(operation);
            return operation;
        }
    }

    /**
     * Starts signing out. A sign-out already running is returned instead.
     *
     * @return the sign-out, or null while a sign-in is running
     */
    public SignOutOperation signOut() {
        synchronized (_operationLock) {
            Operation<?> current = getCurrentStateChangingOperation();
            if (current != null) {
                // Mirrors signIn: a running sign-in makes this return null and start nothing.
                return current instanceof SignOutOperation ? (SignOutOperation) current : null;
            }
            SignOutOperation operation = _operationFactory.createSignOutOperation();
            start(operation);
            return operation;
        }
    }

    private void start(Operation<?> operation) {
        // The owner is set before start, so any call the operation makes to its owner while
        // starting reaches this model.
        operation.setOwner(this);
        try {
            operation.start();
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "Unexpected DoubleStartException");
        }
    }

    // OperationOwner

    @Override
    public void registerOperation(Operation<?> operation) {
        // This and the other OperationOwner methods only forward to the delegate, which decides
        // what is current and which keys are valid.
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
}
