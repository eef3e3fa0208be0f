/*
 * Exercises PKCS7 signing, counter-signing and verification on an Entorno with three users.
 * preparar gives each test a fresh directory, keystores for ana, bea and carla, users.json and two
 * data files; aplicaciones writes a sign app APP, where ana is counter-signed by bea, and a
 * verification app VAPP. ReglasTest and XadesTest reuse the DN constants, preparar, aplicaciones
 * and firmarSinAplicacion, so changes here reach them too. Each test checks exit codes of the
 * exceptions and the .ctrl files written under data/TMP.XD.
 */
package com.calteto.minsait.editran.clienteff;

import static com.calteto.minsait.editran.clienteff.Entorno.app;
import static com.calteto.minsait.editran.clienteff.Entorno.apps;
import static com.calteto.minsait.editran.clienteff.Entorno.escribir;
import static com.calteto.minsait.editran.clienteff.Entorno.leer;
import static com.calteto.minsait.editran.clienteff.Entorno.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calteto.minsait.editran.clienteff.controller.SignController;
import com.calteto.minsait.editran.clienteff.controller.VerifyController;
import com.calteto.minsait.editran.clienteff.exception.ApplicationException;
import com.calteto.minsait.editran.clienteff.exception.ProfileException;
import com.calteto.minsait.editran.clienteff.exception.ProfileInvalidSignException;
import com.calteto.minsait.editran.clienteff.exception.SignException;
import com.calteto.minsait.editran.clienteff.exception.VerifyException;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class Pkcs7Test {

    /**
     * DN as the .ctrl lines print it, comma and space separated, with SERIALNUMBER 1234 plus the
     * name's length.
     */
    static final String DN_ANA = "CN=ana, SERIALNUMBER=12343, O=Pruebas, C=ES";
    static final String DN_BEA = "CN=bea, SERIALNUMBER=12343, O=Pruebas, C=ES";
    static final String DN_CARLA = "CN=carla, SERIALNUMBER=12345, O=Pruebas, C=ES";

    /**
     * Kept as a field so other classes can issue more users on the same CA after preparar.
     */
    Entorno entorno;

    @BeforeEach
    void preparar() throws Exception {
        entorno = new Entorno();
        for (String usuario : new String[] {"ana", "bea", "carla"}) {
            entorno.usuario(usuario, false);
        }
        // No remote users; all three are local users with their keystores.
        users("", "ana", "bea", "carla");
        escribir(Paths.get("data/f1.txt"), "primer fichero");
        escribir(Paths.get("data/f2.txt"), "segundo fichero");
    }

    static void aplicaciones(String modo) throws Exception {
        // APP works on data/ and sign/ with users ana (counter-signed by bea) and carla; VAPP has
        // an empty policy and gets its rules from VAPP.json in each test.
        apps(modo, false, app("APP", modo, false, "\"template\": \"\", \"users\": [{\"name\": \"ana\", \"counterSigner\": \"bea\"}, {\"name\": \"carla\"}]"),
                app("VAPP", modo, false, "\"policy\": \"\""));
    }

    static void firmarSinAplicacion(String destino, String alias, String... ficheros) throws ApplicationException {
        // Aliases are split on commas, so "ana,bea" signs with both; the file list is wrapped in a
        // mutable ArrayList.
        new SignController(new ArrayList<>()).signWithoutApplication(new ArrayList<>(List.of(ficheros)), List.of(alias.split(",")), destino);
    }

    /** Jobs a, c (without application) and d: sign two files, counter-sign one, verify both with the sign app. */
    @Test
    void firmaSinAplicacionContrafirmaYVerificacion() throws Exception {
        aplicaciones("PKCS7_ATTACHED");
        firmarSinAplicacion("sign", "ana,bea", "data/f1.txt", "data/f2.txt");
        // A null destination leaves f1.txt.p7b beside the data.
        firmarSinAplicacion(null, "ana", "data/f1.txt");
        // Signing the .p7b adds carla's signature to it.
        firmarSinAplicacion(null, "carla", "data/f1.txt.p7b");
        // REPLACE_EXISTING is needed because the first call already wrote sign/f1.txt.p7b.
        Files.move(Paths.get("data/f1.txt.p7b"), Paths.get("sign/f1.txt.p7b"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // With the data gone, the check below shows that verification restores it from the
        // attached signature.
        Files.delete(Paths.get("data/f1.txt"));

        new VerifyController().verify("APP", null);

        assertEquals("primer fichero", leer("data/f1.txt"));
        // Code 0 and OK, then ana and carla marked N; this f1 signature never had bea.
        assertEquals("0 " + com.calteto.mmdd.editran.util.Codes.OK.getMensaje() + "\nN " + DN_ANA + "\nN " + DN_CARLA + "\n",
                leer("data/TMP.XD/f1.txt.ctrl"));
        String ctrl = leer("data/TMP.XD/f2.txt.ctrl");
        // f2 keeps its first signature by ana and bea.
        assertTrue(ctrl.startsWith("0 ") && ctrl.contains(DN_ANA) && ctrl.contains(DN_BEA), ctrl);
    }

    /** Jobs b, c (with application) and e: the app's counterSigner, a second signer counter-signing, verified from a list. */
    @Test
    void firmaConAplicacionYVerificacionDesdeLista() throws Exception {
        // Detached mode, so the data files stay in data/.
        aplicaciones("PKCS7_DETACHED");
        SignController firma = new SignController(new ArrayList<>());
        // The glob picks f1 and f2; APP adds bea as ana's counterSigner.
        firma.signWithApplication("APP", List.of("f*.txt"), List.of("ana"));
        // A second signer on f1 only.
        firma.signWithApplication("APP", List.of("f1.txt"), List.of("carla"));
        // VAPP rule: every .p7b must be signed by ana.
        escribir(Entorno.ADMIN.resolve("VAPP.json"), "{\"rules\": [{\"files\": \"*.p7b\", \"signers\": [\"" + DN_ANA + "\"]}]}");
        // One signature path per line.
        escribir(Paths.get("lista.txt"), "sign/f1.txt.p7b\nsign/f2.txt.p7b\n");

        new VerifyController().verifyFromEditran("VAPP", "lista.txt");

        String ctrl = leer("data/TMP.XD/f1.txt.ctrl");
        assertTrue(ctrl.startsWith("0 ") && ctrl.contains(DN_ANA) && ctrl.contains(DN_BEA) && ctrl.contains(DN_CARLA), ctrl);
        ctrl = leer("data/TMP.XD/f2.txt.ctrl");
        // carla never signed f2.
        assertTrue(ctrl.contains(DN_BEA) && !ctrl.contains(DN_CARLA), ctrl);
    }

    @Test
    void erroresDePerfilYDeFicheros() throws Exception {
        aplicaciones("PKCS7_DETACHED");
        // An alias with no local user gives code 4.
        assertEquals(4, assertThrows(ProfileException.class, () -> firmarSinAplicacion(null, "nadie", "data/f1.txt")).getCode());
        // bea is listed in APP only as a counterSigner, not as a user, so signing as her is
        // refused.
        assertThrows(ProfileException.class, () -> new SignController(new ArrayList<>()).signWithApplication("APP", null, List.of("bea")));
        // A missing data file gives code 5.
        assertEquals(5, assertThrows(SignException.class, () -> firmarSinAplicacion(null, "ana", "data/nada.txt")).getCode());
        // An application absent from apps.json.
        assertThrows(ProfileException.class, () -> new VerifyController().verify("NOAPP", null));
    }

    /** Data changed after signing: code 7 and the .ctrl file holds the error. */
    @Test
    void datosModificadosFallanLaVerificacion() throws Exception {
        aplicaciones("PKCS7_DETACHED");
        new SignController(new ArrayList<>()).signWithApplication("APP", List.of("f1.txt"), null);
        // Changing the data after a detached signature makes verification fail.
        escribir(Paths.get("data/f1.txt"), "primer fichero cambiado");

        assertEquals(7, assertThrows(VerifyException.class, () -> new VerifyController().verify("APP", null)).getCode());
        // The .ctrl file is still written, starting with a non-zero code.
        assertTrue(!leer("data/TMP.XD/f1.txt.ctrl").startsWith("0 "));
    }

    /** A signer whose DN is none of the sign app's users: code 6. */
    @Test
    void firmanteAjenoALaAplicacion() throws Exception {
        aplicaciones("PKCS7_ATTACHED");
        // dora gets a certificate from the same CA but belongs to no application.
        entorno.usuario("dora", false);
        // users.json is rewritten to add dora, so signing without an application finds her
        // keystore.
        users("", "ana", "bea", "carla", "dora");
        firmarSinAplicacion("sign", "dora", "data/f1.txt");

        assertEquals(6, assertThrows(ProfileInvalidSignException.class, () -> new VerifyController().verify("APP", null)).getCode());
    }
}
