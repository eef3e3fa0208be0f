/*
 * Runs a signing and verification round trip with keys held in SoftHSM2 tokens instead of PKCS12
 * files. token initialises a token with softhsm2-util and reads its slot from the output; guardar
 * copies a PKCS12 entry into a token through the JDK's SunPKCS11 provider. The test points
 * SoftHSM2 at a token directory, puts the CA certificate and ana's key into their own tokens,
 * leaves bea's token with no key, switches xades.properties to HSM storage, then checks that ana
 * signs and verifies while signing as bea fails with code 5.
 */
package com.calteto.minsait.editran.clienteff;

import static com.calteto.minsait.editran.clienteff.Entorno.PASS;
import static com.calteto.minsait.editran.clienteff.Entorno.app;
import static com.calteto.minsait.editran.clienteff.Entorno.apps;
import static com.calteto.minsait.editran.clienteff.Entorno.escribir;
import static com.calteto.minsait.editran.clienteff.Entorno.leer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calteto.minsait.editran.clienteff.controller.SignController;
import com.calteto.minsait.editran.clienteff.controller.VerifyController;
import com.calteto.minsait.editran.clienteff.exception.SignException;
import com.calteto.mmdd.editran.util.Codes;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Keys and CA certificates in SoftHSM2 tokens (SOFTHSM2_CONF is set by the pom). */
class HsmTest {

    /**
     * The same library path goes into the provider configuration and into xades.properties, so
     * SoftHSM2 must be installed there.
     */
    static final String LIBRERIA = "/usr/lib/softhsm/libsofthsm2.so";

    /** Initialises a new token and returns its slot id. */
    static String token(String etiqueta) throws Exception {
        // --free takes the first free slot; merging stderr puts any failure text into the
        // assertion message.
        Process proceso = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", etiqueta,
                "--so-pin", "12345678", "--pin", PASS).redirectErrorStream(true).start();
        String salida = new String(proceso.getInputStream().readAllBytes(), "UTF-8");
        // All output is read before waitFor, so the child cannot block on a full pipe.
        assertEquals(0, proceso.waitFor(), salida);
        // The slot is the number after the first "slot " in the output; group throws if find
        // matched nothing.
        Matcher slot = Pattern.compile("slot (\\d+)").matcher(salida);
        slot.find();
        return slot.group(1);
    }

    /** Copies the key entry of a PKCS12 file into the token with the JDK's PKCS11 KeyStore. */
    static void guardar(String slot, String fichero, String alias) throws Exception {
        KeyStore origen = KeyStore.getInstance(new File(fichero), PASS.toCharArray());
        // Truststore aliases hold only a certificate, so clave is null there and the chain is that
        // single certificate.
        Key clave = origen.isKeyEntry(alias) ? origen.getKey(alias, PASS.toCharArray()) : null;
        Certificate[] cadena = clave != null ? origen.getCertificateChain(alias) : new Certificate[] {origen.getCertificate(alias)};
        // One provider per slot, named with the slot number so the names differ.
        Provider proveedor = Security.getProvider("SunPKCS11").configure("--name=prueba" + slot + "\nlibrary=" + LIBRERIA + "\nslot=" + slot);
        KeyStore token = KeyStore.getInstance("PKCS11", proveedor);
        // Logs into the token with the user PIN that token set.
        token.load(null, PASS.toCharArray());
        // A certificate-only entry is stored with a newly generated private key, since setKeyEntry
        // needs one; the key password is null on the token.
        token.setKeyEntry(alias, clave != null ? clave : Entorno.claves().getPrivate(), null, cadena);
    }

    @Test
    void firmaYVerificacionConClavesEnHsm() throws Exception {
        Entorno entorno = new Entorno();
        // Creates keystores/ana.p12, copied into ana's token below.
        entorno.usuario("ana", false);
        // Two levels above the working directory, a place Entorno does not wipe.
        Path tokens = Paths.get("../../tokens").toAbsolutePath().normalize();
        Files.createDirectories(tokens);
        // Rewrites the SoftHSM2 configuration named by the environment variable before any token
        // is made, so every token below is stored in that directory.
        escribir(Paths.get(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
        String ca = token("ca");
        String ana = token("ana");
        String bea = token("bea");
        guardar(ca, "conf/truststore.p12", "ca");
        guardar(ana, "keystores/ana.p12", "ana");
        // Replaces the copied properties with HSM storage, the library and the CA token's slot and
        // password.
        escribir(Paths.get("conf/xades.properties"), "tipoAlmacen=HSM\npathLibreria=" + LIBRERIA + "\ntokenCA=" + ca
                + "\npassTokenCA=a508e1cfdfe21c324ae1005da7030d75\n");
        // keystore holds a slot number here; bea's token got no key entry, so signing as bea must
        // fail.
        escribir(Entorno.ADMIN.resolve("users.json"), "{\"localUsers\": [{\"name\": \"ana\", \"keystore\": \"" + ana + "\", \"alias\": \"ana\"}, "
                + "{\"name\": \"bea\", \"keystore\": \"" + bea + "\", \"alias\": \"bea\"}], \"remoteUsers\": []}");
        apps("PKCS7_ATTACHED", false, app("APP", "XADES_ENVELOPED", false, "\"template\": \"\", \"users\": [{\"name\": \"ana\"}, {\"name\": \"bea\"}]"), "");
        escribir(Paths.get("data/f1.xml"), "<datos/>");
        // Both SignControllers get this list, and the test removes from Security whichever
        // providers end up in it.
        List<Provider> proveedores = new ArrayList<>();

        new SignController(proveedores).signWithApplication("APP", null, List.of("ana"));
        new VerifyController().verify("APP", null);
        // One line with code 0 and the OK message, then ana's DN marked N.
        assertEquals("0 " + Codes.OK.getMensaje() + "\nN " + Pkcs7Test.DN_ANA + "\n", leer("data/TMP.XD/f1.xml.ctrl"));

        // Exit code 5 of SignException.
        assertEquals(5, assertThrows(SignException.class, () -> new SignController(proveedores).signWithApplication("APP", null, List.of("bea"))).getCode());
        // Removal by name keeps these providers out of the JVM-wide list for later tests.
        proveedores.forEach(proveedor -> Security.removeProvider(proveedor.getName()));
    }
}
