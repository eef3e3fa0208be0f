/*
 * Verifies one signed file and records the outcome. run builds a Request from fixed verification
 * settings and the trust-store configuration, points it at the signed file and its data file, and
 * runs PKCS#7 or XAdES validation according to the application's sign mode. The signer DNs it
 * collects then go through the certificate check in Peticion.verificacionOcspCrl. After that, rule
 * validation applies for verification applications, and a match against the configured signers'
 * certificates applies for signing applications. A .ctrl file holding the return code, message and
 * DNs is written on success and on signature or rule failure. run never throws; failures land in
 * the shared errors map under the file name.
 */
package com.calteto.minsait.editran.clienteff.controller;

import com.calteto.minsait.editran.clienteff.exception.ApplicationException;
import com.calteto.minsait.editran.clienteff.exception.ConfigurationException;
import com.calteto.minsait.editran.clienteff.exception.FileCreationException;
import com.calteto.minsait.editran.clienteff.exception.ProfileInvalidSignException;
import com.calteto.minsait.editran.clienteff.exception.ServiceException;
import com.calteto.minsait.editran.clienteff.exception.VerifyException;
import com.calteto.minsait.editran.clienteff.model.App;
import com.calteto.minsait.editran.clienteff.model.Decompress;
import com.calteto.minsait.editran.clienteff.model.Decrypt;
import com.calteto.minsait.editran.clienteff.model.Language;
import com.calteto.minsait.editran.clienteff.model.LocalUser;
import com.calteto.minsait.editran.clienteff.model.LocalUsersList;
import com.calteto.minsait.editran.clienteff.model.RemoteUsersList;
import com.calteto.minsait.editran.clienteff.model.RequestFunction;
import com.calteto.minsait.editran.clienteff.model.SignApp;
import com.calteto.minsait.editran.clienteff.model.SignMode;
import com.calteto.minsait.editran.clienteff.model.Signer;
import com.calteto.minsait.editran.clienteff.model.VerifyApp;
import com.calteto.minsait.editran.clienteff.service.UsersService;
import com.calteto.minsait.editran.clienteff.util.Strings;
import com.calteto.mmdd.editran.main.Peticion;
import com.calteto.mmdd.editran.sign.GestionKeys;
import com.calteto.mmdd.editran.util.CertFirmante;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.MapaOID;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.util.Rijndael;
import com.calteto.mmdd.editran.validate.VerificaPKCS7;
import com.calteto.mmdd.editran.validate.VerificaXAdES;
import com.calteto.mmdd.editran.validate.rules.ValidadorReglas;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

public class VerifyTask implements Runnable {

	private App app;
	private String fileName;
	private String controlDirectory;
	/**
	 * Shared with the controller and every other task of the run; this task only ever uses its own
	 * fileName as key.
	 */
	private Map<String, ApplicationException> errors;

	private MapaOID mapaOID;
	private UsersService usersService;
	/**
	 * createCtrlFile marks each DN S or N according to whether it is found in this list.
	 */
	private RemoteUsersList users;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Loads remote users eagerly, so a configuration problem surfaces on the controller's thread
	 * when the task is created, not inside the pool.
	 */
	public VerifyTask(App app, String fileName, String controlDirectory, Map<String, ApplicationException> errors) throws ConfigurationException {
		this.mapaOID = new MapaOID();
		this.usersService = new UsersService();
		this.app = app;
		this.fileName = fileName;
		this.controlDirectory = controlDirectory;
		this.errors = errors;

		try {
			this.users = this.usersService.getRemoteUsers();
		} catch (ServiceException e) {
			throw new ConfigurationException("Error al obtener los usuarios.", e);
		}
	}

