package com.calteto.minsait.editran.clienteff.exception;

/**
 * Excepción de los servicios de acceso a la configuración.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

}
