package com.calteto.minsait.editran.clienteff.controller;

import com.calteto.minsait.editran.clienteff.exception.ApplicationException;
import com.calteto.minsait.editran.clienteff.exception.ConfigurationException;
import com.calteto.minsait.editran.clienteff.exception.SignException;
import com.calteto.minsait.editran.clienteff.model.Decompress;
import com.calteto.minsait.editran.clienteff.model.Decrypt;
import com.calteto.minsait.editran.clienteff.model.Language;
import com.calteto.minsait.editran.clienteff.model.RequestFunction;
import com.calteto.minsait.editran.clienteff.model.SignApp;
import com.calteto.minsait.editran.clienteff.model.SignMode;
import com.calteto.minsait.editran.clienteff.model.VerificationType;
import com.calteto.minsait.editran.clienteff.util.Strings;
import com.calteto.mmdd.editran.main.Peticion;
import com.calteto.mmdd.editran.sign.FirmaPKCS7;
import com.calteto.mmdd.editran.sign.FirmaXAdES;
import com.calteto.mmdd.editran.sign.GestionKeys;
import com.calteto.mmdd.editran.util.CertFirmante;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.util.Rijndael;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Clase que se encarga de manejar las tareas que realizan las firmas. Las
 * tareas implementan Runnable.
 * <p>
 * La definición de la firma se indica en la aplicación.
 */
public class SignTask implements Runnable {

	/**
	 * Aplicación.
	 */
	private SignApp app;
	/**
	 * Fichero a firma.
	 */
	private String fileIn;
	/**
	 * Directorio de salida de los ficheros firmados (sin aplicación).
	 */
	private String fileOut;

	/**
	 * Lista de los certificados firmantes que se aplicarán según la aplicación.
	 */
	List<CertFirmante> firmantes;

	/**
	 * Lista de los providers PKCS #11.
	 */
	private List<Provider> pkcs11Providers;

	/**
	 * Mapa para añadir los errores, con el fin de mantenerse hasta el final y poder
	 * verlos desde la clase que la lanza.
	 */
	private Map<String, ApplicationException> errors;

	/**
	 * Indica si la firma se está realizando o no con la aplicación.
	 */
	private boolean withApplication;

	/**
	 * Logger de la clase.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constructor de la tarea de firma.
	 * 
	 * @param app             Aplicación con la configuración de firma.
	 * @param fileIn          Fichero a firma.
	 * @param fileOut         Directorio de salida de los ficheros firmados (sin
	 *                        aplicación).
	 * @param firmantes       Lista de los certificados firmantes que se aplicarán
	 *                        según la aplicación.
	 * @param pkcs11Providers Lista de los providers PKCS #11.
	 * @param errors          Mapa para añadir los errores, con el fin de
	 *                        mantenerse hasta el final y poder verlos desde la
	 *                        clase que la lanza.
	 * @param withApplication Indica si la firma se realiza con la aplicación.
	 */
	public SignTask(SignApp app, String fileIn, String fileOut, List<CertFirmante> firmantes,
			List<Provider> pkcs11Providers, Map<String, ApplicationException> errors, boolean withApplication) {
		super();
		this.app = app;
		this.fileIn = fileIn;
		this.fileOut = fileOut;
		this.firmantes = firmantes;
		this.pkcs11Providers = pkcs11Providers;
		this.errors = errors;
		this.withApplication = withApplication;
	}

