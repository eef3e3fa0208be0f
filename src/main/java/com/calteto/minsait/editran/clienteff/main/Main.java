/*
 * Command-line entry point that checks the license, reads options into local variables, validates
 * them and then runs either signing or verification. Steps run in a fixed order: checkLicense, the
 * argument loop, verifyParameters, provider registration, then one controller. Failures end the
 * process with an exit code: 3 for the license, 1 for bad parameters, the exception's own getCode
 * for an ApplicationException (6 for ProfileInvalidSignException) and 9 for any other exception.
 */
package com.calteto.minsait.editran.clienteff.main;

import API.LicAPI;
import API.LicAPImsg;

import com.calteto.minsait.editran.clienteff.controller.SignController;
import com.calteto.minsait.editran.clienteff.controller.VerifyController;
import com.calteto.minsait.editran.clienteff.exception.ApplicationException;
import com.calteto.minsait.editran.clienteff.model.RequestFunction;
import com.calteto.mmdd.editran.util.RegisterProviders;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Clase Main del Cliente de firma/verificación.
 */
public class Main {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Version string passed to the license API in checkLicense.
     */
    private static final String VERSION = "7.0.0";

    public static void main(String[] args) {
        
        // Each option variable stays null until its flag appears. Null means the flag was absent,
        // while an empty string or list means it was given without a value; verifyParameters
        // treats these two cases differently.
        RequestFunction function = null;
        String appName = null;
        List<String> filesInPaths = null;
        List<String> aliases = null;
        String fileOutPath = null;
        String editranFile = null;
        
        LOGGER.debug("Comprobación de licencia");

        // The license is checked before any argument is read, so an invalid license exits with
        // code 3 even when the arguments are also wrong.
        if (!checkLicense()) {
            LOGGER.error("Error 3. Licencia no válida o no instalada. Consulte el log para más información");
            System.exit(3);
        }

        LOGGER.debug("Lectura de parámetros");

        // Options may come in any order, and a repeated flag overwrites the earlier value, so
        // '-firma -verifica' selects verification. Unknown arguments are only logged.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-firma":
                    LOGGER.debug("Parámetro -firma");
                    function = RequestFunction.SIGN;
                    break;
                case "-verifica":
                    LOGGER.debug("Parámetro -verifica");
                    function = RequestFunction.VERIFICATION;
                    break;
                case "-aplicacionff":
                    LOGGER.debug("Parámetro -aplicacionff");
                    // Value options advance i to consume the next argument. At the end of args the
                    // value becomes an empty string, which verifyParameters rejects.
                    i++;
                    if (i >= args.length) {
                        appName = "";
                    } else {
                        appName = args[i];
                    }
                    break;
                case "-fichero":
                    LOGGER.debug("Parámetro -fichero");
                    filesInPaths = new ArrayList<>();
                    // Takes every following argument until one that starts with '-'. For 'a.txt
                    // b.txt -alias x' the list is [a.txt, b.txt] and i stops on b.txt, so the
                    // outer i++ lands on -alias. A path beginning with '-' would be read as an
                    // option.
                    for (; (i + 1) < args.length && !args[i + 1].startsWith("-"); i++) {
                        filesInPaths.add(args[i + 1]);
                    }
                    break;
                case "-alias":
                    LOGGER.debug("Parámetro -alias");
                    i++;
                    // Comma-separated: "a,b" gives [a, b]. Arrays.asList returns a fixed-size
                    // list. With no value the list stays empty and is rejected later.
                    aliases = i >= args.length ? new ArrayList<>() : Arrays.asList(args[i].split(","));
                    break;
                case "-destino":
                    LOGGER.debug("Parámetro -destino");
                    i++;
                    if (i >= args.length) {
                        fileOutPath = "";
                    } else {
                        fileOutPath = args[i];
                    }
                    break;
                case "-listaFicheros":
                    LOGGER.debug("Parámetro -listaFicheros");
                    i++;
                    if (i >= args.length) {
                        editranFile = "";
                    } else {
                        editranFile = args[i];
                    }
                    break;
                default:
                    LOGGER.warn("Parámetro {} no reconocido.", args[i]);
            }
        }
        
        // Verificación de parámetros
        
        LOGGER.debug("Verificación de parámetros");

        // verifyParameters has already logged the reason for any rejection, so only the exit code
        // is set here.
        if (!verifyParameters(function, appName, filesInPaths, aliases, fileOutPath, editranFile)) {
            System.exit(1);
        }
        
        List<Provider> pkcs11Providers = new ArrayList<>();
        
        // Provider registration runs only after validation succeeds, so a bad command line exits
        // before it.
        RegisterProviders.register();
        
        // Proceso de firma/verificación

        if (function.equals(RequestFunction.SIGN)) {
            LOGGER.debug("Modo: firma");

            try {
                SignController signController = new SignController(pkcs11Providers);
                // Without -aplicacionff, the files, aliases and optional output directory from the
                // command line drive signing. With it, only the files and aliases are passed, and
                // -destino is not used.
                if (appName == null) {
                    signController.signWithoutApplication(filesInPaths, aliases, fileOutPath);
                } else {
                    signController.signWithApplication(appName, filesInPaths, aliases);
                }
                LOGGER.info("Proceso de firma finalizado correctamente");
            } catch (ApplicationException e) {
                LOGGER.error("Proceso de firma finalizado con errores", e);
                System.exit(e.getCode());
            } catch (Exception e) {
                LOGGER.error("Error inesperado durante el proceso de firma. " +
                        "Revise el log para más información", e);
                System.exit(9);
            } finally {
                //Limpiamos los instalados.
                for (Provider provider : pkcs11Providers) {
                    // Each provider in pkcs11Providers is removed by name from the JVM-wide
                    // Security list after the signing try block.
                    Security.removeProvider(provider.getName());
                }
            }
        } else {
            try {
                LOGGER.debug("Modo: verificación");
                
                VerifyController verifyController = new VerifyController();
                // -listaFicheros takes precedence: when a file list path is given, any -fichero
                // values are not passed to the controller.
                if (editranFile == null) {
                    verifyController.verify(appName, filesInPaths);
                } else {
                    verifyController.verifyFromEditran(appName, editranFile);
                }

                LOGGER.info("Proceso de verificación finalizado correctamente");
        
            } catch (ApplicationException e) {
                LOGGER.error("Proceso de verificación finalizado con errores", e);
                System.exit(e.getCode());
            } catch (Exception e) {
                LOGGER.error("Error inesperado durante el proceso de verificación. " +
                        "Revise el log para más información", e);
                System.exit(9);
            }
        }

    }

    /**
     * Comprobación del estado y validez de la licencia
     *
     * @return Resultado de la comprobación
     */
    private static boolean checkLicense() {
        // Returns false instead of throwing, so a failure in initLicense or in the feature check
        // both lead main to exit with code 3.
        LicAPI licAPI = LicAPImsg.open();

        boolean init = false;

        try {
            init = licAPI.initLicense(VERSION, null, "");
        } catch (Exception e) {
            LOGGER.error("Error al inicializar la licencia", e);
            return false;
        }

        if (init) {
            try {
                // The feature query's boolean is returned as is; only an exception from it is
                // logged here.
                return licAPI.featureStrOK("EditranSignatureRequests", "*", null, null);
            } catch (Exception e) {
                LOGGER.error("Feature necesaria no encontrada", e);
                return false;
            }
        } else {
            LOGGER.error("La licencia no ha podido inicializarse");
            return false;
        }
    }

    /**
     * Verificación de parámetros de entrada y salida del programa.
     *
     * @param function   Función a realizar: firma o verificación.
     * @param appName    Nombre de aplicación.
     * @param filesInPaths  Rutas a ficheros de entrada.
     * @param aliases    Lista de alias.
     * @param fileOutPath   Ruta al directorio de salida.
     * @param editranFilePath Ruta a fichero generado por Editran.
     * @return Resultado de la verificación.
     */
    private static boolean verifyParameters(RequestFunction function, String appName,
                                            List<String> filesInPaths, List<String> aliases,
                                            String fileOutPath, String editranFilePath) {
        // Checks run in a fixed order and return at the first failure, so only one error is logged
        // per run. An -aplicacionff flag given with an empty value is rejected in both modes.
        if (function == null) {
            LOGGER.error("Falta parámetro -firma o -verifica");
            return false;
        } else if (appName != null && appName.isEmpty()) {
            LOGGER.error("No se ha pasado ningún valor al parámetro -aplicacionff");
            return false;
        }

        if (function.equals(RequestFunction.SIGN)) {
            // In sign mode, -fichero and -alias are mandatory only when no application is named.
            // If they are present, they must still be non-empty.
            if (appName == null && filesInPaths == null) {
                LOGGER.error("Falta parámetro -fichero");
                return false;
            } else if (filesInPaths != null && filesInPaths.isEmpty()) {
                LOGGER.error("No se ha pasado ningún valor al parámetro -fichero");
                return false;
            }
            
            if (appName == null && aliases == null) {
                LOGGER.error("Falta parámetro -alias");
                return false;
            } else if (aliases != null && aliases.isEmpty()) {
                LOGGER.error("No se ha pasado ningún valor al parámetro -alias");
                return false;
            }

            if (fileOutPath != null) {
                if (fileOutPath.isEmpty()) {
                    LOGGER.error("No se ha pasado ningún valor al parámetro -destino");
                    return false;
                }

                // -destino must name an existing directory; a regular file at that path is
                // rejected with its own message.
                Path fileOut = Paths.get(fileOutPath);
                if (Files.notExists(fileOut)) {
                    LOGGER.error("El directorio de salida {} no existe", fileOutPath);
                    return false;
                } else if (!Files.isDirectory(fileOut)) {
                    LOGGER.error("El directorio de salida {} no es un directorio", fileOutPath);
                    return false;
                }
            }
        } else {
            // Verification always needs an application name. -fichero stays optional here, and
            // -alias and -destino are not checked.
            if (appName == null) {
                LOGGER.error("Falta parámetro -aplicacionff");
                return false;
            } else if (filesInPaths != null && filesInPaths.isEmpty()) {
                LOGGER.error("No se ha pasado ningún valor al parámetro -fichero");
                return false;
            }

            if (editranFilePath != null) {
                if (editranFilePath.isEmpty()) {
                    LOGGER.error("No se ha pasado ningún valor al parámetro -listaFicheros");
                    return false;
                }

                // The file list must exist and be a regular file, so a directory path fails the
                // second test.
                Path editranFile = Paths.get(editranFilePath);
                if (Files.notExists(editranFile)) {
                    LOGGER.error("La lista de ficheros de Editran no existe");
                    return false;
                }
                if (!Files.isRegularFile(editranFile)) {
                    LOGGER.error("La lista de ficheros de Editran no es un fichero");
                    return false;
                }
            }
        }

        return true;
    }

}
