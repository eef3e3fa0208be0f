/*
 * STAND-IN for the signing library's provider registration (the library can't be had here):
 * registers BouncyCastle, which the other stand-ins use for CMS.
 */
package com.calteto.mmdd.editran.util;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RegisterProviders {

    public static void register() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
