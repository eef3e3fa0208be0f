package com.calteto.minsait.editran.clienteff.model;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;

/**
 * POJO de aplicación para verificar.
 */
public class VerifyApp extends App implements JsonSerializable {

    /** Ruta al fichero de política de firma XAdES para la verificación. */
    private String xadesPolicy;

    /**
     * Obtiene la ruta al fichero de política de firma XAdES para la verificación.
     *
     * @return Ruta al fichero de política de firma.
     */
    public String getXadesPolicy() {
        return xadesPolicy;
    }

    @Override
    public void read(Json json, JsonValue jsonData) {
        // Shared fields come from App first. An empty policy string is stored as null, but the
        // policy key itself is still required.
        super.read(json, jsonData);
        xadesPolicy = jsonData.getString("policy");
        if (xadesPolicy.isEmpty()) {
            xadesPolicy = null;
        }
    }

}
