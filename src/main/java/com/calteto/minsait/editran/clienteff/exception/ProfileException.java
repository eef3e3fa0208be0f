package com.calteto.minsait.editran.clienteff.exception;

/**
 * Excepción para errores en el perfil de firma (aplicaciones o usuarios inexistentes).
 */
public class ProfileException extends ApplicationException {

    private static final long serialVersionUID = 1L;

    public ProfileException(String message) {
        super(message);
    }

    @Override
    public int getCode() {
        return 4;
    }

}
