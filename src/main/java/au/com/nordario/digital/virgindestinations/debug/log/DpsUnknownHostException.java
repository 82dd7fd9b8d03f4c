/*
 * Lets DpsLog send an UnknownHostException's stack trace to Android's Log: the trace printing goes
 * to the wrapped exception, while getCause returns null. Android's Log therefore sees no
 * UnknownHostException in the cause chain and does not blank the trace.
 */
package au.com.nordario.digital.virgindestinations.debug.log;

import java.io.PrintWriter;
import java.net.UnknownHostException;

class DpsUnknownHostException extends Exception {

    // Wraps an UnknownHostException: prints its stack trace while reporting no cause.

    private final UnknownHostException _exception;

    public DpsUnknownHostException(UnknownHostException e) {
        // super(e) also stores e as the cause, but the getCause override below hides it from
        // callers.
        super(e);
        _exception = e;
    }

    @Override
    public void printStackTrace(PrintWriter err) {
        _exception.printStackTrace(err);
    }

    @Override
    public Throwable getCause() {
        return null;
    }

}
