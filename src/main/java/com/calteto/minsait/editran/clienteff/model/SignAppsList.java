package com.calteto.minsait.editran.clienteff.model;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO para un listado de aplicaciones de firma.
 */
public class SignAppsList implements JsonSerializable {

    /** Listado de aplicaciones de firma. */
    private List<SignApp> apps = new ArrayList<>();

    /**
     * Busca una aplicación a partir del nombre.
     *
     * @param name Nombre de la aplicación.
     * @return La aplicación si se encuentra, {@code null} en otro caso.
     */
    public SignApp findApp(String name) {
        // Exact, case-sensitive name match. The first of duplicate names wins, and a null name
        // finds nothing.
        return apps.stream()
                .filter(app -> app.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    @Override
    public void write(Json json) {}

    @Override
    public void read(Json json, JsonValue jsonData) {
        // Each element is re-serialized to JSON text so that SignApp.read parses it.
        jsonData.get("signApps").forEach(app -> apps.add(
                json.fromJson(SignApp.class, app.prettyPrint(OutputType.json, 1))
        ));
    }

}
