/*
 * Checks the rules of the verification app VAPP and how remote users appear in the .ctrl file. It
 * reuses Pkcs7Test's set-up, adds remote user r1 by DN (ana's) and r2 by certificate file (bea's),
 * signs f1.txt with all three, then rewrites VAPP.json three times: a rule that holds, a rule
 * naming a signer who did not sign, and a pattern that matches no file.
 */
package com.calteto.minsait.editran.clienteff;

import static com.calteto.minsait.editran.clienteff.Entorno.escribir;
import static com.calteto.minsait.editran.clienteff.Entorno.leer;
import static com.calteto.minsait.editran.clienteff.Pkcs7Test.DN_ANA;
import static com.calteto.minsait.editran.clienteff.Pkcs7Test.DN_BEA;
import static com.calteto.minsait.editran.clienteff.Pkcs7Test.DN_CARLA;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calteto.minsait.editran.clienteff.controller.VerifyController;
import com.calteto.minsait.editran.clienteff.exception.ProfileInvalidSignException;
import com.calteto.mmdd.editran.util.Codes;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReglasTest {

    /**
     * One rule with a file pattern and a single required signer, overwriting VAPP.json.
     */
    static void reglas(String ficheros, String dn) throws Exception {
        escribir(Entorno.ADMIN.resolve("VAPP.json"), "{\"rules\": [{\"files\": \"" + ficheros + "\", \"signers\": [\"" + dn + "\"]}]}");
    }

    /** A verification app's rules, and remote users marked S (by dn, by cer) or N in the .ctrl file. */
    @Test
    void reglasYUsuariosRemotos() throws Exception {
        // A Pkcs7Test instance is built by hand to reuse its set-up and its entorno.
        Pkcs7Test prueba = new Pkcs7Test();
        prueba.preparar();
        // usuario gives bea a new certificate and keystore; its DER encoding becomes the .cer that
        // r2 names.
        Files.write(Paths.get("keystores/bea.cer"), prueba.entorno.usuario("bea", false).getEncoded());
        Entorno.users("{\"name\": \"r1\", \"dn\": \"" + DN_ANA + "\"}, {\"name\": \"r2\", \"cer\": \"keystores/bea.cer\"}", "ana", "bea", "carla");
        Pkcs7Test.aplicaciones("PKCS7_ATTACHED");
        Pkcs7Test.firmarSinAplicacion("sign", "ana,bea,carla", "data/f1.txt");
        VerifyController verificacion = new VerifyController();

        reglas("f1*.p7b", DN_CARLA);
        verificacion.verify("VAPP", List.of("f1.txt.p7b"));
        String ctrl = leer("data/TMP.XD/f1.txt.ctrl");
        // Signers matching a remote user, by DN or by certificate, are marked S; carla, only
        // local, is N.
        assertTrue(ctrl.startsWith("0 ") && ctrl.contains("S " + DN_ANA + "\n") && ctrl.contains("S " + DN_BEA + "\n")
                && ctrl.contains("N " + DN_CARLA + "\n"), ctrl);

        reglas("f1*.p7b", "CN=dora, O=Pruebas, C=ES");
        assertEquals(6, assertThrows(ProfileInvalidSignException.class, () -> verificacion.verify("VAPP", List.of("f1.txt.p7b"))).getCode());
        // The required signer's DN is written to .ctrl along with the failure.
        assertTrue(leer("data/TMP.XD/f1.txt.ctrl").contains("CN=dora"));

        reglas("otro*", DN_ANA);
        assertEquals(6, assertThrows(ProfileInvalidSignException.class, () -> verificacion.verify("VAPP", List.of("f1.txt.p7b"))).getCode());
        // A pattern that matches no signature gives the no-rules message and code 6.
        assertTrue(leer("data/TMP.XD/f1.txt.ctrl").contains(Codes.INFO_NO_REGLAS_FICHERO.getMensaje()));
    }
}