	@Override
	public void run() {
		try {
			LOGGER.debug("Carga de la petición");
			final Request request = loadRequest();
			request.setModoFirma(this.app.getSignMode().getCode());
			request.setNameFileIn(this.fileName);

			// Only verification applications carry an XAdES policy and a rules file; the rules
			// path is the admin configuration path plus the application name and the JSON
			// extension.
			if (this.app instanceof VerifyApp) {
				request.setPlantillaOPolitica(((VerifyApp) this.app).getXadesPolicy());
				request.setPathReglas(Strings.ADMIN_CONF_PATH + this.app.getName() + Strings.JSON_EXT);
			}

			// Detached modes get the data file as auxiliary input, while implicit, enveloping,
			// enveloped and attached modes get it as the output file. Unlisted modes set neither.
			switch (this.app.getSignMode()) {
				case XADES_DETACHED_INTERNA_EXPLICITA:
				case XADES_DETACHED_EXTERNA:
				case XADES_ENVELOPING_EXPLICITA:
				case PKCS7_DETACHED:
				case XADES_DETACHED_INTERNA_EXPLICITA_UNFICH:
					request.setNameFileAux(getDataFile(this.app, this.fileName));
					break;
				case XADES_DETACHED_INTERNA_IMPLICITA:
				case XADES_ENVELOPING_IMPLICITA:
				case XADES_ENVELOPED:
				case PKCS7_ATTACHED:
					request.setNameFileOut(getDataFile(this.app, this.fileName));
					break;
				default:
					break;
			}
			
			List<byte[]> dns = new ArrayList<>();
			List<String> dnsString = new ArrayList<>();
			List<X509Certificate> certList = new ArrayList<>();
			List<X509Certificate> rootCertList = new ArrayList<>();
			final Map<X509Certificate, Date> mapCertsAndSignDates = new LinkedHashMap<>();
			final Map<X509Certificate, List<X509Certificate>> mapCertsAndCounterCerts = new LinkedHashMap<>();
			final Map<String, List<String>> counterDns = new LinkedHashMap<>();

			if (this.app.getSignMode().equals(SignMode.PKCS7_ATTACHED) ||
					this.app.getSignMode().equals(SignMode.PKCS7_DETACHED)) {
				LOGGER.debug("Verificación PKCS7");
				// The validator fills dns with byte DNs and fills the certificate lists; the DNs
				// are turned into strings with the platform default charset.
				new VerificaPKCS7().processValidate(request, dns, certList, rootCertList);
				LOGGER.debug("Guardado de los DN");
				for (byte[] byteDn : dns) {
					dnsString.add(new String(byteDn));
				}
			} else {
				LOGGER.debug("Verificación XAdES");
				VerificaXAdES verifica = new VerificaXAdES();
				Document doc = verifica.parsearFicheroEntrada(request, false);
				verifica.verificar(doc, request, mapCertsAndSignDates, mapCertsAndCounterCerts, rootCertList);
	
				LOGGER.debug("Guardado de los DN");
				// XAdES yields certificates rather than DNs, so each signer's subject is formatted
				// as an RFC 1779 name with the OID keyword map. It is kept as bytes and as a
				// string, in the same order as certList.
				for (Map.Entry<X509Certificate, Date> entry : mapCertsAndSignDates.entrySet()) {
					String certDn = entry.getKey().getSubjectX500Principal().getName("RFC1779", mapaOID.gethmap());
					dns.add(certDn.getBytes());
					dnsString.add(certDn);
					certList.add(entry.getKey());
				}

				for (Map.Entry<X509Certificate, List<X509Certificate>> entry : mapCertsAndCounterCerts.entrySet()) {
					List<String> counterDnList = new ArrayList<>();
					for (X509Certificate counterCert : entry.getValue()) {
						counterDnList.add(counterCert.getSubjectX500Principal().getName("RFC1779", mapaOID.gethmap()));
						// A counter-signer inherits the signing date of the certificate it
						// counter-signs, so the later certificate check covers it too. counterDns
						// maps each signer DN to its counter-signer DNs for rule validation.
						mapCertsAndSignDates.put(counterCert, mapCertsAndSignDates.get(entry.getKey()));
					}
					counterDns.put(entry.getKey().getSubjectX500Principal().getName("RFC1779", mapaOID.gethmap()), counterDnList);
				}
			}

			// The ctrl file is written before throwing, so a failed signature still leaves its
			// code and DNs in the control directory.
			if (!isValidationCorrect(request)) {
				createCtrlFile(request, this.fileName, this.controlDirectory, dnsString);
				throw new VerifyException("La firma no es válida: " + request.getErrorMsg());
			}

			LOGGER.debug("Verificación de los certificados");
			Peticion.verificacionOcspCrl(request, mapCertsAndSignDates, rootCertList);
	
			LOGGER.debug("Validación de las reglas (solo aplicación verificación)");
			if (this.app instanceof VerifyApp) {
				// The no-rules result code also counts as failure, even when validarReglas returns
				// true.
				if (!ValidadorReglas.validarReglas(request, certList, dnsString, mapCertsAndCounterCerts, counterDns, true) ||
						request.getRetVal() == Codes.INFO_NO_REGLAS_FICHERO.getCodigo()) {
					createCtrlFile(request, this.fileName, this.controlDirectory, dnsString);
					throw new ProfileInvalidSignException("Validación de reglas fallida: " + request.getErrorMsg());
				}
			}
	
			if (this.app instanceof SignApp) {
				LOGGER.debug("Comprobación de los DN (solo aplicación firma)");
				checkSignersDn(request, (SignApp) this.app, dnsString);
			}
	
			this.createCtrlFile(request, this.fileName, this.controlDirectory, dnsString);
		} catch (ApplicationException e) {
			this.errors.put(this.fileName, e);
		} catch (Exception e) {
			this.errors.put(this.fileName, new VerifyException("Error inesperado", e));
		}
	}

