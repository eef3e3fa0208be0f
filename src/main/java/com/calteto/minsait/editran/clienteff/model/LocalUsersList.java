package com.calteto.minsait.editran.clienteff.model;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO para un listado de usuarios locales.
 */
public class LocalUsersList implements JsonSerializable {

    /** Listado de usuarios. */
    private List<LocalUser> localUsers = new ArrayList<>();

    /**
     * Busca un usuario a partir del alias.
     *
     * @param alias Alias del usuario.
     * @return El usuario si se encuentra, {@code null} en otro caso.
     */
    public LocalUser findUser(String alias) {
        // The first match wins when aliases repeat. A null argument matches no user.
        return localUsers.stream()
                .filter(user -> user.getAlias().equals(alias))
                .findFirst()
                .orElse(null);
    }

    @Override
    public void write(Json json) {}

    /**
     * Each element is printed back to JSON text and parsed again, which runs LocalUser.read on it.
     */
    @Override
    public void read(Json json, JsonValue jsonData) {
        jsonData.get("localUsers").forEach(user -> localUsers.add(
                json.fromJson(LocalUser.class, user.prettyPrint(OutputType.json, 1))
        ));
    }

}
