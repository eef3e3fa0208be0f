package com.calteto.minsait.editran.clienteff.model;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO de aplicación para firmar.
 */
public class SignApp extends App implements JsonSerializable {

    /** Ruta al fichero de plantilla base para XAdES. */
    private String xadesTemplate;
    /** Listado de usuarios. */
    private List<Signer> users;

    /**
     * Constructor vacío.
     */
    public SignApp() {}

    /**
     * Constructor a partir de una aplicación por defecto.
     *
     * @param defaultApp POJO de aplicación por defecto.
     */
    public SignApp(DefaultApp defaultApp) {
        // Builds an application from signDefault. Name, directories and users stay null, and the
        // template is copied unchanged.
        signMode = defaultApp.getSignMode();
        verifyRevoked = defaultApp.isVerify();
        xadesTemplate = defaultApp.getTemplate();
    }

    /**
     * Obtiene la ruta al fichero de plantilla base para XAdES.
     *
     * @return Ruta al fichero de plantilla.
     */
    public String getXadesTemplate() {
        return xadesTemplate;
    }

    /**
     * Obtiene el listado de usuarios.
     *
     * @return Listado de usuarios.
     */
    public List<Signer> getUsers() {
        return users;
    }

    @Override
    public void read(Json json, JsonValue jsonData) {
        // The parent reads the shared fields first. An empty template becomes null. Users are
        // rebuilt as a new list on each read, with one Signer per element.
        super.read(json, jsonData);
        xadesTemplate = jsonData.getString("template");
        if (xadesTemplate.isEmpty()) {
            xadesTemplate = null;
        }
        users = new ArrayList<>();
        jsonData.get("users").forEach(user -> users.add(json.fromJson(Signer.class, user.prettyPrint(OutputType.json, 1))));
    }

}
