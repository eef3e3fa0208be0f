package com.calteto.minsait.editran.clienteff.controller;

import com.calteto.minsait.editran.clienteff.exception.ApplicationException;
import com.calteto.minsait.editran.clienteff.exception.ConfigurationException;
import com.calteto.minsait.editran.clienteff.exception.ProfileException;
import com.calteto.minsait.editran.clienteff.exception.ServiceException;
import com.calteto.minsait.editran.clienteff.exception.SignException;
import com.calteto.minsait.editran.clienteff.model.LocalUser;
import com.calteto.minsait.editran.clienteff.model.LocalUsersList;
import com.calteto.minsait.editran.clienteff.model.SignApp;
import com.calteto.minsait.editran.clienteff.model.SignAppsList;
import com.calteto.minsait.editran.clienteff.model.Signer;
import com.calteto.minsait.editran.clienteff.service.AppsService;
import com.calteto.minsait.editran.clienteff.service.UsersService;
import com.calteto.mmdd.editran.util.CertFirmante;
import com.calteto.mmdd.editran.util.DatosOpcionalesFirmante;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Clase que se encarga de ejecutar los procesos de firma y contrafirma de los
 * documentos.
 * <p>
 * La firma se puede realizar con una aplicación definida o sin aplicación.
 */
public class SignController {

	/**
	 * Usuarios locales. Se mantiene una lista para acceder a ellos.
	 */
	private LocalUsersList localUsers;

	/**
	 * Servicio de usuarios para la carga de los usuarios, etc.
	 */
	private UsersService usersService = new UsersService();
	/**
	 * Servicio de configuración de las aplicaciones de firma.
	 */
	private AppsService appsService = new AppsService();

	/**
	 * Lista de los providers PKCS #11.
	 */
	private List<Provider> pkcs11Providers;

	/**
	 * Logger de la clase.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constructor de los controladores de firma.
	 * <p>
	 * Carga en memoria los usuarios.
	 * 
	 * @param pkcs11Providers Lista de providers de PKCS #11. Para tener disponible
	 *                        el proveedor para los diferentes firmantes.
	 * @throws ConfigurationException Si no existe el fichero de usuarios, el
	 *                                formato es incorrecto o no se puede acceder a
	 *                                los datos.
	 */
	public SignController(List<Provider> pkcs11Providers) throws ConfigurationException {
		// The list is kept by reference and handed to every SignTask, which appends the PKCS #11
		// providers it opens so their sessions can be closed later.
		LOGGER.debug("Creación del controlador de firma");
		this.pkcs11Providers = pkcs11Providers;
		// Obtenemos la lista de usuarios
		try {
			// localUsers is assigned only here, so every lookup in getFirmantes uses the list
			// loaded when the controller was built.
			localUsers = usersService.getLocalUsers();
		} catch (ServiceException e) {
			throw new ConfigurationException("Error al obtener los usuarios.", e);
		}
	}

