/*
 * Builds a fresh working directory and a private certificate authority for the signing and
 * verification tests. The constructor wipes and recreates conf, data, sign, keystores and the
 * admin conf directory, copies xades.properties from the project basedir, self-signs the CA into
 * conf/truststore.p12 and writes an empty CRL. usuario then issues CA-signed user certificates
 * into per-user PKCS12 keystores, and revocar rewrites ca.crl listing given certificates. The
 * static helpers users, apps and app write the JSON files under the admin conf directory that the
 * tests set up before calling the controllers. Serial numbers come from one shared counter, so
 * certificates made in one JVM never share a serial.
 */
package com.calteto.minsait.editran.clienteff;

import com.calteto.mmdd.editran.util.RegisterProviders;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Working directory of the tests (target/work/cliente): conf/ with the project's xades.properties,
 * ../AdministradorFF/conf/, data/ and sign/, and a CA of its own with its truststore and CRL.
 */
public class Entorno {

    /**
     * Password of every keystore and truststore written here and of their key entries; HsmTest
     * also passes it as the token user PIN.
     */
    public static final String PASS = "changeit";
    /**
     * Relative to the working directory, so the admin configuration sits one level up; the
     * constructor wipes ../AdministradorFF each time.
     */
    public static final Path ADMIN = Paths.get("../AdministradorFF/conf");
    /**
     * Static, so serials keep rising across Entorno objects in one run; incrementAndGet makes the
     * first serial the clock seed plus one.
     */
    private static final AtomicLong SERIE = new AtomicLong(System.currentTimeMillis());

    /**
     * Field initialisers run before the constructor body, so the CA key pair exists before
     * certificado signs with it.
     */
    public final KeyPair claveCA = claves();
    public final X509Certificate ca;
    /**
     * Made absolute when the Entorno is built, so the file URI placed in distribution points names
     * this run's working directory.
     */
    public final Path crl = Paths.get("ca.crl").toAbsolutePath();

