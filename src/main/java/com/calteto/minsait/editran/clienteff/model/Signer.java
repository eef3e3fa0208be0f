package com.calteto.minsait.editran.clienteff.model;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;

/**
 * POJO de firmante individual para una aplicación de firma.
 */
public class Signer implements JsonSerializable {

    /** Nombre del firmante. */
    private String name;
    /** Nombre del usuario que contrafirma. */
    private String counterSigner;

    /**
     * Constructor vacío.
     */
    public Signer() {}

    /**
     * Constructor a partir del nombre del firmante.
     *
     * @param name Nombre del firmante.
     */
    public Signer(String name) {
        this.name = name;
    }

    /**
     * Obtiene el nombre del firmante.
     *
     * @return Nombre del firmante.
     */
    public String getName() {
        return name;
    }

    /**
     * Obtiene el nombre del usuario que contrafirma.
     *
     * @return Nombre del usuario que contrafirma.
     */
    public String getCounterSigner() {
        return counterSigner;
    }

    @Override
    public void write(Json json) {}

    /**
     * name is required. counterSigner is optional and is null when absent.
     */
    @Override
    public void read(Json json, JsonValue jsonData) {
        name = jsonData.getString("name");
        counterSigner = jsonData.getString("counterSigner", null);
    }

    @Override
    public String toString() {
        // Readable form: "A" alone, or "A con contrafirma de B" when a counter-signer is set.
        if (counterSigner == null) {
            return name;
        } else {
            return name + " con contrafirma de " + counterSigner;
        }
    }

}