	/**
	 * Firma de documentos sin aplicación. Las firmas de todos los documentos y con
	 * los mismos usuarios se hace con sesiones diferentes.
	 * <p>
	 * Si un documento es incorrecto, el resto se firman normalmente.
	 * 
	 * @param filesIn  Ficheros a firmar.
	 * @param aliases  Lista de alias de los usuarios que firmarán todos los
	 *                 documentos.
	 * @param fileOut  Directorio donde guardar los documentos firmados. Si no se
	 *                 pone, se crean junto al original con la extensión
	 *                 correspondiente.
	 * @throws ApplicationException Se genera una con el error más importante, cada
	 *                              excepción tendrá el motivo.
	 */
	public void signWithoutApplication(List<String> filesIn, List<String> aliases, String fileOut)
			throws ApplicationException {
		LOGGER.debug("Firma sin aplicación");

		LOGGER.debug("Obtener parámetros por defecto");
		SignApp app;
		try {
			// Without an application, the default app supplies the sign mode, XAdES template and
			// revocation check; checkResults leaves the application out of its messages when the
			// app name is null.
			app = appsService.getDefaultApp();
		} catch (ServiceException e) {
			throw new ConfigurationException("Error al obtener los parametros de firma por defecto", e);
		}

		LOGGER.debug("Obtener firmantes");
		// With no application signers, getSigners builds one Signer per alias without any
		// membership check; aliases must not be null here, since getSigners would then return
		// null.
		List<Signer> signers = getSigners(aliases, null);
		// Signers and certificates are resolved before any file is checked, so an unknown alias
		// fails the whole call even when every file is valid.
		List<CertFirmante> firmantes = getFirmantes(signers);

		LOGGER.debug("Comprobar existencia de ficheros");
		// iterator.remove changes the caller's list in place, so filesIn must be modifiable, and
		// the caller sees the pruned list afterwards.
		for (Iterator<String> iterator = filesIn.iterator(); iterator.hasNext();) {
			String fileIn = iterator.next();
			Path path = Paths.get(fileIn);
			// Se comprueba si es un fichero
			if (!Files.isRegularFile(path)) {
				LOGGER.warn("El fichero {} no existe o es un directorio. Se ignorará", fileIn);
				iterator.remove();
			}
		}
		// Se comprueba que hay ficheros
		if (filesIn.isEmpty()) {
			throw new SignException("No hay ficheros para firmar");
		}

		LOGGER.debug("Lanzar tareas de firma");
		// One task per file in a cached pool, so all files are signed at the same time with no
		// upper bound on threads.
		ExecutorService executor = Executors.newCachedThreadPool();
		// Tasks write from pool threads, hence the synchronized map; it is keyed by input path, so
		// a duplicated path shares one entry and the last write wins.
		Map<String, ApplicationException> errors = Collections.synchronizedMap(new HashMap<>());
		for (String fileIn : filesIn) {
			// A null fileOut puts each signed file next to its original; false selects the branch
			// in SignTask that checks for .xsig or .p7b inputs.
			SignTask task = new SignTask(app, fileIn, fileOut, firmantes, this.pkcs11Providers, errors, false);
			executor.execute(task);
		}
		// shutdown only stops new submissions; the empty loop spins until every queued task has
		// ended, with no timeout.
		executor.shutdown();
		while (!executor.isTerminated()) {
		}

		LOGGER.debug("Comprobar resultados");
		boolean allCorrect = checkResults(app, filesIn, signers, errors);
		// One failed file makes the whole call throw even though the others were signed; the
		// exception thrown is the first in HashMap iteration order, not the first failure in time.
		if (!allCorrect) {
			// Se lanza una de las excepciones cuando hay algún documento con error
			throw errors.values().stream().findFirst().get();
		}
	}