	@Override
	public void run() {

		// run cannot throw checked exceptions, so every failure is stored in errors under the
		// fileIn it was given, and the controller reads the map once the pool has ended.
		try {

			// Si se firma con aplicación
			if (withApplication) {
				// PKCS7 attached or detached gives .p7b, any other mode .xsig, in the sign
				// directory: data/report.xml in XAdES becomes <signDirectory>/report.xml.xsig.
				LOGGER.debug("Obtención del nombre del fichero una vez firmado");
				// Fichero después de aplicar las firmas
				String signedFile = getSignedFile(fileIn, app.getSignDirectory(),
						app.getSignMode().equals(SignMode.PKCS7_ATTACHED)
								|| app.getSignMode().equals(SignMode.PKCS7_DETACHED));
				// Si ya existía se trata como contrafirma, si no es una firma
				if (Files.exists(Paths.get(signedFile))) {
					LOGGER.debug("Fichero con firmas previas");
					// The existing signed file is both the file to counter-sign and the output, so
					// new signatures are written over it.
					signProcess(app, fileIn, signedFile, firmantes, signedFile);
				} else {
					LOGGER.debug("Fichero sin firmas previas");
					// A null fileAux makes this a first signature.
					signProcess(app, fileIn, null, firmantes, signedFile);
				}
			} else {
				// With a null fileOut, doc.pdf.p7b maps back to doc.pdf and then to doc.pdf.p7b,
				// so the signed input is also the output, as in the application branch.
				String fileToSign = fileIn;
				String fileAux = null;
				// Only the suffix is checked, whatever the sign mode: doc.pdf.xsig is treated as a
				// signature of doc.pdf.
				if (fileToSign.endsWith(Strings.XADES_SIGN_EXT) || fileToSign.endsWith(Strings.PKCS7_SIGN_EXT)) {
					LOGGER.debug("El fichero es un fichero firmado, se busca original");
					fileAux = fileToSign;
					fileToSign = fileToSign.substring(0, fileToSign.lastIndexOf("."));
					if (Files.notExists(Paths.get(fileToSign))) {
						// Signing needs the original, so it must sit beside the signed file.
						throw new SignException("No se ha encontrado el fichero original del fichero firmado de nombre " + fileIn);
					}
				}
				// Sin aplicación siempre se firma
				signProcess(app, fileToSign, fileAux, firmantes,
						getSignedFile(fileToSign, fileOut, app.getSignMode().equals(SignMode.PKCS7_ATTACHED)
								|| app.getSignMode().equals(SignMode.PKCS7_DETACHED)));
			}

		} catch (ApplicationException e) {
			errors.put(fileIn, e);
		} catch (Exception e) {
			// Other exceptions are wrapped so the map holds only ApplicationException.
			errors.put(fileIn, new SignException("Error inesperado", e));
		}
	}

	/**
	 * Devuelve el nombre de fichero donde guardar el fichero firmado.
	 * 
	 * @param fileIn       Nombre del fichero original.
	 * @param directoryOut Directorio donde guardar el fichero firmado.
	 * @param pkcs7        Indica si el fichero es PKCS7 (en otro caso, es XAdES).
	 * @return Nombre de fichero donde guardar el fichero firmado.
	 */
	public String getSignedFile(String fileIn, String directoryOut, boolean pkcs7) {
		// Directorio de salida
		if (directoryOut == null) {
			return fileIn + (pkcs7 ? Strings.PKCS7_SIGN_EXT : Strings.XADES_SIGN_EXT);
		} else {
			// lastIndexOf gives -1 when there is no separator, so +1 keeps the whole name: "a.xml"
			// with "/out" gives "/out/a.xml.xsig".
			String fileName = fileIn.substring(fileIn.lastIndexOf(File.separator) + 1);
			return directoryOut + File.separator + fileName + (pkcs7 ? Strings.PKCS7_SIGN_EXT : Strings.XADES_SIGN_EXT);
		}
	}

