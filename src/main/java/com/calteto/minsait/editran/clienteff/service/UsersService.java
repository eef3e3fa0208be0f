package com.calteto.minsait.editran.clienteff.service;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonException;
import com.calteto.minsait.editran.clienteff.exception.ServiceException;
import com.calteto.minsait.editran.clienteff.model.LocalUsersList;
import com.calteto.minsait.editran.clienteff.model.RemoteUsersList;
import com.calteto.minsait.editran.clienteff.util.Strings;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Servicio para la consulta de los usuarios locales y remotos.
 */
public class UsersService {

    /** Nombre del fichero de configuración de los usuarios. */
    private static final String USERS_FILE = "users.json";

    /**
     * Obtiene la lista de usuarios locales.
     *
     * @return la lista de usuarios locales
     * @throws ServiceException si ocurre algún error al leer el fichero
     */
    public LocalUsersList getLocalUsers() throws ServiceException {
        // The path resolves against the working directory like the apps file; a missing file
        // raises NoSuchFileException, which is reported as an I/O error.
        Path usersFile = Paths.get(Strings.ADMIN_CONF_PATH + USERS_FILE);
        try (Reader reader = Files.newBufferedReader(usersFile)) {
            // users.json holds both user lists; each getter parses the whole file into its own
            // list type on every call.
            return new Json().fromJson(LocalUsersList.class, reader);
        } catch (IOException e) {
            throw new ServiceException("Error de I/O al leer los usuarios locales", e);
        } catch (JsonException e) {
            // Parse failures are unchecked JsonExceptions and must be caught here to reach callers
            // as a ServiceException.
            throw new ServiceException("Error al leer el json de los usuarios", e);
        }
    }

    /**
     * Obtiene la lista de usuarios remotos.
     *
     * @return la lista de usuarios remotos
     * @throws ServiceException si ocurre algún error al leer el fichero
     */
    public RemoteUsersList getRemoteUsers() throws ServiceException {
        Path usersFile = Paths.get(Strings.ADMIN_CONF_PATH + USERS_FILE);
        try (Reader reader = Files.newBufferedReader(usersFile)) {
            return new Json().fromJson(RemoteUsersList.class, reader);
        } catch (IOException e) {
            throw new ServiceException("Error de I/O al leer los usuarios locales", e);
        } catch (JsonException e) {
            throw new ServiceException("Error al leer el json de los usuarios", e);
        }
    }

}