	/**
	 * Starts from a request preset for verifying ASCII input with no decompression, no decryption
	 * and OK codes. It then adds trust settings from the XAdES properties file: the truststore
	 * path and password for a file store, or the library path, CA token and token password for an
	 * HSM. Passwords are stored hex encoded and are trimmed, decoded and decrypted with Rijndael.
	 */
	public Request loadRequest() throws ConfigurationException {
		Request request = new Request();
		request.setFunPet(RequestFunction.VERIFICATION.getCode());
		request.setLengMachOrg(Language.ASCII.getCode());
		request.setZip(Decompress.NO.getCode());
		request.setCifrado(Decrypt.NO.getCode());
		request.setRetProc(Codes.OK.getCodigo());
		request.setRetVal(Codes.OK.getCodigo());
		request.setErrorMsg(Codes.OK.getMensaje());

		try (FileInputStream xadesStream = new FileInputStream(Strings.XADES_CONF_PATH)) {
			Properties properties = new Properties();
			properties.load(xadesStream);

			request.setTipoAlmacen(properties.getProperty("tipoAlmacen"));
			if (request.getTipoAlmacen().equals(Request.TIPO_ALMACEN.FICHERO)) {
				request.setPathTrustStore(properties.getProperty("pathTrustStore"));
				request.setPassTrustStore(Rijndael.decrypt(Hex.decodeHex(properties.getProperty("passTrustStore").trim().toCharArray())));
			} else if (request.getTipoAlmacen().equals(Request.TIPO_ALMACEN.HSM)) {
				request.setPathLibreria(properties.getProperty("pathLibreria"));
				request.setPathTrustStore(properties.getProperty("tokenCA"));
				request.setPassTrustStore(Rijndael.decrypt(Hex.decodeHex(properties.getProperty("passTokenCA").trim().toCharArray())));
			}
		} catch (IOException e) {
			throw new ConfigurationException("Error de I/O al abrir el fichero xades.properties", e);
		} catch (Exception e) {
			throw new ConfigurationException("Error al desencriptar la contraseña del truststore o token de CAs", e);
		}

		return request;
	}

