/*
 * STAND-IN for the signing library's key pair (the library can't be had here): a signer's
 * private key and certificate chain, and the key pair of its counter-signer.
 */
package com.calteto.mmdd.editran.util;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class KeyPair {

    private final PrivateKey privateKey;
    private final X509Certificate[] cadena;
    private KeyPair contraFirmante;

    public KeyPair(PrivateKey privateKey, X509Certificate[] cadena) {
        this.privateKey = privateKey;
        this.cadena = cadena;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /** Cadena de certificación, empezando por el del firmante. */
    public X509Certificate[] getCadena() {
        return cadena;
    }

    public X509Certificate getPublicCertificate() {
        return cadena[0];
    }

    public KeyPair getContraFirmante() {
        return contraFirmante;
    }

    public void setContraFirmante(KeyPair contraFirmante) {
        this.contraFirmante = contraFirmante;
    }
}
