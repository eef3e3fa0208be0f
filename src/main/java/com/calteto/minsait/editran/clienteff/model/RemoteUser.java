package com.calteto.minsait.editran.clienteff.model;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;

/**
 * POJO para un usuario remoto, con información de certificado.
 */
public class RemoteUser implements JsonSerializable {

    /** Alias del usuario. */
    private String alias;
    /** Nombre distinguido asociado al usuario. */
    private String dn;
    /** Ruta al certificado. */
    private String cer;

    /**
     * Obtiene el alias del usuario.
     *
     * @return Alias del usuario.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Obtiene el nombre distinguido asociado al usuario.
     *
     * @return Nombre distinguido del usuario.
     */
    public String getDn() {
        return dn;
    }

    /**
     * Obtiene la ruta al certificado.
     *
     * @return Ruta al certificado.
     */
    public String getCer() {
        return cer;
    }

    @Override
    public void write(Json json) {}

    /**
     * The JSON key name fills alias. dn and cer are optional and become null when absent. A user
     * with neither can never be found by RemoteUsersList.findUserByDn.
     */
    @Override
    public void read(Json json, JsonValue jsonData) {
        alias = jsonData.getString("name");
        dn = jsonData.getString("dn", null);
        cer = jsonData.getString("cer", null);
    }

}
