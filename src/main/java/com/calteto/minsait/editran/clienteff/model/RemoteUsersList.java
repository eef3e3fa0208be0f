package com.calteto.minsait.editran.clienteff.model;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;
import com.calteto.mmdd.editran.util.MapaOID;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * POJO para un listado de usuarios remotos.
 */
public class RemoteUsersList implements JsonSerializable {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Listado de usuarios. */
    private List<RemoteUser> users = new ArrayList<>();

    /**
     * Busca un usuario a partir del nombre distinguido.
     *
     * @param dn Nombre distinguido del usuario.
     * @return El usuario si se encuentra, {@code null} en otro caso.
     */
    public RemoteUser findUserByDn(String dn) {
        // Configured dn strings are tried first. Certificate files are loaded and compared only
        // when none of them equals the argument.
        return users.stream()
                .filter(user -> dn.equals(user.getDn()))
                .findFirst()
                .orElseGet(() -> findUserByCer(dn));
    }

    /**
     * Busca un usuario a partir del nombre distinguido del certificado.
     *
     * @param dn Nombre distinguido del certificado.
     * @return El usuario si se encuentra, {@code null} en otro caso.
     */
    private RemoteUser findUserByCer(String dn) {
        // Reads and parses every configured certificate on each call. Subjects are rendered in RFC
        // 1779 form with the MapaOID keyword map and compared as exact strings. Any failure, such
        // as one unreadable file, ends the whole search with null rather than skipping that user.
        try {
            MapaOID mapaOID = new MapaOID();

            CertificateFactory factory = CertificateFactory.getInstance("X.509");

            for (RemoteUser user : users) {
                if (user.getCer() != null) {
                    X509Certificate certificate;
                    try (InputStream certificateStream = Files.newInputStream(Paths.get(user.getCer()))) {
                        certificate = (X509Certificate) factory.generateCertificate(certificateStream);
                    }
                    if (dn.equals(certificate.getSubjectX500Principal().getName("RFC1779", mapaOID.gethmap()))) {
                        return user;
                    }
                }
            }

            return null;
        } catch (Exception e) {
            LOGGER.warn("Error al buscar un usuario a partir del certificado", e);
            return null;
        }
    }

    @Override
    public void write(Json json) {}

    @Override
    public void read(Json json, JsonValue jsonData) {
        // Each element is re-serialized to JSON text so that RemoteUser.read parses it.
        jsonData.get("remoteUsers").forEach(user -> users.add(
                json.fromJson(RemoteUser.class, user.prettyPrint(OutputType.json, 1))
        ));
    }

}
