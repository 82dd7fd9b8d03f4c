/*
 * A ViewerException subtype that carries only an error code and a message, with no cause attached.
 */
package au.com.nordario.digital.virgindestinations.operation.exceptions;

import au.com.nordario.digital.virgindestinations.ViewerException;
import au.com.nordario.digital.virgindestinations.ViewerExceptionCode;

public class OperationException extends ViewerException {

    private static final long serialVersionUID = 1L;

    public OperationException(ViewerExceptionCode errorCode, String msg) {
        super(errorCode, msg);
    }
}
