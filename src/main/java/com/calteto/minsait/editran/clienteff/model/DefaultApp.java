package com.calteto.minsait.editran.clienteff.model;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;

/**
 * POJO del apartado signDefault.
 */
public class DefaultApp implements JsonSerializable {

    /** Modo de firma. */
    private SignMode signMode;
    /** Ruta al fichero de plantilla base para la firma XAdES. */
    private String template;
    /** Indica si se debe comprobar la revocación de la firma. */
    private boolean verify;

    /**
     * Obtiene el modo de firma.
     *
     * @return Modo de firma.
     */
    public SignMode getSignMode() {
        return signMode;
    }

    /**
     * Obtiene la ruta al fichero de plantilla base para la firma XAdES.
     *
     * @return Ruta al fichero de plantilla.
     */
    public String getTemplate() {
        return template;
    }

    /**
     * Indica si se debe comprobar la revocación de la firma.
     *
     * @return {@code true} si se debe comprobar, {@code false} en otro caso.
     */
    public boolean isVerify() {
        return verify;
    }

    /**
     * Writing emits no fields.
     */
    @Override
    public void write(Json json) {}

    /**
     * Expects the enclosing document and reads its signDefault object. The JSON key verifyRevoked
     * fills verify, and an empty template is kept as an empty string, not null.
     */
    @Override
    public void read(Json json, JsonValue jsonData) {
        JsonValue defaultApp = jsonData.get("signDefault");
        signMode = SignMode.valueOf(defaultApp.getString("signMode"));
        template = defaultApp.getString("template");
        verify = defaultApp.getBoolean("verifyRevoked");
    }

}