	/**
	 * Keeps the part after the last separator and puts it in the data directory. If the name ends
	 * with the PKCS#7 or XAdES signature extension, everything from the last dot is dropped first,
	 * so /sign/PAGO.DAT plus that extension gives dataDir/PAGO.DAT.
	 */
	public String getDataFile(App app, String fileName) {
		if (fileName.endsWith(Strings.PKCS7_SIGN_EXT) || fileName.endsWith(Strings.XADES_SIGN_EXT)) {
			return app.getDataDirectory() + File.separator + fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.lastIndexOf("."));
		} else {
			return app.getDataDirectory() + File.separator + fileName.substring(fileName.lastIndexOf(File.separator) + 1);
		}
	}

	/**
	 * Passes only when the return value is OK and the process code is OK or the message contains
	 * Warning; a non-OK return value always fails.
	 */
	public boolean isValidationCorrect(Request request) {
		return (request.getRetProc() == Codes.OK.getCodigo() || request.getErrorMsg().contains("Warning")) &&
				request.getRetVal() == Codes.OK.getCodigo();
	}

	public void createCtrlFile(Request request, String fileName, String controlDirectory, List<String> dns) throws FileCreationException {
		LOGGER.debug("Escritura del fichero .ctrl");

		// Uses the base name without its last extension, for example /sign/PAGO.DAT.p7 becomes
		// PAGO.DAT plus the ctrl extension.
		String filePath = controlDirectory + File.separator + fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.lastIndexOf(".")) + Strings.CTRL_EXT;
		try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(filePath)))) {
			// The first line holds the return code read as an unsigned byte, so -1 prints 255,
			// followed by the message. Each later line is S or N for a known or unknown remote
			// user, then the DN.
			writer.println(Byte.toUnsignedInt(request.getRetVal()) + " " + request.getErrorMsg());

			for (String dn : dns) {
				writer.print(this.users.findUserByDn(dn) == null ? 'N' : 'S');
				writer.println(" " + dn);
			}
		} catch (IOException e) {
			throw new FileCreationException("Error al crear el fichero de control " + fileName + Strings.CTRL_EXT, e);
		}
	}

	/**
	 * Collects the certificate DNs of every configured signer and counter-signer, skipping any
	 * whose certificate cannot be read. Every DN found in the signature must be among them; an
	 * empty DN list passes.
	 */
	public void checkSignersDn(Request request, SignApp app, List<String> dns) throws ConfigurationException, ProfileInvalidSignException {
		List<String> usersDns = new ArrayList<>();
		LocalUsersList localUsers = null;
		try {
			localUsers = this.usersService.getLocalUsers();
		} catch (ServiceException e) {
			throw new ConfigurationException("Error al obtener los usuarios locales", e);
		}

		LocalUser user;
		String obtainedDn;
		for (Signer signer : app.getUsers()) {
			user = localUsers.findUser(signer.getName());
			obtainedDn = findDn(request, user);
			if (obtainedDn != null) {
				usersDns.add(obtainedDn);				
			}

			if (signer.getCounterSigner() != null) {
				user = localUsers.findUser(signer.getCounterSigner());
				obtainedDn = findDn(request, user);
				if (obtainedDn != null) {
					usersDns.add(obtainedDn);
				}
			}
		}

		for (String dn : dns) {
			if (!usersDns.contains(dn)) {
				throw new ProfileInvalidSignException("Se ha encontrado un DN que no se corresponde con ninguno de los usuarios firmantes: " + dn);
			}
		}
	}

	/**
	 * Reads the user's certificate from the store type given in the request and returns its
	 * subject in the same RFC 1779 form as the signature DNs, so checkSignersDn can compare the
	 * strings. Errors are logged and give null, which leaves that user out.
	 */
	public String findDn(Request request, LocalUser user) {
		CertFirmante firmante = new CertFirmante(user.getKeyStorePath(), user.getCertificateAlias(), null, null, null);
		KeyPair keyPair = null;
		try {
			if (request.getTipoAlmacen().equals(Request.TIPO_ALMACEN.FICHERO)) {
				keyPair = GestionKeys.getFirmanteFichero(request, firmante);
			} else if (request.getTipoAlmacen().equals(Request.TIPO_ALMACEN.HSM)) {
				IAIKPkcs11 provider = GestionKeys.obtenerProveedorPkcs11(firmante, request);
				try {
					keyPair = GestionKeys.getFirmanteHsm(request, firmante, provider);
				} finally {
					// Removing the provider in finally keeps the JVM-wide Security list free of
					// it, even when reading the key fails.
					Security.removeProvider(provider.getName());
				}
			}
			if (keyPair == null) {
				return null;
			} else {
				return keyPair.getPublicCertificate().getSubjectX500Principal().getName("RFC1779", mapaOID.gethmap());
			}
		} catch (Exception e) {
			LOGGER.warn("Error al intentar acceder al certificado del usuario " + user.getAlias(), e);
			return null;
		}
	}

}
