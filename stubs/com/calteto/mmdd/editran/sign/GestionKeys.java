/*
 * STAND-IN for the signing library's key management (the library can't be had here): signers'
 * keys and chains, and the CA certificates, from keystore files or, with tipoAlmacen=HSM, from
 * PKCS#11 tokens through IAIKPkcs11.
 */
package com.calteto.mmdd.editran.sign;

import com.calteto.mmdd.editran.util.CertFirmante;
import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.Request;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GestionKeys {

    /** Clave y cadena del firmante desde su fichero keystore. */
    public static KeyPair getFirmanteFichero(Request request, CertFirmante firmante) throws Exception {
        char[] password = password(request, firmante);
        return leerClave(KeyStore.getInstance(new File(firmante.getKeystore()), password), firmante.getAlias(), password);
    }

    /** Proveedor PKCS#11 para el token (slot) del firmante, ya registrado. */
    public static IAIKPkcs11 obtenerProveedorPkcs11(CertFirmante firmante, Request request) {
        return IAIKPkcs11.registrar(request.getPathLibreria(), firmante.getKeystore());
    }

    /** Clave y cadena del firmante desde su token. */
    public static KeyPair getFirmanteHsm(Request request, CertFirmante firmante, IAIKPkcs11 provider) throws Exception {
        char[] pin = password(request, firmante);
        KeyStore keyStore = KeyStore.getInstance("PKCS11", provider.getProveedor());
        keyStore.load(null, pin);
        return leerClave(keyStore, firmante.getAlias(), pin);
    }

    /**
     * Certificados de CA: los del truststore o, en HSM, los del token de CA (el certificado de
     * cada entrada, sea o no de clave).
     */
    public static List<X509Certificate> getCertsCA(Request request) throws Exception {
        char[] password = request.getPassTrustStore().toCharArray();
        IAIKPkcs11 provider = null;
        try {
            KeyStore keyStore;
            if (Request.TIPO_ALMACEN.HSM.equals(request.getTipoAlmacen())) {
                provider = IAIKPkcs11.registrar(request.getPathLibreria(), request.getPathTrustStore());
                keyStore = KeyStore.getInstance("PKCS11", provider.getProveedor());
                keyStore.load(null, password);
            } else {
                keyStore = KeyStore.getInstance(new File(request.getPathTrustStore()), password);
            }
            List<X509Certificate> cas = new ArrayList<>();
            for (String alias : Collections.list(keyStore.aliases())) {
                Certificate certificate = keyStore.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    cas.add((X509Certificate) certificate);
                }
            }
            return cas;
        } finally {
            if (provider != null) {
                Security.removeProvider(provider.getName());
            }
        }
    }

    /** La contraseña del firmante o, si no tiene, la del truststore. */
    private static char[] password(Request request, CertFirmante firmante) {
        return (firmante.getPassword() != null ? firmante.getPassword() : request.getPassTrustStore()).toCharArray();
    }

    private static KeyPair leerClave(KeyStore keyStore, String alias, char[] password) throws Exception {
        if (!keyStore.isKeyEntry(alias)) {
            throw new KeyStoreException("No existe la clave de alias " + alias);
        }
        Certificate[] cadena = keyStore.getCertificateChain(alias);
        return new KeyPair((PrivateKey) keyStore.getKey(alias, password),
                Arrays.copyOf(cadena, cadena.length, X509Certificate[].class));
    }
}
