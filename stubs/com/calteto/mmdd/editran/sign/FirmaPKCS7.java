/*
 * STAND-IN for the signing library's PKCS#7 signer (the library can't be had here): hands on
 * to BouncyCastle's CMS. SHA-256, one SignerInfo per signer with its chain, and
 * counter-signatures as CMS countersignature attributes.
 */
package com.calteto.mmdd.editran.sign;

import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.Request;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;

public class FirmaPKCS7 {

    /** Modo de firma PKCS7_ATTACHED: los datos van dentro de la firma. */
    private static final byte PKCS7_ATTACHED = 0x06;

    private final Request request;

    public FirmaPKCS7(Request request) {
        this.request = request;
    }

    /**
     * Firma nameFileIn con cada firmante (y su contrafirmante) o, con nameFileAux, contrafirma
     * cada firma de primer nivel de ese fichero; el resultado se escribe en nameFileOut.
     */
    public void sign(List<KeyPair> keyPairs) throws Exception {
        byte[] datos = Files.readAllBytes(Paths.get(request.getNameFileIn()));
        Set<X509CertificateHolder> certificados = new LinkedHashSet<>();
        List<SignerInformation> firmas = new ArrayList<>();
        CMSSignedData firmado;
        if (request.getNameFileAux() == null) {
            CMSSignedDataGenerator generador = new CMSSignedDataGenerator();
            for (KeyPair keyPair : keyPairs) {
                generador.addSignerInfoGenerator(generadorFirmante(keyPair));
            }
            firmado = generador.generate(new CMSProcessableByteArray(datos), request.getModoFirma() == PKCS7_ATTACHED);
            for (SignerInformation firma : firmado.getSignerInfos().getSigners()) {
                for (KeyPair keyPair : keyPairs) {
                    if (firma.getSID().match(new JcaX509CertificateHolder(keyPair.getPublicCertificate()))
                            && keyPair.getContraFirmante() != null) {
                        firma = contrafirmar(firma, keyPair.getContraFirmante());
                    }
                }
                firmas.add(firma);
            }
        } else {
            byte[] previo = Files.readAllBytes(Paths.get(request.getNameFileAux()));
            firmado = new CMSSignedData(previo);
            if (firmado.getSignedContent() == null) {
                firmado = new CMSSignedData(new CMSProcessableByteArray(datos), previo);
            }
            certificados.addAll(firmado.getCertificates().getMatches(null));
            for (SignerInformation firma : firmado.getSignerInfos().getSigners()) {
                for (KeyPair keyPair : keyPairs) {
                    firma = contrafirmar(firma, keyPair);
                }
                firmas.add(firma);
            }
        }
        for (KeyPair keyPair : keyPairs) {
            for (KeyPair firmante = keyPair; firmante != null; firmante = firmante.getContraFirmante()) {
                for (X509Certificate certificado : firmante.getCadena()) {
                    certificados.add(new JcaX509CertificateHolder(certificado));
                }
            }
        }
        firmado = CMSSignedData.replaceSigners(firmado, new SignerInformationStore(firmas));
        firmado = CMSSignedData.replaceCertificatesAndCRLs(firmado, new CollectionStore<>(certificados), null, null);
        Files.write(Paths.get(request.getNameFileOut()), firmado.getEncoded());
    }

    /** Añade a la firma la contrafirma del firmante, y a ésta la de su contrafirmante. */
    private static SignerInformation contrafirmar(SignerInformation firma, KeyPair keyPair) throws Exception {
        CMSSignedDataGenerator generador = new CMSSignedDataGenerator();
        generador.addSignerInfoGenerator(generadorFirmante(keyPair));
        SignerInformation contrafirma = generador.generateCounterSigners(firma).getSigners().iterator().next();
        if (keyPair.getContraFirmante() != null) {
            contrafirma = contrafirmar(contrafirma, keyPair.getContraFirmante());
        }
        return SignerInformation.addCounterSigners(firma, new SignerInformationStore(contrafirma));
    }

    private static SignerInfoGenerator generadorFirmante(KeyPair keyPair) throws Exception {
        PrivateKey clave = keyPair.getPrivateKey();
        String algoritmo = "SHA256with" + ("EC".equals(clave.getAlgorithm()) ? "ECDSA" : clave.getAlgorithm());
        return new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder(algoritmo).build(clave), keyPair.getPublicCertificate());
    }
}