	/**
	 * Firma el documento.
	 * <p>
	 * El mecanismo de firma (modo, plantilla, comprobación crl, etc.) dependerá de
	 * la aplicación.
	 * 
	 * @param app        Aplicación que contiene la configuración de la firma.
	 * @param fileToSign Fichero que debe firmarse (el original).
	 * @param fileAux    Fichero que debe contrafirmarse (el firmado).
	 * @param firmantes  Certificados de los firmantes o cofirmantes.
	 * @param fileOut    Fichero donde se deben guardar las firmas.
	 * @throws SignException Si hay algún error en la firma, se genera esta
	 *                       excepción.
	 */
	public void signProcess(SignApp app, String fileToSign, String fileAux, List<CertFirmante> firmantes,
			String fileOut) throws SignException, ConfigurationException {
		LOGGER.debug("Carga de los datos en la petición");
		// A new Request per file, because each carries its own file names and status codes;
		// loadRequest rereads xades.properties every time.
		Request request = loadRequest();
		// Los ficheros de la firma
		request.setNameFileIn(fileToSign);
		request.setNameFileAux(fileAux);
		request.setNameFileOut(fileOut);

		// Se cargan todos los firmantes (contrafirmantes serán incluidos en el propio
		// objeto)
		request.getCertsFirmantes().addAll(firmantes);

		// Las opciones de firma
		request.setModoFirma(app.getSignMode().getCode());
		request.setPlantillaOPolitica(app.getXadesTemplate());
		request.setValCrl(app.isVerifyRevoked() ? VerificationType.OCSP_OR_CRL.getCode() : VerificationType.NO.getCode());

		LOGGER.debug("Obtención de las claves para acceder a los certificados");
		// Obtiene KeyPair(s) de cada CertFirmante
		List<KeyPair> signersKeys = null;
		try {
			signersKeys = getSignersKeys(request);
		} catch (Exception e) {
			throw new SignException("Error al obtener las claves de los firmantes", e);
		}
		// Si no hay error se prosigue
		if (request.getRetProc() == Codes.OK.getCodigo() && request.getRetVal() == Codes.OK.getCodigo()) {
			// Key loading, certificate checks and signing report failures through retProc and
			// retVal, so both codes are checked after each step.
			LOGGER.debug("Validación de los certificados");
			// Verifica cada CertFirmante con su KeyPair
			Peticion.verificacionCerts(request, signersKeys);
			// Si no hay error se prosigue
			if (request.getRetProc() == Codes.OK.getCodigo() && request.getRetVal() == Codes.OK.getCodigo()) {
				// Firma
				try {
					if (app.getSignMode().equals(SignMode.PKCS7_ATTACHED)
							|| app.getSignMode().equals(SignMode.PKCS7_DETACHED)) {
						LOGGER.debug("Firma PKCS7");
						// Generación de mensaje de tipo PKCS7
						new FirmaPKCS7(request).sign(signersKeys);
					} else {
						LOGGER.debug("Firma XAdES");
						new FirmaXAdES(request).sign(signersKeys);
					}
				} catch (Exception e) {
					throw new SignException("Error inesperado al firmar",e);
				}
			} else {
				throw new SignException("Error en la validación de los certificados: " + request.getErrorMsg());
			}
		} else {
			throw new SignException("Error al obtener los certificados: " + request.getErrorMsg());
		}
		// Si no hay error se prosigue
		if (request.getRetProc() != Codes.OK.getCodigo() || request.getRetVal() != Codes.OK.getCodigo()) {
			// sign can also report failure only through the codes, hence the final check.
			throw new SignException("Error al firmar: " + request.getErrorMsg());
		}
	}