	/**
	 * Firma de documentos con la aplicación. Las firmas de todos los documentos y
	 * con los mismos usuarios se hace con sesiones diferentes.
	 * <p>
	 * Si un documento es incorrecto, el resto se firman normalmente.
	 * 
	 * @param appName   Nombre de la aplicación que tiene la configuración de
	 *                  firma.
	 * @param fileNames Ficheros a firmar o máscara de los ficheros a firmar (solo
	 *                  en el caso de que sea un único elemento). Si no se pone, se
	 *                  firmarán todos los ficheros del directorio.
	 * @param aliases   Lista de alias de los usuarios que firmarán todos los
	 *                  documentos. En caso de que no se ponga, se usarán los
	 *                  usuarios definidos en la aplicación.
	 * @throws ApplicationException Se genera una con el error más importante, cada
	 *                              excepción tendrá el motivo.
	 */
	public void signWithApplication(String appName, List<String> fileNames, List<String> aliases)
			throws ApplicationException {
		LOGGER.debug("Firma con aplicación");

		SignAppsList apps = null;
		LOGGER.debug("Obtener aplicaciones de firma");
		try {
			apps = appsService.getSignApps();
		} catch (ServiceException e) {
			throw new ConfigurationException("Error al obtener las aplicaciones", e);
		}

		LOGGER.debug("Buscar aplicación de firma {}", appName);
		SignApp app = apps.findApp(appName);

		if (app == null) {
			throw new ProfileException("La aplicación " + appName + " no existe");
		}

		LOGGER.debug("Obtener lista de ficheros a firmar");
		// Null fileNames means every regular file in the data directory ("*"); a single entry
		// containing * or ? is a glob. With several entries, wildcards are taken literally, so
		// ["a.xml", "b*.xml"] looks for a file named b*.xml.
		List<String> filesIn = new ArrayList<>();
		// Se comprueba que son query
		if (fileNames == null || (fileNames.size() == 1 && (fileNames.get(0).contains("*") || fileNames.get(0).contains("?")))) {
			// Se obtienen los ficheros en el directorio data según la query
			Path directoryPath = Paths.get(app.getDataDirectory());
			// La query genera un único elemento, si no hay query se envía un comodín
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(directoryPath, fileNames == null ? "*" : fileNames.get(0))) {
				// The directory stream does not descend into subdirectories, and directories
				// matching the glob are skipped.
				for (Path path : stream) {
					// Se comprueba si es un fichero
					if (Files.isRegularFile(path)) {
						filesIn.add(path.toString());
					}
				}
			} catch (IOException e) {
				throw new SignException("Error de I/O al leer el directorio de datos", e);
			}
		} else {
			// Se obtiene la referencia a los ficheros indicados, salvo que tenga comodines
			fileNames.forEach(fileName -> {
				// Names are resolved inside the data directory; missing ones are dropped without a
				// warning, unlike the path without an application.
				Path fullPath = Paths.get(app.getDataDirectory(), fileName);
				if (Files.isRegularFile(fullPath)) {
					filesIn.add(fullPath.toString());
				}
			});
		}
		// Se comprueba que hay ficheros
		if (filesIn.isEmpty()) {
			throw new SignException("No hay ficheros a firmar");
		}

		// Se obtienen los firmantes
		LOGGER.debug("Obtener firmantes");
		// Null aliases means the application's own signers; otherwise each alias must belong to
		// the application.
		List<Signer> signers = getSigners(aliases, app.getUsers());
		List<CertFirmante> firmantes = getFirmantes(signers);

		LOGGER.debug("Lanzar tareas de firma");
		ExecutorService executor = Executors.newCachedThreadPool();
		Map<String, ApplicationException> errors = Collections.synchronizedMap(new HashMap<>());
		for (String fileIn : filesIn) {
			// A null fileOut makes SignTask write into the app's sign directory; true makes an
			// existing signed file count as a counter-signature.
			SignTask task = new SignTask(app, fileIn, null, firmantes, pkcs11Providers, errors, true);
			executor.execute(task);
		}
		executor.shutdown();
		while (!executor.isTerminated()) {
		}

