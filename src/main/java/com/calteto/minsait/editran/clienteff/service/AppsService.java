package com.calteto.minsait.editran.clienteff.service;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonException;
import com.calteto.minsait.editran.clienteff.exception.ServiceException;
import com.calteto.minsait.editran.clienteff.model.DefaultApp;
import com.calteto.minsait.editran.clienteff.model.SignApp;
import com.calteto.minsait.editran.clienteff.model.SignAppsList;
import com.calteto.minsait.editran.clienteff.model.VerifyAppsList;
import com.calteto.minsait.editran.clienteff.util.Strings;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Servicio para el acceso a la configuración de aplicaciones.
 */
public class AppsService {

    /** Nombre del fichero de configuración de las aplicaciones. */
    private static final String APPS_FILE = "apps.json";

    /**
     * Devuelve los parametros de firma por defecto
     *
     * @return SignApp
     * @throws ServiceException si ocurre algún error al leer el fichero
     */
    public SignApp getDefaultApp() throws ServiceException {
        // The path is relative, so it resolves against the process working directory, into the
        // conf folder of the sibling AdministradorFF directory.
        Path appFile = Paths.get(Strings.ADMIN_CONF_PATH + APPS_FILE);
        // The file is read again on every call, so edits to apps.json take effect without a
        // restart; it is decoded as UTF-8, and bad bytes surface as an IOException.
        try (Reader reader = Files.newBufferedReader(appFile)) {
            // The same apps.json feeds three different target types; this one maps it to
            // DefaultApp and wraps the result in a SignApp.
            return new SignApp(new Json().fromJson(DefaultApp.class, reader));
        } catch (IOException e) {
            throw new ServiceException("Error de I/O al leer los parametros de firma por defecto", e);
        } catch (JsonException e) {
            // JsonException is unchecked, so it needs its own catch to become a ServiceException
            // with a parse-specific message.
            throw new ServiceException("Error al leer el json de las aplicaciones", e);
        }
    }

    /**
     * Devuelve la lista de aplicaciones de firma
     *
     * @return SignAppsList
     * @throws ServiceException si ocurre algún error al leer el fichero
     */
    public SignAppsList getSignApps() throws ServiceException {
        Path appFile = Paths.get(Strings.ADMIN_CONF_PATH + APPS_FILE);
        try (Reader reader = Files.newBufferedReader(appFile)) {
            return new Json().fromJson(SignAppsList.class, reader);
        } catch (IOException e) {
            throw new ServiceException("Error de I/O al leer la lista de aplicaciones de firma", e);
        } catch (JsonException e) {
            throw new ServiceException("Error al leer el json de las aplicaciones", e);
        }
    }

    /**
     * Devuelve la lista de aplicaciones de verificación
     *
     * @return VerifyAppsList
     * @throws ServiceException si ocurre algún error al leer el fichero
     */
    public VerifyAppsList getVerifyApps() throws ServiceException {
        Path appFile = Paths.get(Strings.ADMIN_CONF_PATH + APPS_FILE);
        try (Reader reader = Files.newBufferedReader(appFile)) {
            return new Json().fromJson(VerifyAppsList.class, reader);
        } catch (IOException e) {
            throw new ServiceException("Error de I/O al leer la lista de aplicaciones de verificación", e);
        } catch (JsonException e) {
            throw new ServiceException("Error al leer el json de las aplicaciones", e);
        }
    }
}
