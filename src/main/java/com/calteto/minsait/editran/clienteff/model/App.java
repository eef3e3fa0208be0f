package com.calteto.minsait.editran.clienteff.model;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;

/**
 * POJO de aplicación.
 */
public abstract class App implements JsonSerializable {

    /** Nombre de la aplicación. */
    protected String name;
    /** Modo de firma. */
    protected SignMode signMode;
    /** Directorio de datos. */
    protected String dataDirectory;
    /** Directorio de las firmas. */
    protected String signDirectory;
    /** Indica si se debe comprobar la revocación de la firma. */
    protected boolean verifyRevoked;

    /**
     * Obtiene el nombre de la aplicación.
     *
     * @return Nombre de la aplicación.
     */
    public String getName() {
        return name;
    }

    /**
     * Obtiene el modo de firma.
     *
     * @return Modo de firma.
     */
    public SignMode getSignMode() {
        return signMode;
    }

    /**
     * Obtiene el directorio de datos.
     *
     * @return Directorio de datos.
     */
    public String getDataDirectory() {
        return dataDirectory;
    }

    /**
     * Obtiene el directorio de las firmas.
     *
     * @return Directorio de las firmas.
     */
    public String getSignDirectory() {
        return signDirectory;
    }

    /**
     * Indica si se debe comprobar la revocación de la firma.
     *
     * @return {@code true} si se debe comprobar la revocación de la firma, {@code false} en otro caso.
     */
    public boolean isVerifyRevoked() {
        return verifyRevoked;
    }

    /**
     * Writing emits no fields. These objects are filled through read.
     */
    @Override
    public void write(Json json) {}

    @Override
    public void read(Json json, JsonValue jsonData) {
        // None of these keys has a default. signMode must be the exact SignMode constant name,
        // since valueOf matches names, not byte codes.
        name = jsonData.getString("name");
        signMode = SignMode.valueOf(jsonData.getString("signMode"));
        // Doubled backslashes collapse to one: C:\\firmas becomes C:\firmas.
        dataDirectory = jsonData.getString("dataDirectory").replace("\\\\", "\\");
        signDirectory = jsonData.getString("signDirectory").replace("\\\\", "\\");
        verifyRevoked = jsonData.getBoolean("verifyRevoked");
    }

}
