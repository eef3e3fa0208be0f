package com.calteto.minsait.editran.clienteff.exception;

/**
 * Excepción para errores en la configuración (ficheros de configuración, usuarios, aplicaciones).
 */
public class ConfigurationException extends ApplicationException {

    private static final long serialVersionUID = 1L;


    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getCode() {
        return 2;
    }

}
