/*
 * Resolves a configured application by name, collects the signed files to check, and verifies each
 * one in parallel with one VerifyTask per file on a cached thread pool. Both entry points first
 * create the TMP.XD control directory under the application's data directory, and each task gets
 * it as the place for its control file. Tasks report failures only by putting an exception into a
 * synchronized map keyed by file name. After the pool terminates, checkResults logs every file's
 * outcome, and the caller rethrows one stored exception if any file failed.
 */
package com.calteto.minsait.editran.clienteff.controller;

import com.calteto.minsait.editran.clienteff.exception.ApplicationException;
import com.calteto.minsait.editran.clienteff.exception.ConfigurationException;
import com.calteto.minsait.editran.clienteff.exception.FileCreationException;
import com.calteto.minsait.editran.clienteff.exception.ProfileException;
import com.calteto.minsait.editran.clienteff.exception.ServiceException;
import com.calteto.minsait.editran.clienteff.exception.SignException;
import com.calteto.minsait.editran.clienteff.model.App;
import com.calteto.minsait.editran.clienteff.model.SignAppsList;
import com.calteto.minsait.editran.clienteff.model.VerifyApp;
import com.calteto.minsait.editran.clienteff.model.VerifyAppsList;
import com.calteto.minsait.editran.clienteff.service.AppsService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VerifyController {

	private VerifyAppsList verifyApps;
	private SignAppsList signApps;
	private AppsService appsService;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * A ServiceException from loading either application list is rewrapped as
	 * ConfigurationException, so no controller exists without both lists.
	 */
	public VerifyController() throws ConfigurationException {
		this.appsService = new AppsService();

		LOGGER.debug("Creación del controlador de verificación");

		try {
			this.verifyApps = this.appsService.getVerifyApps();
		} catch (ServiceException e) {
			throw new ConfigurationException("Error al obtener las aplicaciones de verificación.", e);
		}

		try {
			this.signApps = this.appsService.getSignApps();
		} catch (ServiceException e) {
			throw new ConfigurationException("Error al obtener las aplicaciones de firma.", e);
		}
	}

	/**
	 * Verifies the named files, or the glob matches, from the application's sign directory. Throws
	 * on an unknown application, when no regular file remains, or with one of the per-file errors.
	 */
	public void verify(String appName, List<String> fileNames) throws ApplicationException {
		LOGGER.debug("Obtención de la aplicación");

		// Verification applications take precedence. If a name is in both lists, it resolves to
		// the verification one, and only that kind gets an XAdES policy and rule checks in
		// VerifyTask.
		App app = this.verifyApps.findApp(appName);
		if (app == null) {
			LOGGER.debug("Verificación de aplicación de firma");

			app = this.signApps.findApp(appName);
			if (app == null) {
				throw new ProfileException("La aplicación " + appName + " no existe.");
			}
		}

		LOGGER.debug("Creación de la carpeta TMP.XD");

		Path controlDirectory = Paths.get(app.getDataDirectory(), "TMP.XD");
		try {
			// Files.createDirectory creates only the last level, so the data directory must
			// already exist; an existing TMP.XD is reused.
			if (!Files.exists(controlDirectory)) {
				Files.createDirectory(controlDirectory);
			}
		} catch (IOException e) {
			throw new FileCreationException("Error al crear el directorio TMP.XD en " + app.getDataDirectory(), e);
		}

		LOGGER.debug("Obtención de la lista de ficheros a verificar");

		List<String> filesIn = new ArrayList<>();
		Path fullPath;
		// Because && binds tighter than ||, globbing applies to a null list or to a single name
		// containing * or ?. For example, ["*.xsig"] is matched against the sign directory, while
		// ["a", "b*"] is taken as two literal names.
		if (fileNames == null || fileNames.size() == 1 && (fileNames.get(0).contains("*") || fileNames.get(0).contains("?"))) {
			Path directoryPath = Paths.get(app.getSignDirectory());

			// A null list uses the pattern *, which matches every entry; directories among the
			// matches are skipped with a warning.
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(directoryPath, (fileNames == null) ? "*" : fileNames.get(0))) {
				for (Path path : stream) {
					if (Files.isRegularFile(path)) {
						filesIn.add(path.toString());
					} else {
						LOGGER.warn("El fichero {} no existe o es un directorio. Se ignorará", path);
					}
				}
			} catch (IOException e) {
				throw new SignException("Error de I/O al acceder al directorio de firmas", e);
			}
		} else {
			// Missing names and directories are skipped with a warning instead of failing the
			// whole call.
			for (String fileName : fileNames) {
				fullPath = Paths.get(app.getSignDirectory(), fileName);

				if (Files.isRegularFile(fullPath)) {
					filesIn.add(fullPath.toString());
				} else {
					LOGGER.warn("El fichero {} no existe o es un directorio. Se ignorará", fullPath);
				}
			}
		}
		if (filesIn.isEmpty()) {
			throw new SignException("El directorio de firmas está vacío");
		}
		
		LOGGER.debug("Lanzamiento de las tareas de verificación");

		ExecutorService executor = Executors.newCachedThreadPool();
		// Pool threads write into this map, hence the synchronized wrapper; a file with no entry
		// counts as verified.
		Map<String, ApplicationException> errors = Collections.synchronizedMap(new HashMap<>());
		for (String fileIn : filesIn) {
			VerifyTask task = new VerifyTask(app, fileIn, controlDirectory.toString(), errors);
			executor.execute(task);
		}
		
		// After shutdown no new tasks are accepted, and the loop below spins until every submitted
		// task has finished, so checkResults sees all results.
		executor.shutdown();
		while (!executor.isTerminated());

		LOGGER.debug("Comprobación de resultados");

		boolean allCorrect = this.checkResults(app, filesIn, errors);
		if (!allCorrect) {
			// Which error is rethrown depends on the HashMap's iteration order, not on file order;
			// the others are only logged.
			throw errors.values().stream().findFirst().get();
		}
	}

	/**
	 * Same flow as verify, but files come one path per line from the list file, are used as given
	 * without the sign directory, and only verification applications are accepted.
	 */
	public void verifyFromEditran(String appName, String fileListPath) throws ApplicationException {
		LOGGER.debug("Verificación con lista de ficheros de Editran");

		LOGGER.debug("Obtención de la aplicación");
		VerifyApp app = this.verifyApps.findApp(appName);
		if (app == null) {
			throw new ProfileException("La aplicación " + appName + " no existe"); 
		}

		LOGGER.debug("Creación de la carpeta TMP.XD");
		Path controlDirectory = Paths.get(app.getDataDirectory() + File.separator + "TMP.XD");
		try {
			if (!Files.exists(controlDirectory)) {
				Files.createDirectory(controlDirectory);
			}
		} catch (IOException e) {
			throw new FileCreationException("Error al crear el directorio TMP.XD en " + app.getDataDirectory(), e);
		}

		List<String> filesIn = new ArrayList<>();
		LOGGER.debug("Lectura de la lista de ficheros de Editran");
		// The executor and error map live inside this try, so an I/O error while reading lines is
		// reported as SignException.
		try (final BufferedReader reader = new BufferedReader(new FileReader(fileListPath))) {
			ExecutorService executor = Executors.newCachedThreadPool();
			Map<String, ApplicationException> errors = Collections.synchronizedMap(new HashMap<>());
			String line = reader.readLine();
			if (line == null) {
				throw new SignException("La lista de ficheros de Editran está vacía");
			}
			LOGGER.debug("Lanzamiento de las tareas de verificación");
			while (line != null) {
				if (!Files.isRegularFile(Paths.get(line))) {
					LOGGER.warn("El fichero {} no existe o es un directorio. Se ignorará", line);
				}
				VerifyTask task = new VerifyTask(app, line, controlDirectory.toString(), errors);
				executor.execute(task);
				filesIn.add(line);
				line = reader.readLine();
			}
			executor.shutdown();
			while (!executor.isTerminated());

			LOGGER.debug("Comprobación de resultados");
			boolean allCorrect = this.checkResults(app, filesIn, errors);
			if (!allCorrect) {
				throw errors.values().stream().findFirst().get();
			}
		} catch (IOException e) {
			throw new SignException("Error de I/O al leer la lista de ficheros de Editran", e);
		}
	}

	/**
	 * Logs one entry per file in list order and returns false if any file has an error. Lookup
	 * uses the exact strings passed to the tasks, so the map keys must match them character for
	 * character.
	 */
	public boolean checkResults(App app, List<String> files, Map<String, ApplicationException> errors) {
		boolean allCorrect = true;
		String message;
		ApplicationException error;
		for (String file : files) {
			message = "La verificación del fichero " + file + " de la aplicación " + app.getName();
			error = errors.get(file);
			if (error == null) {
				LOGGER.info("{} ha resultado correcta.", message);
			} else {
				allCorrect = false;
				LOGGER.error(message + " ha resultado errónea.", error);
			}
		}

		return allCorrect;
	}

}
