/*
 * Verification failure, built from a message alone or with a cause; its getCode gives 7, apart
 * from the codes 2, 4, 5 and 8 of the sibling exceptions.
 */
package com.calteto.minsait.editran.clienteff.exception;

/**
 * Excepción para errores en el proceso de verificación.
 */
public class VerifyException extends ApplicationException {

    private static final long serialVersionUID = 1L;

    public VerifyException(String message) {
        super(message);
    }

    public VerifyException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getCode() {
        return 7;
    }

}
