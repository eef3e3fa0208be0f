/*
 * STAND-IN for the signing library's XAdES verifier (the library can't be had here): hands on to
 * the JDK's javax.xml.crypto.dsig for the signatures and to Peticion for the chains. It applies
 * no signature policy: plantillaOPolitica is not read at verification.
 */
package com.calteto.mmdd.editran.validate;

import com.calteto.mmdd.editran.main.Peticion;
import com.calteto.mmdd.editran.sign.FirmaXAdES;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.Request;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VerificaXAdES {

    /** nameFileIn como documento; si no es XML, el error queda en la petición y devuelve null. */
    public Document parsearFicheroEntrada(Request request, boolean b) {
        try {
            return FirmaXAdES.parsear(request.getNameFileIn());
        } catch (Exception e) {
            Codes.ERROR_FORMATO.informar(request, request.getNameFileIn() + " (" + e.getMessage() + ")");
            return null;
        }
    }

    /**
     * Verifica cada firma y contrafirma, con la cadena de cada certificado hasta una CA del
     * truststore: cada firmante con su SigningTime en signDates y los certificados de las
     * contrafirmas que cuelgan de él en counterCerts. Los datos implícitos o enveloped se
     * escriben en nameFileOut si está indicado.
     */
    public void verificar(Document doc, Request request, Map<X509Certificate, Date> signDates,
            Map<X509Certificate, List<X509Certificate>> counterCerts, List<X509Certificate> roots) {
        if (doc == null) {
            return;
        }
        List<X509Certificate> cas = Peticion.certificadosCA(request);
        if (cas == null) {
            return;
        }
        FirmaXAdES.registrarIds(doc.getDocumentElement());
        List<Element> firmas = FirmaXAdES.firmasPrincipales(doc);
        if (firmas.isEmpty()) {
            Codes.ERROR_FORMATO.informar(request, request.getNameFileIn() + " no contiene firmas");
            return;
        }
        for (Element firma : firmas) {
            X509Certificate certificado = validar(request, firma, cas, roots);
            if (certificado == null) {
                return;
            }
            signDates.put(certificado, fechaFirma(firma));
            List<X509Certificate> contrafirmantes = new ArrayList<>();
            counterCerts.put(certificado, contrafirmantes);
            NodeList contrafirmas = firma.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            for (int i = 0; i < contrafirmas.getLength(); i++) {
                X509Certificate contrafirmante = validar(request, (Element) contrafirmas.item(i), cas, roots);
                if (contrafirmante == null) {
                    return;
                }
                contrafirmantes.add(contrafirmante);
            }
        }
        if (request.getNameFileOut() != null) {
            try {
                if (request.getModoFirma() == FirmaXAdES.ENVELOPED) {
                    for (Element firma : firmas) {
                        firma.getParentNode().removeChild(firma);
                    }
                    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
                            new StreamResult(new File(request.getNameFileOut())));
                } else {
                    Element datos = doc.getElementById(FirmaXAdES.ID_DATOS);
                    Files.write(Paths.get(request.getNameFileOut()), Base64.getMimeDecoder().decode(datos.getTextContent()));
                }
            } catch (Exception e) {
                Codes.ERROR_FICHERO.informar(request, request.getNameFileOut() + " (" + e.getMessage() + ")");
            }
        }
    }

    /** Valida la firma y la cadena de su certificado; devuelve el certificado, o null tras dejar el error. */
    private static X509Certificate validar(Request request, Element firma, List<X509Certificate> cas,
            List<X509Certificate> roots) {
        X509Certificate certificado;
        try {
            DOMValidateContext contexto = new DOMValidateContext(new KeySelector() {
                @Override
                public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                        XMLCryptoContext context) throws KeySelectorException {
                    PublicKey clave = certificado(keyInfo).getPublicKey();
                    return () -> clave;
                }
            }, firma);
            XMLSignature firmaXml = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
            certificado = certificado(firmaXml.getKeyInfo());
            contexto.setURIDereferencer(FirmaXAdES.dereferenciador(request.getNameFileAux()));
            if (!firmaXml.validate(contexto)) {
                Codes.ERROR_VERIFICACION.informar(request, "firma de " + certificado.getSubjectX500Principal().getName());
                return null;
            }
        } catch (Exception e) {
            Codes.ERROR_VERIFICACION.informar(request, String.valueOf(e.getMessage()));
            return null;
        }
        X509Certificate raiz = Peticion.validarCadena(request, certificado, fechaFirma(firma), cas, false);
        if (raiz == null) {
            return null;
        }
        if (!roots.contains(raiz)) {
            roots.add(raiz);
        }
        return certificado;
    }

    private static X509Certificate certificado(KeyInfo keyInfo) throws KeySelectorException {
        for (Object contenido : keyInfo.getContent()) {
            if (contenido instanceof X509Data) {
                for (Object dato : ((X509Data) contenido).getContent()) {
                    if (dato instanceof X509Certificate) {
                        return (X509Certificate) dato;
                    }
                }
            }
        }
        throw new KeySelectorException("La firma no contiene el certificado del firmante");
    }

    /** El SigningTime propio de la firma (el primero bajo ella). */
    private static Date fechaFirma(Element firma) {
        return Date.from(Instant.parse(firma.getElementsByTagNameNS(FirmaXAdES.XADES, "SigningTime").item(0).getTextContent()));
    }
}