	/**
	 * Obtención de la estructura con los datos y certificados necesarios para
	 * realizar la firma.
	 * <p>
	 * Son datos comunes a todos los documentos.
	 * 
	 * @return Estructura de entrada con los datos del almacén de certificados de
	 *         CA.
	 * @throws ConfigurationException Si no se puede leer el fichero
	 *                                xades.properties o desencriptar la
	 *                                contraseña.
	 */
	public Request loadRequest() throws ConfigurationException {
		Request request = new Request();

		request.setFunPet(RequestFunction.SIGN.getCode());
		request.setLengMachOrg(Language.ASCII.getCode());

		// No hay compresión, ni cifrado
		request.setZip(Decompress.NO.getCode());
		request.setCifrado(Decrypt.NO.getCode());

		// Codes start at OK, so any later non-OK value comes from the following steps.
		request.setRetProc(Codes.OK.getCodigo());
		request.setRetVal(Codes.OK.getCodigo());
		request.setErrorMsg(Codes.OK.getMensaje());

		try (FileInputStream xadesStream = new FileInputStream(Strings.XADES_CONF_PATH)) {
			// Fichero de configuración con los datos del proceso de firma
			Properties properties = new Properties();
			properties.load(xadesStream);

			request.setTipoAlmacen(properties.getProperty("tipoAlmacen"));
			// Passwords are hex text, trimmed, decoded and decrypted; a missing property, non-hex
			// or odd-length text, or a decrypt failure all end in the generic catch below.
			if (request.getTipoAlmacen().equals(Request.TIPO_ALMACEN.FICHERO)) {
				// Ruta del truststore que contiene los certificados de CA
				request.setPathTrustStore(properties.getProperty("pathTrustStore"));
				// Se desencripta la contraseña del truststore
				request.setPassTrustStore(Rijndael.decrypt(Hex.decodeHex(properties.getProperty("passTrustStore").trim().toCharArray())));
			} else if (request.getTipoAlmacen().equals(Request.TIPO_ALMACEN.HSM)) {
				// Se carga la librería del HSM al que se conecta
				request.setPathLibreria(properties.getProperty("pathLibreria"));
				// Token que contiene los certificados de CA
				request.setPathTrustStore(properties.getProperty("tokenCA"));
				// Se desencripta la contraseña del token de CA
				request.setPassTrustStore(Rijndael.decrypt(Hex.decodeHex(properties.getProperty("passTokenCA").trim().toCharArray())));
			}
			return request;

		} catch (IOException e) {
			// Caught first, so a missing or unreadable xades.properties reports I/O; every other
			// failure reports the decrypt message.
			throw new ConfigurationException("Error de I/O al abrir el fichero xades.properties", e);
		} catch (Exception e) {
			throw new ConfigurationException("Error al desencriptar la contraseña del truststore o token de CAs", e);
		}
	}

	/**
	 * Obtención de la estructura de claves/certificados de cada firmante.
	 * <p>
	 * Carga la pareja de claves en una lista con el mismo orden que la de firmantes
	 * (debe cargarse anteriormente para cada documento)
	 * 
	 * @param request Petición con datos suficientes para acceder a claves y
	 *                certificados.
	 * @return Lista de la pareja claves/certificados.
	 * @throws Exception Posibles excepciones al leer de los truststore.
	 */
	public List<KeyPair> getSignersKeys(Request request) throws Exception {
		// Keys are appended in the order of getCertsFirmantes, so key i belongs to signer i.
		List<KeyPair> signersKeys = new ArrayList<>();
		for (CertFirmante signer : request.getCertsFirmantes()) {

			KeyPair keyPair;
			// A store type other than FICHERO or HSM adds nothing, leaving the list shorter than
			// the signers.
			if (request.getTipoAlmacen().equals(Request.TIPO_ALMACEN.FICHERO)) {
				keyPair = GestionKeys.getFirmanteFichero(request, signer);
				// Se añade el contrafirmante, en caso de que exista
				if (signer.getContraFirmante() != null) {
					keyPair.setContraFirmante(GestionKeys.getFirmanteFichero(request, signer.getContraFirmante()));
				}
				signersKeys.add(keyPair);
			} else if (request.getTipoAlmacen().equals(Request.TIPO_ALMACEN.HSM)) {
				// Each signer, and each counter-signer below, gets its own provider; all are added
				// to the shared list so their sessions can be closed afterwards.
				IAIKPkcs11 provider = GestionKeys.obtenerProveedorPkcs11(signer, request);
				// Se guarda el provider para cerrar la sesión una vez acabada
				pkcs11Providers.add(provider);
				// Pareja de claves para el firmante
				keyPair = GestionKeys.getFirmanteHsm(request, signer, provider);
				// Si hay contrafirmante
				if (signer.getContraFirmante() != null) {
					provider = GestionKeys.obtenerProveedorPkcs11(signer.getContraFirmante(), request);
					pkcs11Providers.add(provider);
					keyPair.setContraFirmante(
							GestionKeys.getFirmanteHsm(request, signer.getContraFirmante(), provider));
				}
				signersKeys.add(keyPair);
			}
		}
		return signersKeys;
	}
}
