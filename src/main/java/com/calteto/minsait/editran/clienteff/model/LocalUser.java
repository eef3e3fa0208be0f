package com.calteto.minsait.editran.clienteff.model;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;

/**
 * POJO para un usuario local, con información de almacén de certificados.
 */
public class LocalUser implements JsonSerializable {

    /** Alias del usuario. */
    private String alias;
    /** Ruta al almacén de certificados. */
    private String keyStorePath;
    /** Alias del certificado. */
    private String certificateAlias;

    /**
     * Obtiene el alias del usuario.
     *
     * @return Alias del usuario.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Obtiene la ruta al almacén de certificados.
     *
     * @return Ruta al almacén.
     */
    public String getKeyStorePath() {
        return keyStorePath;
    }

    /**
     * Obtiene el alias del certificado.
     *
     * @return Alias del certificado.
     */
    public String getCertificateAlias() {
        return certificateAlias;
    }

    @Override
    public void write(Json json) {}

    /**
     * Keys do not match field names: name fills alias, keystore fills keyStorePath, and the JSON
     * alias fills certificateAlias. All three keys are read without defaults.
     */
    @Override
    public void read(Json json, JsonValue jsonData) {
        alias = jsonData.getString("name");
        keyStorePath = jsonData.getString("keystore");
        certificateAlias = jsonData.getString("alias");
    }

}
