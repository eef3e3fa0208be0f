/*
 * STAND-IN for the signing library's PKCS#7 verifier (the library can't be had here): hands on
 * to BouncyCastle's CMS for the signatures and to Peticion for chains and revocation.
 */
package com.calteto.mmdd.editran.validate;

import com.calteto.mmdd.editran.main.Peticion;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.MapaOID;
import com.calteto.mmdd.editran.util.Request;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class VerificaPKCS7 {

    private final MapaOID mapaOID = new MapaOID();

    /**
     * Verifica cada firma y contrafirma de nameFileIn, con sus cadenas hasta las CA del
     * truststore y su revocación. Los datos son los encapsulados (se escriben en nameFileOut) o,
     * en detached, los de nameFileAux. Los errores quedan en los códigos de la petición.
     */
    public void processValidate(Request request, List<byte[]> dns, List<X509Certificate> certs,
            List<X509Certificate> roots) {
        CMSSignedData firmado;
        try {
            byte[] firma = Files.readAllBytes(Paths.get(request.getNameFileIn()));
            firmado = new CMSSignedData(firma);
            if (firmado.getSignedContent() == null) {
                if (request.getNameFileAux() == null || !Files.isRegularFile(Paths.get(request.getNameFileAux()))) {
                    Codes.ERROR_FICHERO.informar(request, "no existen los datos firmados " + request.getNameFileAux());
                    return;
                }
                firmado = new CMSSignedData(new CMSProcessableByteArray(Files.readAllBytes(Paths.get(request.getNameFileAux()))), firma);
            }
        } catch (Exception e) {
            Codes.ERROR_FORMATO.informar(request, request.getNameFileIn() + " (" + e.getMessage() + ")");
            return;
        }
        List<X509Certificate> cas = Peticion.certificadosCA(request);
        if (cas == null) {
            return;
        }
        if (verificar(request, firmado, firmado.getSignerInfos(), cas, dns, certs, roots)
                && request.getNameFileOut() != null && !firmado.isDetachedSignature()) {
            try {
                Files.write(Paths.get(request.getNameFileOut()), (byte[]) firmado.getSignedContent().getContent());
            } catch (Exception e) {
                Codes.ERROR_FICHERO.informar(request, request.getNameFileOut() + " (" + e.getMessage() + ")");
            }
        }
    }

    private boolean verificar(Request request, CMSSignedData firmado, SignerInformationStore firmas,
            List<X509Certificate> cas, List<byte[]> dns, List<X509Certificate> certs, List<X509Certificate> roots) {
        for (SignerInformation firma : firmas.getSigners()) {
            X509Certificate certificado;
            try {
                X509CertificateHolder holder = (X509CertificateHolder) firmado.getCertificates().getMatches(firma.getSID()).iterator().next();
                certificado = new JcaX509CertificateConverter().getCertificate(holder);
                if (!firma.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificado))) {
                    Codes.ERROR_VERIFICACION.informar(request, "firma de " + certificado.getSubjectX500Principal().getName());
                    return false;
                }
            } catch (Exception e) {
                Codes.ERROR_VERIFICACION.informar(request, String.valueOf(e.getMessage()));
                return false;
            }
            X509Certificate raiz = Peticion.validarCadena(request, certificado, fechaFirma(firma), cas, true);
            if (raiz == null) {
                return false;
            }
            dns.add(certificado.getSubjectX500Principal().getName("RFC1779", mapaOID.gethmap()).getBytes());
            certs.add(certificado);
            if (!roots.contains(raiz)) {
                roots.add(raiz);
            }
            if (!verificar(request, firmado, firma.getCounterSignatures(), cas, dns, certs, roots)) {
                return false;
            }
        }
        return true;
    }

    /** Fecha del atributo signingTime, o la actual si la firma no lo tiene. */
    private static Date fechaFirma(SignerInformation firma) {
        Attribute atributo = firma.getSignedAttributes() == null ? null : firma.getSignedAttributes().get(CMSAttributes.signingTime);
        return atributo == null ? new Date() : Time.getInstance(atributo.getAttrValues().getObjectAt(0)).getDate();
    }
}
