package com.calteto.minsait.editran.clienteff.exception;

/**
 * Excepción base de la aplicación. Cada subclase indica el código de salida del programa.
 */
public abstract class ApplicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Main exits the process with this value.
     */
    public abstract int getCode();

}
