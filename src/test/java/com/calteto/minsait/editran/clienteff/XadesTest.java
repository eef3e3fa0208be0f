/*
 * Runs the XAdES signing modes through Pkcs7Test's set-up and helpers. The parameterised test
 * signs f1.xml with APP as ana (counter-signed by bea) and then carla, deletes the data in every
 * mode but the external detached one, and verifies from a list against a rule that wants ana
 * counter-signed by both, expecting the data back and an OK .ctrl file. The second test signs in
 * explicit mode without an application, on a template set in signDefault, then changes the data to
 * get code 7.
 */
package com.calteto.minsait.editran.clienteff;

import static com.calteto.minsait.editran.clienteff.Entorno.escribir;
import static com.calteto.minsait.editran.clienteff.Entorno.leer;
import static com.calteto.minsait.editran.clienteff.Pkcs7Test.DN_ANA;
import static com.calteto.minsait.editran.clienteff.Pkcs7Test.DN_BEA;
import static com.calteto.minsait.editran.clienteff.Pkcs7Test.DN_CARLA;
import static com.calteto.minsait.editran.clienteff.Pkcs7Test.aplicaciones;
import static com.calteto.minsait.editran.clienteff.Pkcs7Test.firmarSinAplicacion;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calteto.minsait.editran.clienteff.controller.SignController;
import com.calteto.minsait.editran.clienteff.controller.VerifyController;
import com.calteto.minsait.editran.clienteff.exception.VerifyException;
import com.calteto.mmdd.editran.util.Codes;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class XadesTest {

    @BeforeEach
    void preparar() throws Exception {
        // Fresh Entorno, three users and data files; the Entorno object is dropped since no test
        // here adds users.
        new Pkcs7Test().preparar();
    }

    /**
     * Each way the data is held (beside the signature, inside it, around it, by reference): sign
     * with the app (ana, counter-signed by her counterSigner bea), counter-sign the signed file
     * (carla), verify from a list against a rule that needs both counter-signers.
     */
    @ParameterizedTest
    @ValueSource(strings = {"XADES_DETACHED_INTERNA_IMPLICITA", "XADES_ENVELOPING_IMPLICITA", "XADES_ENVELOPED", "XADES_DETACHED_EXTERNA"})
    void firmaContrafirmaYVerificacion(String modo) throws Exception {
        aplicaciones(modo);
        // Overwrites the data with XML that verification must give back unchanged.
        escribir(Paths.get("data/f1.xml"), "<datos><valor>1</valor></datos>");
        SignController firma = new SignController(new ArrayList<>());
        firma.signWithApplication("APP", List.of("f1.xml"), List.of("ana"));
        // carla signs the already signed data, adding her signature to the .xsig.
        firma.signWithApplication("APP", List.of("f1.xml"), List.of("carla"));
        // In external detached mode the signature only references the data, so the file must stay.
        if (!modo.equals("XADES_DETACHED_EXTERNA")) {
            Files.delete(Paths.get("data/f1.xml"));
        }
        // Rule for *.xsig: signer ana, who must be counter-signed by both bea and carla.
        escribir(Entorno.ADMIN.resolve("VAPP.json"), "{\"rules\": [{\"files\": \"*.xsig\", \"signers\": [\"" + DN_ANA
                + "\"], \"counterSigners\": {\"" + DN_ANA + "\": [\"" + DN_BEA + "\", \"" + DN_CARLA + "\"]}}]}");
        escribir(Paths.get("lista.txt"), "sign/f1.xml.xsig\n");

        new VerifyController().verifyFromEditran("VAPP", "lista.txt");

        assertTrue(leer("data/f1.xml").contains("<datos><valor>1</valor></datos>"));
        // Only the signer ana is listed in .ctrl, not the counter-signers.
        assertEquals("0 " + Codes.OK.getMensaje() + "\nN " + DN_ANA + "\n", leer("data/TMP.XD/f1.xml.ctrl"));
    }

    /** Explicit mode without application on signDefault's template, counter-signed from F.xsig; then the data changes: code 7. */
    @Test
    void explicitaSinAplicacionYDatosModificados() throws Exception {
        aplicaciones("XADES_DETACHED_INTERNA_EXPLICITA");
        escribir(Paths.get("plantilla.xml"), "<Plantilla xmlns=\"urn:prueba\"><Cabecera/></Plantilla>");
        // replaceFirst changes only the first empty template, the one in signDefault; APP's
        // template stays empty.
        escribir(Entorno.ADMIN.resolve("apps.json"), leer("../AdministradorFF/conf/apps.json").replaceFirst("\"template\": \"\"", "\"template\": \"plantilla.xml\""));
        firmarSinAplicacion(null, "ana", "data/f1.txt");
        // Counter-signs the .xsig that the previous call produced.
        firmarSinAplicacion(null, "carla", "data/f1.txt.xsig");
        Files.move(Paths.get("data/f1.txt.xsig"), Paths.get("sign/f1.txt.xsig"));

        new VerifyController().verify("APP", null);
        assertEquals("0 " + Codes.OK.getMensaje() + "\nN " + DN_ANA + "\n", leer("data/TMP.XD/f1.txt.ctrl"));
        // The signature file holds both the counter-signature and the template's header element.
        assertTrue(leer("sign/f1.txt.xsig").contains("CounterSignature") && leer("sign/f1.txt.xsig").contains("<Cabecera/>"));

        escribir(Paths.get("data/f1.txt"), "primer fichero cambiado");
        assertEquals(7, assertThrows(VerifyException.class, () -> new VerifyController().verify("APP", null)).getCode());
        assertTrue(!leer("data/TMP.XD/f1.txt.ctrl").startsWith("0 "));
    }
}
