package com.calteto.minsait.editran.clienteff.exception;

/**
 * Excepción para cuando hay firmas con perfil de firma inválido.
 */
public class ProfileInvalidSignException extends ApplicationException {

    private static final long serialVersionUID = 2204913838251327479L;

    public ProfileInvalidSignException(String message) {
        super(message);
    }

    public ProfileInvalidSignException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Main exits the process with this value, so 6 is the exit status reported for an invalid
     * signature profile.
     */
    @Override
    public int getCode() {
        return 6;
    }

}
