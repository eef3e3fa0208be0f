/*
 * STAND-IN for the signing library's XAdES signer (the library can't be had here): hands on to
 * the JDK's javax.xml.crypto.dsig. One ds:Signature per signer (SHA-256) with its chain in
 * KeyInfo and signed XAdES SignedProperties holding the SigningTime; counter-signatures are
 * ds:Signatures over the counter-signed ds:SignatureValue, in that signature's
 * UnsignedSignatureProperties/CounterSignature.
 */
package com.calteto.mmdd.editran.sign;

import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.Request;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.OctetStreamData;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FirmaXAdES {

    public static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    /** Id del elemento con los datos en los modos implícitos. */
    public static final String ID_DATOS = "Datos";
    public static final byte DETACHED_INTERNA_IMPLICITA = 0x00;
    public static final byte ENVELOPING_IMPLICITA = 0x03;
    public static final byte ENVELOPED = 0x05;

    static final XMLSignatureFactory FABRICA = XMLSignatureFactory.getInstance("DOM");

    private final Request request;

    public FirmaXAdES(Request request) {
        this.request = request;
    }

    /**
     * Firma nameFileIn con cada firmante (y su contrafirmante) o, con nameFileAux, contrafirma
     * cada firma de primer nivel de ese fichero; el resultado se escribe en nameFileOut.
     */
    public void sign(List<KeyPair> keyPairs) throws Exception {
        byte modo = request.getModoFirma();
        Document doc;
        if (request.getNameFileAux() != null) {
            doc = parsear(request.getNameFileAux());
            for (Element firma : firmasPrincipales(doc)) {
                for (KeyPair keyPair : keyPairs) {
                    contrafirmar(firma, keyPair);
                }
            }
        } else {
            String plantilla = request.getPlantillaOPolitica();
            if (modo == ENVELOPED) {
                doc = parsear(request.getNameFileIn());
            } else if (plantilla != null && !plantilla.isEmpty()) {
                doc = parsear(plantilla);
            } else {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                doc.appendChild(doc.createElement("Firmas"));
            }
            String datos = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(request.getNameFileIn())));
            List<XMLObject> objetos = new ArrayList<>();
            if (modo == DETACHED_INTERNA_IMPLICITA) {
                // En el espacio de nombres de la raíz (la plantilla), para que el serializado no lo cambie
                Element raiz = doc.getDocumentElement();
                Element elemento = doc.createElementNS(raiz.getNamespaceURI(), raiz.getPrefix() == null ? ID_DATOS : raiz.getPrefix() + ":" + ID_DATOS);
                elemento.setAttribute("Id", ID_DATOS);
                elemento.setTextContent(datos);
                raiz.appendChild(elemento);
            } else if (modo == ENVELOPING_IMPLICITA) {
                objetos.add(FABRICA.newXMLObject(Collections.singletonList(new DOMStructure(doc.createTextNode(datos))),
                        ID_DATOS, "text/plain", "http://www.w3.org/2000/09/xmldsig#base64"));
            }
            for (KeyPair keyPair : keyPairs) {
                firmar(doc.getDocumentElement(), keyPair, referenciaDatos(modo), objetos);
                objetos = new ArrayList<>();
            }
        }
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(request.getNameFileOut())));
    }

    /**
     * Referencia a los datos: el elemento de datos en los modos implícitos, el documento sin sus
     * firmas en el enveloped, y el fichero por su nombre en los explícitos y el externo.
     */
    private Reference referenciaDatos(byte modo) throws Exception {
        DigestMethod sha256 = FABRICA.newDigestMethod(DigestMethod.SHA256, null);
        if (modo == DETACHED_INTERNA_IMPLICITA || modo == ENVELOPING_IMPLICITA) {
            return FABRICA.newReference("#" + ID_DATOS, sha256);
        } else if (modo == ENVELOPED) {
            Transform sinFirmas = FABRICA.newTransform(Transform.XPATH, new XPathFilterParameterSpec(
                    "not(ancestor-or-self::ds:Signature)", Map.of("ds", XMLSignature.XMLNS)));
            return FABRICA.newReference("", sha256, Collections.singletonList(sinFirmas), null, null);
        }
        return FABRICA.newReference(Paths.get(request.getNameFileIn()).getFileName().toString(), sha256);
    }

    /** Crea el ds:Signature del firmante como último hijo de padre, y después sus contrafirmas. */
    private void firmar(Element padre, KeyPair keyPair, Reference referencia, List<XMLObject> objetos) throws Exception {
        Document doc = padre.getOwnerDocument();
        String id = "Signature-" + UUID.randomUUID();
        Element propiedades = doc.createElementNS(XADES, "xades:QualifyingProperties");
        propiedades.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades", XADES);
        propiedades.setAttribute("Target", "#" + id);
        Element firmadas = (Element) propiedades.appendChild(doc.createElementNS(XADES, "xades:SignedProperties"));
        firmadas.setAttribute("Id", id + "-SignedProperties");
        firmadas.setIdAttribute("Id", true);
        firmadas.appendChild(doc.createElementNS(XADES, "xades:SignedSignatureProperties"))
                .appendChild(doc.createElementNS(XADES, "xades:SigningTime"))
                .setTextContent(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        objetos.add(FABRICA.newXMLObject(Collections.singletonList(new DOMStructure(propiedades)), null, null, null));

        String algoritmo = "EC".equals(keyPair.getPrivateKey().getAlgorithm())
                ? "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256" : SignatureMethod.RSA_SHA256;
        List<Reference> referencias = Arrays.asList(referencia, FABRICA.newReference("#" + id + "-SignedProperties",
                FABRICA.newDigestMethod(DigestMethod.SHA256, null), null, "http://uri.etsi.org/01903#SignedProperties", null));
        KeyInfoFactory keyInfo = FABRICA.getKeyInfoFactory();
        XMLSignature firma = FABRICA.newXMLSignature(
                FABRICA.newSignedInfo(FABRICA.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                        FABRICA.newSignatureMethod(algoritmo, null), referencias),
                keyInfo.newKeyInfo(Collections.singletonList(keyInfo.newX509Data(Arrays.asList(keyPair.getCadena())))),
                objetos, id, id + "-SignatureValue");
        DOMSignContext contexto = new DOMSignContext(keyPair.getPrivateKey(), padre);
        contexto.putNamespacePrefix(XMLSignature.XMLNS, "ds");
        contexto.setURIDereferencer(dereferenciador(request.getNameFileIn()));
        registrarIds(doc.getDocumentElement());
        firma.sign(contexto);
        if (keyPair.getContraFirmante() != null) {
            contrafirmar((Element) padre.getLastChild(), keyPair.getContraFirmante());
        }
    }

    /** Añade a la firma, en UnsignedSignatureProperties/CounterSignature, la contrafirma del firmante. */
    private void contrafirmar(Element firma, KeyPair keyPair) throws Exception {
        Document doc = firma.getOwnerDocument();
        Element propiedades = (Element) firma.getElementsByTagNameNS(XADES, "QualifyingProperties").item(0);
        Element noFirmadas = hijo(hijo(propiedades, "UnsignedProperties"), "UnsignedSignatureProperties");
        Element contrafirma = (Element) noFirmadas.appendChild(doc.createElementNS(XADES, "xades:CounterSignature"));
        String valor = ((Element) firma.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0)).getAttribute("Id");
        firmar(contrafirma, keyPair, FABRICA.newReference("#" + valor, FABRICA.newDigestMethod(DigestMethod.SHA256, null),
                null, "http://uri.etsi.org/01903#CountersignedSignature", null), new ArrayList<>());
    }

    /** El hijo XAdES de ese nombre, creado si no existe. */
    private static Element hijo(Element padre, String nombre) {
        for (Node nodo = padre.getFirstChild(); nodo != null; nodo = nodo.getNextSibling()) {
            if (nombre.equals(nodo.getLocalName())) {
                return (Element) nodo;
            }
        }
        return (Element) padre.appendChild(padre.getOwnerDocument().createElementNS(XADES, "xades:" + nombre));
    }

    /** Las firmas que no son contrafirmas. */
    public static List<Element> firmasPrincipales(Document doc) {
        List<Element> firmas = new ArrayList<>();
        NodeList nodos = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        for (int i = 0; i < nodos.getLength(); i++) {
            if (!"CounterSignature".equals(nodos.item(i).getParentNode().getLocalName())) {
                firmas.add((Element) nodos.item(i));
            }
        }
        return firmas;
    }

    /** Las referencias que no son del documento (#Id o vacía) se resuelven con el fichero de datos. */
    public static URIDereferencer dereferenciador(String ficheroDatos) {
        return (referencia, contexto) -> {
            String uri = referencia.getURI();
            if (uri == null || uri.isEmpty() || uri.startsWith("#")) {
                return FABRICA.getURIDereferencer().dereference(referencia, contexto);
            }
            try {
                return new OctetStreamData(new FileInputStream(ficheroDatos), uri, null);
            } catch (Exception e) {
                throw new URIReferenceException("No se encuentran los datos firmados " + ficheroDatos, e);
            }
        };
    }

    /** Registra como ID todo atributo Id, para resolver las referencias del documento. */
    public static void registrarIds(Element elemento) {
        NamedNodeMap atributos = elemento.getAttributes();
        if (atributos.getNamedItem("Id") != null) {
            elemento.setIdAttribute("Id", true);
        }
        for (Node nodo = elemento.getFirstChild(); nodo != null; nodo = nodo.getNextSibling()) {
            if (nodo instanceof Element) {
                registrarIds((Element) nodo);
            }
        }
    }

    public static Document parsear(String fichero) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return factory.newDocumentBuilder().parse(new File(fichero));
    }
}