    public Entorno() throws Exception {
        RegisterProviders.register();
        // Deletion comes before creation so nothing from an earlier test survives; borrar skips
        // directories that do not exist.
        for (String dir : new String[] {"conf", "data", "sign", "keystores", "../AdministradorFF"}) {
            borrar(Paths.get(dir));
        }
        // createDirectories also creates ../AdministradorFF, the parent of ADMIN, which the loop
        // above removed.
        Files.createDirectories(ADMIN);
        for (String dir : new String[] {"conf", "data", "sign", "keystores"}) {
            Files.createDirectories(Paths.get(dir));
        }
        // basedir must be set as a system property to the project root; Files.copy without options
        // would fail on an existing target, but conf was just recreated empty.
        Files.copy(Paths.get(System.getProperty("basedir"), "conf", "xades.properties"), Paths.get("conf", "xades.properties"));
        // emisor null makes the issuer equal to the subject, so this is the self-signed root.
        ca = certificado("CN=CA de pruebas,O=Pruebas,C=ES", claveCA, null, true, false);
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty in-memory keystore before any entry is set.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca);
        guardar(trustStore, "conf/truststore.p12");
        // Called with no certificates it writes a CRL with no entries, so ca.crl exists before any
        // user is issued.
        revocar();
    }

    /**
     * A fresh 2048-bit RSA pair each call; checked exceptions are wrapped so it can initialise a
     * field.
     */
    public static KeyPair claves() {
        try {
            KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
            generador.initialize(2048);
            return generador.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Certificado de la CA (sin emisor) o emitido por ella; con crlDp, con el punto de distribución de ca.crl. */
    private X509Certificate certificado(String dn, KeyPair claves, X509Certificate emisor, boolean esCA, boolean crlDp) throws Exception {
        // Passing through X500Principal gives the DER encoding of the DN string, which Bouncy
        // Castle parses into its own name type.
        X500Name sujeto = X500Name.getInstance(new javax.security.auth.x500.X500Principal(dn).getEncoded());
        long ahora = System.currentTimeMillis();
        // Validity runs from one hour before now to 365 days after (86400_000L * 365 =
        // 31,536,000,000 ms), so a certificate is valid as soon as it is made.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                emisor == null ? sujeto : X500Name.getInstance(emisor.getSubjectX500Principal().getEncoded()),
                BigInteger.valueOf(SERIE.incrementAndGet()), new Date(ahora - 3600_000L), new Date(ahora + 86400_000L * 365),
                sujeto, claves.getPublic());
        // Critical basic constraints; esCA is true only for the root.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(esCA));
        if (crlDp) {
            // The distribution point holds ca.crl's file URI, the file revocar writes, so
            // revocation checks find it; the extension is non-critical.
            GeneralNames url = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crl.toUri().toString()));
            builder.addExtension(Extension.cRLDistributionPoints, false,
                    new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(new DistributionPointName(url), null, null)}));
        }
        // Always signed with the CA private key, for the root and for users alike, so every
        // certificate chains to claveCA.
        return new JcaX509CertificateConverter().getCertificate(builder.build(firmante(claveCA.getPrivate())));
    }

    /** Usuario con su keystore keystores/nombre.p12 (alias nombre, contraseña la del truststore). */
    public X509Certificate usuario(String nombre, boolean crlDp) throws Exception {
        KeyPair claves = claves();
        // The DN ends SERIALNUMBER=1234 plus the name's length: ana and bea give 12343, carla
        // 12345, the values Pkcs7Test's DN constants expect.
        X509Certificate certificado = certificado("CN=" + nombre + ",SERIALNUMBER=1234" + nombre.length() + ",O=Pruebas,C=ES", claves, ca, false, crlDp);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        // The chain is stored as user then CA, and the entry password equals the store password.
        keyStore.setKeyEntry(nombre, claves.getPrivate(), PASS.toCharArray(), new X509Certificate[] {certificado, ca});
        guardar(keyStore, "keystores/" + nombre + ".p12");
        return certificado;
    }

    /** Escribe ca.crl con los certificados revocados. */
    public void revocar(X509Certificate... revocados) throws Exception {
        X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), new Date());
        // nextUpdate one day ahead, so the CRL stays current during the test.
        builder.setNextUpdate(new Date(System.currentTimeMillis() + 86400_000L));
        for (X509Certificate revocado : revocados) {
            // Each revoked serial is dated now with reason keyCompromise.
            builder.addCRLEntry(revocado.getSerialNumber(), new Date(), CRLReason.keyCompromise);
        }
        // Overwrites ca.crl, so each call replaces earlier revocations instead of adding to them.
        Files.write(crl, builder.build(firmante(claveCA.getPrivate())).getEncoded());
    }

    /** users.json: usuarios locales con sus keystores, y los remotos tal cual. */
    public static void users(String remotos, String... locales) throws IOException {
        // JSON is built by hand and names are not escaped, so a name must hold no quote.
        StringBuilder json = new StringBuilder("{\"localUsers\": [");
        for (String nombre : locales) {
            // A comma is added only when the last character is not the opening bracket, so for ana
            // and bea the list becomes [{ana…},{bea…}].
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"name\": \"").append(nombre)
                    .append("\", \"keystore\": \"keystores/").append(nombre).append(".p12\", \"alias\": \"").append(nombre).append("\"}");
        }
        // remotos goes in verbatim between the brackets, so it must be comma-separated JSON
        // objects or empty.
        escribir(ADMIN.resolve("users.json"), json + "], \"remoteUsers\": [" + remotos + "]}");
    }

    /** apps.json con signDefault y las aplicaciones dadas. */
    public static void apps(String modoDefecto, boolean revocacion, String signApps, String verifyApps) throws IOException {
        // signDefault always gets an empty template; a test that needs one rewrites the file
        // afterwards.
        escribir(ADMIN.resolve("apps.json"), "{\"signDefault\": {\"signMode\": \"" + modoDefecto + "\", \"template\": \"\", \"verifyRevoked\": "
                + revocacion + "}, \"signApps\": [" + signApps + "], \"verifyApps\": [" + verifyApps + "]}");
    }

    /** Una aplicación sobre data/ y sign/; extra son sus campos propios (users/template o policy). */
    public static String app(String nombre, String modo, boolean revocacion, String extra) {
        // extra follows a comma as raw JSON, so it must hold at least one key-value pair.
        return "{\"name\": \"" + nombre + "\", \"signMode\": \"" + modo + "\", \"dataDirectory\": \"data\", \"signDirectory\": \"sign\", "
                + "\"verifyRevoked\": " + revocacion + ", " + extra + "}";
    }

    public static void escribir(Path fichero, String texto) throws IOException {
        // Creates or truncates the file; its parent directory must already exist.
        Files.write(fichero, texto.getBytes("UTF-8"));
    }

    public static String leer(String fichero) throws IOException {
        return new String(Files.readAllBytes(Paths.get(fichero)), "UTF-8");
    }

    private static org.bouncycastle.operator.ContentSigner firmante(PrivateKey clave) throws Exception {
        // SHA256withRSA matches the RSA keys that claves produces.
        return new JcaContentSignerBuilder("SHA256withRSA").build(clave);
    }

    private static void guardar(KeyStore keyStore, String fichero) throws Exception {
        // try-with-resources closes the file even when store throws.
        try (FileOutputStream out = new FileOutputStream(fichero)) {
            keyStore.store(out, PASS.toCharArray());
        }
    }

    private static void borrar(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                // Reverse path order visits children before their parents, so each directory is
                // empty when deleted; failed deletes are ignored.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
