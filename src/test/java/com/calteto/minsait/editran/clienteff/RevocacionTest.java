/*
 * Checks revocation handling with certificates that carry the CRL distribution point. preparar
 * issues rita and ana with it, revokes rita and writes one XML data file; aplicacion writes APP
 * with ana signing and rita as her counterSigner, setting verifyRevoked both on signDefault and on
 * APP. PKCS7 verification then throws code 7, while XAdES verification returns normally, with the
 * revocation code in the .ctrl file in both cases.
 */
package com.calteto.minsait.editran.clienteff;

import static com.calteto.minsait.editran.clienteff.Entorno.app;
import static com.calteto.minsait.editran.clienteff.Entorno.apps;
import static com.calteto.minsait.editran.clienteff.Entorno.escribir;
import static com.calteto.minsait.editran.clienteff.Entorno.leer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calteto.minsait.editran.clienteff.controller.SignController;
import com.calteto.minsait.editran.clienteff.controller.VerifyController;
import com.calteto.minsait.editran.clienteff.exception.SignException;
import com.calteto.minsait.editran.clienteff.exception.VerifyException;
import com.calteto.mmdd.editran.util.Codes;

import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RevocacionTest {

    @BeforeEach
    void preparar() throws Exception {
        Entorno entorno = new Entorno();
        // usuario returns rita's certificate, so revocar lists its serial in ca.crl.
        entorno.revocar(entorno.usuario("rita", true));
        // ana also has the distribution point but is not revoked.
        entorno.usuario("ana", true);
        Entorno.users("", "rita", "ana");
        escribir(Paths.get("data/f1.xml"), "<datos/>");
    }

    static void aplicacion(String modo, boolean revocacion) throws Exception {
        apps(modo, revocacion, app("APP", modo, revocacion, "\"template\": \"\", \"users\": [{\"name\": \"ana\", \"counterSigner\": \"rita\"}]"), "");
    }

    /** verifyRevoked true refuses the revoked counter-signer at signing; false signs. */
    @Test
    void firmaConRevocado() throws Exception {
        aplicacion("PKCS7_ATTACHED", true);
        // With verifyRevoked true, signing stops at the revoked counterSigner with code 5.
        assertEquals(5, assertThrows(SignException.class, () -> new SignController(new ArrayList<>()).signWithApplication("APP", null, null)).getCode());
        aplicacion("PKCS7_ATTACHED", false);
        // With verifyRevoked false the same signing succeeds.
        new SignController(new ArrayList<>()).signWithApplication("APP", null, null);

        assertEquals(7, assertThrows(VerifyException.class, () -> new VerifyController().verify("APP", null)).getCode());
        // The code is printed as an unsigned byte, so a code above 127 is not shown negative.
        assertTrue(leer("data/TMP.XD/f1.xml.ctrl").startsWith(Byte.toUnsignedInt(Codes.ERROR_REVOCADO.getCodigo()) + " "));
    }

    /** XAdES: the revocation code and message end in the .ctrl file. */
    @Test
    void verificacionXadesConRevocado() throws Exception {
        aplicacion("XADES_ENVELOPED", false);
        new SignController(new ArrayList<>()).signWithApplication("APP", null, null);

        // Unlike the PKCS7 case, this call does not throw, yet the .ctrl file holds the revocation
        // code and message.
        new VerifyController().verify("APP", null);
        assertTrue(leer("data/TMP.XD/f1.xml.ctrl").startsWith(Byte.toUnsignedInt(Codes.ERROR_REVOCADO.getCodigo()) + " "
                + Codes.ERROR_REVOCADO.getMensaje()));
    }
}
