package com.calteto.minsait.editran.clienteff.util;

import java.io.File;

/**
 * Constantes utilizadas en el cliente de firma.
 */
public class Strings {

    /** Directorio del administrador. */
    private static final String ADMIN_DIR = ".." + File.separator + "AdministradorFF" + File.separator;

    /** Ruta al fichero de configuración de XADES. */
    public static final String XADES_CONF_PATH = "conf" + File.separator + "xades.properties";

    /** Ruta al directorio de configuración del administrador. */
    public static final String ADMIN_CONF_PATH = ADMIN_DIR + "conf" + File.separator;

    /** Extensión de los ficheros de firma PKCS#7. */
    public static final String PKCS7_SIGN_EXT = ".p7b";

    /** Extensión de los ficheros de firma XADES. */
    public static final String XADES_SIGN_EXT = ".xsig";

    /** Extensión de los ficheros en JSON. */
    public static final String JSON_EXT = ".json";

    /** Extensión de los ficheros de control. */
    public static final String CTRL_EXT = ".ctrl";
}
