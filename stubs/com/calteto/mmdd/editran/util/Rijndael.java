/*
 * STAND-IN for the signing library's password decryption (the library can't be had here):
 * AES-128/ECB/PKCS5Padding with this stand-in's own key, the README tells how to encrypt.
 */
package com.calteto.mmdd.editran.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Rijndael {

    /** Clave propia del sustituto (16 bytes ASCII). */
    private static final byte[] CLAVE = "clienteff-stub-k".getBytes(StandardCharsets.US_ASCII);

    public static String decrypt(byte[] cifrado) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CLAVE, "AES"));
        return new String(cipher.doFinal(cifrado), StandardCharsets.UTF_8);
    }
}
