/*
 * Signing failure, built from a message alone or with a cause; its getCode gives 5, apart from the
 * codes 2, 4, 7 and 8 of the sibling exceptions.
 */
package com.calteto.minsait.editran.clienteff.exception;

/**
 * Excepción para errores en el proceso de firma.
 */
public class SignException extends ApplicationException {

    private static final long serialVersionUID = 1L;

    public SignException(String message) {
        super(message);
    }

    public SignException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getCode() {
        return 5;
    }

}