		LOGGER.debug("Comprobar resultados");
		boolean allCorrect = checkResults(app, filesIn, signers, errors);
		if (!allCorrect) {
			// Se lanza una de las excepciones cuando hay algún documento con error
			throw errors.values().stream().findFirst().get();
		}

	}

	/**
	 * Devuelve la lista de usuarios firmantes.
	 * <p>
	 * Se obtienen los usuarios a aplicar las firmas/contrafirmas, en el caso de que
	 * se apliquen los de la aplicación, se devuelven directamente.
	 * 
	 * @param aliases    Lista de alias de los usuarios que deben firmar.
	 *                   Opcionalmente null (se devuelven los firmantes de la
	 *                   aplicación).
	 * @param appSigners Lista de los firmantes de la aplicación. Opcionalmente null
	 *                   (sin aplicación, se obtienen los usuarios directamente).
	 * @return Lista DEFINITIVA de los firmantes que deben aplicar los documentos.
	 * @throws ProfileException Si se quiere firmar con un usuario que no es de la
	 *                          aplicación.
	 */
	public List<Signer> getSigners(List<String> aliases, List<Signer> appSigners) throws ProfileException {
		// Se devuelve directamente
		if (aliases == null) {
			// appSigners is returned as is, so the result is null when both arguments are null.
			return appSigners;
		}
		List<Signer> signers = new ArrayList<>();
		// Firmando con aplicación
		if (appSigners != null) {
			for (String alias : aliases) {
				// Exact, case-sensitive name match; a repeated alias yields the same signer twice.
				Signer signer = appSigners.stream().filter(appSigner -> appSigner.getName().equals(alias)).findAny()
						.orElse(null);
				if (signer == null) {
					throw new ProfileException("El usuario " + alias + " no está asociado a la aplicación.");
				}
				signers.add(signer);
			}
		} else {
			// Nothing is checked here; getFirmantes rejects names missing from the local users.
			aliases.forEach(alias -> signers.add(new Signer(alias)));
		}
		return signers;
	}

	/**
	 * Obtiene los certificados firmantes.
	 * <p>
	 * A partir de la lista de firmantes, se obtienen los certificados firmantes
	 * correspondientes a partir de los usuarios locales.
	 * 
	 * @param signers Lista de firmantes.
	 * @return Lista de los certificados firmantes.
	 * @throws ProfileException Si falta un usuario indicado.
	 */
	public List<CertFirmante> getFirmantes(List<Signer> signers) throws ProfileException {
		List<CertFirmante> firmantes = new ArrayList<>();
		// Se recorren todos los firmantes y contrafirmantes en el sistema
		CertFirmante contraFirmante;
		// firmantes keeps the order of signers; getSignersKeys relies on that order to pair each
		// certificate with its keys.
		for (Signer signer : signers) {
			LocalUser user = localUsers.findUser(signer.getName());
			if (user == null) {
				throw new ProfileException("El usuario " + signer.getName() + " no existe.");
			}
			// Reset on every pass so one signer's counter-signer never carries over to the next.
			contraFirmante = null;
			// Para el contrafirmante se repite el proceso.
			if (signer.getCounterSigner() != null && !signer.getCounterSigner().isEmpty()) {
				// A null or empty counter-signer name means no counter-signature.
				LocalUser counterUser = localUsers.findUser(signer.getCounterSigner());
				if (counterUser == null) {
					throw new ProfileException("El usuario contrafirmante " + signer.getCounterSigner() + " no existe.");
				}
				// The counter-signer carries no counter-signer of its own, so nesting stops at one
				// level.
				contraFirmante = new CertFirmante(counterUser.getKeyStorePath(), counterUser.getCertificateAlias(),
						null, null, new DatosOpcionalesFirmante(null, null, null, null, null, null));
			}
			firmantes.add(new CertFirmante(user.getKeyStorePath(), user.getCertificateAlias(), null, contraFirmante,
					new DatosOpcionalesFirmante(null, null, null, null, null, null)));
		}
		return firmantes;
	}

	/**
	 * Comprueba los resultados de las firmas de los ficheros.
	 * 
	 * @param app     Aplicación de la firma. Si su nombre es null, la firma es sin
	 *                aplicación.
	 * @param files   Lista de los ficheros a firmar pedidos inicialmente.
	 * @param signers Firmantes con los que se firman los ficheros.
	 * @param errors  Errores generados en el proceso de firma. Si no hay errores
	 *                está vacío.
	 * @return <code>true</code> si todos los ficheros se han firmado correctamente.
	 *         <code>false</code> si algún fichero ha tenido errores.
	 */
	public boolean checkResults(SignApp app, List<String> files, List<Signer> signers,
			Map<String, ApplicationException> errors) {
		boolean allCorrect = true;
		for (String file : files) {
			String message = "La firma del fichero " + file;
			if (app.getName() != null) {
				message += " de la aplicación " + app.getName();
			}
			message += " por usuario(s) " + signers;
			// Si no hay errores
			ApplicationException e = errors.get(file);
			// Any file without an entry in errors counts as correct.
			if (e == null) {
				LOGGER.info("{} ha finalizado correctamente.", message);
			} else {
				allCorrect = false;
				LOGGER.error("{} ha fallado", message);
				LOGGER.error(e);
			}
		}
		return allCorrect;
	}
}
