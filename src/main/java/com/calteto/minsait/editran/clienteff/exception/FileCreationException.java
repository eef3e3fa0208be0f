package com.calteto.minsait.editran.clienteff.exception;

/**
 * Excepción para errores al crear ficheros o directorios.
 */
public class FileCreationException extends ApplicationException {

    private static final long serialVersionUID = 1L;


    public FileCreationException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getCode() {
        return 8;
    }

}
