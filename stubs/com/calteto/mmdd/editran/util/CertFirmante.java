/*
 * STAND-IN for the signing library's signer description (the library can't be had here):
 * where a signer's key is (keystore file or token, alias) and who counter-signs it.
 */
package com.calteto.mmdd.editran.util;

public class CertFirmante {

    private final String keystore;
    private final String alias;
    private final String password;
    private final CertFirmante contraFirmante;

    /**
     * @param keystore       Fichero del almacén (o slot del token en HSM).
     * @param alias          Alias de la clave.
     * @param password       Contraseña; si es null se usa la del truststore.
     * @param contraFirmante Contrafirmante de este firmante, o null.
     * @param datos          Datos opcionales (no se usan).
     */
    public CertFirmante(String keystore, String alias, String password, CertFirmante contraFirmante,
            DatosOpcionalesFirmante datos) {
        this.keystore = keystore;
        this.alias = alias;
        this.password = password;
        this.contraFirmante = contraFirmante;
    }

    public String getKeystore() {
        return keystore;
    }

    public String getAlias() {
        return alias;
    }

    public String getPassword() {
        return password;
    }

    public CertFirmante getContraFirmante() {
        return contraFirmante;
    }
}
