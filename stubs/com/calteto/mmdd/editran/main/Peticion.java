/*
 * STAND-IN for the signing library's certificate checks (the library can't be had here): PKIX
 * chains to the truststore's CAs through java.security.cert, and revocation from the CRL that a
 * certificate's CRL distribution point names by URL. There is no OCSP: OCSP responders and CRL
 * servers are servers that are not had here, so a file: URL serves the CRL.
 */
package com.calteto.mmdd.editran.main;

import com.calteto.mmdd.editran.sign.GestionKeys;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.Request;

import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class Peticion {

    /**
     * Cada firmante y contrafirmante: vigente ahora y emitido por una CA del truststore; también
     * no revocado cuando valCrl no es NO.
     */
    public static void verificacionCerts(Request request, List<KeyPair> keyPairs) {
        List<X509Certificate> cas = certificadosCA(request);
        if (cas == null) {
            return;
        }
        // valCrl 0x00: sin comprobación de revocación
        boolean revocacion = request.getValCrl() != 0x00;
        for (KeyPair keyPair : keyPairs) {
            for (KeyPair firmante = keyPair; firmante != null; firmante = firmante.getContraFirmante()) {
                if (validarCadena(request, firmante.getPublicCertificate(), new Date(), cas, revocacion) == null) {
                    return;
                }
            }
        }
    }

    /** Certificados de CA del truststore o token de CA; null tras dejar el error en la petición. */
    public static List<X509Certificate> certificadosCA(Request request) {
        try {
            return GestionKeys.getCertsCA(request);
        } catch (Exception e) {
            Codes.ERROR_CERTIFICADO.informar(request, "no se pueden leer las CA: " + e.getMessage());
            return null;
        }
    }

    /** Cada certificado vigente a su fecha de firma, emitido por una de las raíces y no revocado. */
    public static void verificacionOcspCrl(Request request, Map<X509Certificate, Date> signDates,
            List<X509Certificate> roots) {
        for (Map.Entry<X509Certificate, Date> entry : signDates.entrySet()) {
            Date fecha = entry.getValue() == null ? new Date() : entry.getValue();
            if (validarCadena(request, entry.getKey(), fecha, roots, true) == null) {
                return;
            }
        }
    }

    /**
     * Construye la cadena PKIX del certificado hasta una de las CA, a la fecha dada, y comprueba
     * si se pide la revocación de cada certificado de la cadena.
     *
     * @return La CA raíz de la cadena, o null tras dejar el error en la petición.
     */
    public static X509Certificate validarCadena(Request request, X509Certificate certificado, Date fecha,
            List<X509Certificate> cas, boolean revocacion) {
        String sujeto = certificado.getSubjectX500Principal().getName();
        List<X509Certificate> camino;
        try {
            Set<TrustAnchor> anclas = new HashSet<>();
            cas.forEach(ca -> anclas.add(new TrustAnchor(ca, null)));
            X509CertSelector selector = new X509CertSelector();
            selector.setCertificate(certificado);
            PKIXBuilderParameters parametros = new PKIXBuilderParameters(anclas, selector);
            List<X509Certificate> almacen = new ArrayList<>(cas);
            almacen.add(certificado);
            parametros.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(almacen)));
            parametros.setDate(fecha);
            parametros.setRevocationEnabled(false);
            PKIXCertPathBuilderResult resultado = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(parametros);
            camino = new ArrayList<>();
            resultado.getCertPath().getCertificates().forEach(c -> camino.add((X509Certificate) c));
            camino.add(resultado.getTrustAnchor().getTrustedCert());
        } catch (Exception e) {
            Codes.ERROR_CERTIFICADO.informar(request, sujeto + " (" + e.getMessage() + ")");
            return null;
        }
        if (revocacion) {
            for (int i = 0; i + 1 < camino.size(); i++) {
                try {
                    comprobarCrl(camino.get(i), camino.get(i + 1));
                } catch (Exception e) {
                    Codes.ERROR_REVOCADO.informar(request, camino.get(i).getSubjectX500Principal().getName()
                            + " (" + e.getMessage() + ")");
                    return null;
                }
            }
        }
        return camino.get(camino.size() - 1);
    }

    /** Lee las CRL de los puntos de distribución del certificado; sin ellos no hay nada que consultar. */
    private static void comprobarCrl(X509Certificate certificado, X509Certificate emisor) throws Exception {
        byte[] extension = certificado.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (extension == null) {
            return;
        }
        for (DistributionPoint punto : CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extension)).getDistributionPoints()) {
            DistributionPointName nombre = punto.getDistributionPoint();
            if (nombre == null || nombre.getType() != DistributionPointName.FULL_NAME) {
                continue;
            }
            for (GeneralName url : GeneralNames.getInstance(nombre.getName()).getNames()) {
                if (url.getTagNo() != GeneralName.uniformResourceIdentifier) {
                    continue;
                }
                X509CRL crl;
                try (InputStream in = new URL(DERIA5String.getInstance(url.getName()).getString()).openStream()) {
                    crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
                }
                crl.verify(emisor.getPublicKey());
                if (crl.isRevoked(certificado)) {
                    throw new CertificateException("certificado revocado según " + url.getName());
                }
            }
        }
    }
}
