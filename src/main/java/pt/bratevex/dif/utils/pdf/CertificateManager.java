package pt.bratevex.dif.utils.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import pt.bratevex.log.LogLevel;
import pt.bratevex.log.Logger;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.ioc.guice.IoCRegistryGuiceImpl;

/**
 * This class is a <b>POJO</b> to allows the management of the digital
 * certificate that is used by {@link pt.bratevex.dif.utils.pdf.PDFUtils}
 * function to <b>sign</b> and <b>verifiy</b> PDF files.
 */
public class CertificateManager {

	/**
	 * Name of the default signature field for bratevex
	 */
	public final static String SIGNATURE_NAME = "SignatureAddedByBratevex";

	/**
	 * Configuration ID of the digital certificate configurations.
	 */
	public static String CONFIG_ID = "dif2";

	/**
	 * Configuration Section ID of the digital certificate configurations.
	 * <p>Each certificate configuration ID is a sub-section in this configuration.<p>
	 */
	public static String SECTION_ID = "Security/DigitalCertificate";

	/**
	 * Singleton instance of the CertificateManager
	 */
	private static CertificateManager instance = null;

	/**
	 * Create a dummy PDF ByteArrayOutputStream
	 *
	 * @return ByteArrayOutputStream with a dummy PDF document
	 * @throws Exception
	 *             error creating the dummy PDF file
	 */
	public static ByteArrayOutputStream createDummyPDF() throws DocumentException, IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, result);
		document.open();
		document.add(new Paragraph("Create by Bratevex Development Team (For Tests Purpose)"));
		document.add(new Paragraph(new Date().toString()));
		document.close();
		return result;
	}

	/**
	 * Return the singleton instance of the CertificateManager
	 *
	 * @return singleton instance of the CertificateManager
	 * @throws Exception
	 *             error loading the CertificateManager instance
	 */
	public static CertificateManager getInstance() throws Exception {
		if (instance == null) {
			instance = new CertificateManager();
			instance.certificateCache = IoCRegistryGuiceImpl.getRegistry().getImplementation(IConfigurations.class)
					.readAllConfigurations(CONFIG_ID, SECTION_ID, DigitalCertificateConfiguration.class);
			if (instance.certificateCache != null) {
				for (DigitalCertificateConfiguration conf : instance.certificateCache.values()) {
					conf.initialize();
				}

			}
		}
		return instance;
	}

	/**
	 * Cache map with the certificates configurations
	 */
	private Map<String, DigitalCertificateConfiguration> certificateCache = new HashMap<String, DigitalCertificateConfiguration>();

	/**
	 * Returns a map with all certificate configurations
	 * @return a map with all certificate configurations
	 */
	public Map<String, DigitalCertificateConfiguration> getAllCertificates() {
		return certificateCache;
	}

	/**
	 * Return <code>true</code> if the digital certificate was loaded, else
	 * <code>false</code>
	 *
	 * @return <code>true</code> if the digital certificate was loaded, else
	 *         <code>false</code>
	 * @throws Exception
	 *             error verifying if the digital certificate was loaded
	 */
	public boolean getCertificateAvailable(String certificateID) throws Exception {
		DigitalCertificateConfiguration conf;
		if (certificateID == null) {
			conf = DigitalCertificateConfiguration.getInstance();
		} else {
			conf = getCertificateConfiguration(certificateID);
		}
		return conf.isCertificateValid();
	}

	/**
	 * Returns an instance of the {@link DigitalCertificateConfiguration} that
	 * represents the certificate configuration associated with the configuration
	 * id received as a parameter.
	 * <p>If the <code>certificateID</code> is <code>null</code> the method will return the default certificate configuration.</p>
	 * @param certificateID certificate configuration id
	 * @return an instance of the {@link DigitalCertificateConfiguration} that
	 * represents the certificate configuration associated with the configuration
	 * id received as a parameter or the default certificate configuration if the configuration received is <code>null</code>
	 * @throws Exception
	 */
	public DigitalCertificateConfiguration getCertificateConfiguration(String certificateID) throws Exception {
		if (!certificateCache.containsKey(certificateID)) {
			if(certificateID == null) {
				certificateCache.put(certificateID, DigitalCertificateConfiguration.getInstance());
			} else {
				DigitalCertificateConfiguration certificateConfiguration = IoCRegistryGuiceImpl.getRegistry()
						.getImplementation(IConfigurations.class).readConfiguration(CONFIG_ID,
								SECTION_ID + "/" + certificateID, DigitalCertificateConfiguration.class);
				if (certificateConfiguration != null) {
					certificateConfiguration.setId(certificateID);
					certificateConfiguration.initialize();
					certificateCache.put(certificateID, certificateConfiguration);
				}
			}
		}
		return certificateCache.get(certificateID);
	}

	/**
	 * Return a {@link Map} of all the data of the digital certificate
	 *
	 * @return {@link Map} of all the data of the digital certificate
	 * @throws Exception
	 *             error extracting the data of the digital certificate
	 */
	public Map<String, String> getCertificateData(String certificateID) throws Exception {
		Map<String, String> result = new LinkedHashMap<String, String>();
		X509Certificate cert;
		KeyStore keystore;
		String alias;
		DigitalCertificateConfiguration conf;
		if (certificateID == null) {
			conf = DigitalCertificateConfiguration.getInstance();
		} else {
			conf = getCertificateConfiguration(certificateID);
		}
		keystore = conf.getKeystore();
		alias = conf.getAlias();

		cert = (X509Certificate) keystore.getCertificate(alias);
		for (String value : cert.getSubjectX500Principal().getName(X500Principal.RFC1779).split(",")) {
			String[] values = value.split("=");
			if (values.length == 2) {
				result.put("Issue To \"" + values[0] + "\"", values[1]);
			}
		}
		result.put("Issuer", cert.getIssuerX500Principal().getName());
		if (cert.getNotBefore() != null) {
			result.put("Validity From", cert.getNotBefore().toString());
		}
		if (cert.getNotAfter() != null) {
			result.put("Validity To", cert.getNotAfter().toString());
		}
		result.put("SerialNumber", cert.getSerialNumber().toString());
		result.put("Type", cert.getType());

		return result;
	}

	/**
	 * Return <code>true</code> if the digital certificate was loaded, else
	 * <code>false</code>
	 *
	 * @return <code>true</code> if the digital certificate was loaded, else
	 *         <code>false</code>
	 * @throws Exception
	 *             error verifying if the digital certificate was loaded
	 */
	public boolean getDefaultCertificateAvailable() throws Exception {
		return getCertificateAvailable(null);
	}

	/**
	 * Returns an instance of the {@link DigitalCertificateConfiguration} that
	 * represents the default certificate configuration.
	 *
	 * @return an instance of the {@link DigitalCertificateConfiguration} that
	 *         represents the default certificate configuration.
	 * @throws Exception
	 */
	public DigitalCertificateConfiguration getDefaultCertificateConfiguration() throws Exception {
		return getCertificateConfiguration(null);
	}

	/**
	 * Return a {@link Map} of all the data of the digital certificate
	 *
	 * @return {@link Map} of all the data of the digital certificate
	 * @throws Exception
	 *             error extracting the data of the digital certificate
	 */
	public Map<String, String> getDefaultCertificateData() throws Exception {
		return getCertificateData(null);
	}

	/**
	 * Check if a byte array representing a PDF document has a signature with a
	 * given name.
	 *
	 * @param pdfToValidateSingature
	 *            byte array representing a PDF document to validate
	 * @param signatureName
	 *            name of the signature to validate
	 * @param certificateID
	 * 			  certificate configuration id
	 * @return true if the byte array representing a PDF document and false in
	 *         other case
	 * @throws Exception
	 */
	public boolean hasSignature(byte[] pdfToValidateSingature, String signatureName, String certificateID)
			throws Exception {
		if (certificateID == null) {
			DigitalCertificateConfiguration.getInstance();
		} else {
			getCertificateConfiguration(certificateID);
		}

		PdfReader reader = new PdfReader(pdfToValidateSingature);
		AcroFields af = reader.getAcroFields();
		ArrayList<?> names = af.getSignatureNames();
		for (int k = 0; k < names.size(); ++k) {
			String name = (String) names.get(k);
			if (signatureName.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if a byte array representing a PDF document has a signature with a
	 * given name in the DEFAULT configuration.
	 *
	 * @param pdfToValidateSingature
	 *            byte array representing a PDF document to validate
	 * @param signatureName
	 *            name of the signature to validate
	 * @return true if the byte array representing a PDF document and false in
	 *         other case
	 * @throws Exception
	 */
	public boolean hasSignature(byte[] pdfToValidateSingature, String signatureName) throws Exception {
		return hasSignature(pdfToValidateSingature, signatureName, null);
	}

	/**
	 * Sign a PDF and return a byte array (ByteOutputStream) with the
	 * signed document.
	 *
	 * @param pdfToSign
	 *            byte array containing the PDF document to sign
	 * @param conf
	 *            certificate configuration to sign with; the default
	 *            configuration is used when <code>null</code>
	 * @param forceAllowFurtherChanges
	 *            true to allow further changes regardless of the configured
	 *            certification mode
	 * @return a byte array containing the signed PDF
	 * @throws Exception
	 *             error signing the PDF file
	 */
	private ByteArrayOutputStream internalSignPDF(byte[] pdfToSign, DigitalCertificateConfiguration conf, Boolean forceAllowFurtherChanges) throws Exception {

		if(conf == null) {
			conf = DigitalCertificateConfiguration.getInstance();
		}

		ByteArrayOutputStream fout = null;

		KeyStore keystore = conf.getKeystore();
		String alias = conf.getAlias();
		PrivateKey key = (PrivateKey) keystore.getKey(alias, conf.getPassword().toCharArray());
		Certificate[] chain = keystore.getCertificateChain(alias);

		PdfReader reader = new PdfReader(pdfToSign);
		fout = new ByteArrayOutputStream();

		// keeps the original PDF version
		PdfStamper stp = PdfStamper.createSignature(reader, fout, (char) 0);
		PdfSignatureAppearance sap = stp.getSignatureAppearance();
		sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);

		if (conf.getReason() != null) {
			sap.setReason(conf.getReason());
		}
		if (conf.getLocation() != null) {
			sap.setLocation(conf.getLocation());
		}
		if (conf.getContact() != null) {
			sap.setContact(conf.getContact());
		}

		if (conf.getShowSignature()) {
			Float lowerLeftXAux = conf.getLowerLeftX() == null ? 100 : conf.getLowerLeftX().floatValue();
			Float lowerLeftYAux = conf.getLowerLeftY() == null ? 100 : conf.getLowerLeftY().floatValue();
			Float upperRightXAux = conf.getUpperRightX() == null ? 200 : conf.getUpperRightX().floatValue();
			Float upperRightYAux = conf.getUpperRightY() == null ? 200 : conf.getUpperRightY().floatValue();

			int page = 1;
			if ("L".equalsIgnoreCase(conf.getPage())) {
				page = reader.getNumberOfPages();
			}

			sap.setVisibleSignature(new Rectangle(lowerLeftXAux, lowerLeftYAux, upperRightXAux, upperRightYAux), page,
					CertificateManager.SIGNATURE_NAME);
		}

		/*
		 * "AFC" (or a forced request) allows further changes to form fields and
		 * annotations. "NFC" and any other mode allow no further changes.
		 */

		if ((conf.getCerfificationMode() != null && conf.getCerfificationMode().equals("AFC")) || forceAllowFurtherChanges) {
			sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS);
		} else if (conf.getCerfificationMode() != null && conf.getCerfificationMode().equals("NFC")) {
			sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
		} else {
			sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
		}

		stp.close();

		return fout;
	}

	/**
	 * Saves the PDF signing configuration of a certificate in the configuration file
	 *
	 * @param certificateID
	 *            ID of the certificate configuration to save; the default
	 *            configuration when <code>null</code>
	 * @param path
	 *            path to the digital certificate
	 * @param password
	 *            password to the digital certificate
	 * @param showSignature
	 *            {@code true} to add a visible signature to the PDF document
	 * @param lowerLeftX
	 *            lower left corner x coordinate for the visible signature
	 * @param lowerLeftY
	 *            lower left corner y coordinate for the visible signature
	 * @param upperRightX
	 *            upper right corner x coordinate for the visible signature
	 * @param upperRightY
	 *            upper right corner y coordinate for the visible signature
	 * @param contact
	 *            contact information for the PDF signature
	 * @param reason
	 *            reason of the PDF signature
	 * @param location
	 *            location of the PDF signature
	 * @param page
	 *            page of the visible signature ("L" for the last page)
	 * @throws Exception
	 *             error saving the PDF signing configuration
	 */
	public void saveConfiguration(String certificateID, String path, String password, Boolean showSignature,
			Double lowerLeftX, Double lowerLeftY, Double upperRightX, Double upperRightY, String contact, String reason,
			String location, String page) throws Exception {
		DigitalCertificateConfiguration certificateConfiguration;
		if(certificateID == null) {
			certificateConfiguration = DigitalCertificateConfiguration.getInstance();
		} else {
			certificateConfiguration = getCertificateConfiguration(certificateID);
		}

		if (path != null && (!"".equals(path))) {
			certificateConfiguration.setPath(path);
		}
		
		if (password != null && (!"".equals(password))) {
			certificateConfiguration.setPassword(password);
		}
		
		certificateConfiguration.setShowSignature(showSignature);
		if (lowerLeftX != null) {
			certificateConfiguration.setLowerLeftX(lowerLeftX.toString());
		}
		if (lowerLeftY != null) {
			certificateConfiguration.setLowerLeftY(lowerLeftY.toString());
		}
		if (upperRightX != null) {
			certificateConfiguration.setUpperRightX(upperRightX.toString());
		}
		if (upperRightY != null) {
			certificateConfiguration.setUpperRightY(upperRightY.toString());
		}
		if (location != null) {
			certificateConfiguration.setLocation(location);
		}
		if (reason != null) {
			certificateConfiguration.setReason(reason);
		}
		if (contact != null) {
			certificateConfiguration.setContact(contact);
		}

		if (page != null) {
			certificateConfiguration.setPage(page);
		}

		String confPath = SECTION_ID;
		if(certificateID != null) {
			confPath += "/" + certificateID;
		}
		
		IoCRegistryGuiceImpl.getRegistry().getImplementation(IConfigurations.class)
				.writeConfiguration(CONFIG_ID,confPath , certificateConfiguration);
		certificateConfiguration.cleanCache();
		
		if(certificateID != null) {
			certificateCache.put(certificateID, certificateConfiguration);
		}
	}

	/**
	 * Saves the default PDF signing configuration in the configuration file
	 *
	 * @param path
	 *            path to the digital certificate
	 * @param password
	 *            password to the digital certificate
	 * @param showSignature
	 *            {@code true} to add a visible signature to the PDF document
	 * @param lowerLeftX
	 *            lower left corner x coordinate for the visible signature
	 * @param lowerLeftY
	 *            lower left corner y coordinate for the visible signature
	 * @param upperRightX
	 *            upper right corner x coordinate for the visible signature
	 * @param upperRightY
	 *            upper right corner y coordinate for the visible signature
	 * @param contact
	 *            contact information for the PDF signature
	 * @param reason
	 *            reason of the PDF signature
	 * @param location
	 *            location of the PDF signature
	 * @param page
	 *            page of the visible signature ("L" for the last page)
	 * @throws Exception
	 *             error saving the default PDF signing configuration
	 */
	public void saveDefaultConfiguration(String path, String password, Boolean showSignature, Double lowerLeftX,
			Double lowerLeftY, Double upperRightX, Double upperRightY, String contact, String reason, String location, String page)
					throws Exception {
		saveConfiguration(null, path, password, showSignature, lowerLeftX, lowerLeftY, upperRightX, upperRightY, contact, reason, location, page);
	}

	/**
	 * Sign a PDF and return a byte array with the signed document. The default
	 * certificate configuration will be used to signing.
	 *
	 * @param pdfToSign
	 *            byte array containing the PDF document to sign
	 * @return a ByteOutputStream the signed document
	 * @throws Exception
	 *             error signing the PDF file
	 */
	public ByteArrayOutputStream signPDF(byte[] pdfToSign) throws Exception {
		return signPDF(pdfToSign, null, false);
	}

	/**
	 * Sign a PDF and return a byte array with the signed document. The default
	 * certificate configuration will be used to signing.
	 *
	 * @param pdfToSign
	 *            byte array containing the PDF document to sign
	 * @param forceAllowFurtherChanges
	 *            true to allow further changes regardless of the configured
	 *            certification mode
	 * @return a ByteOutputStream the signed document
	 * @throws Exception
	 *             error signing the PDF file
	 */
	public ByteArrayOutputStream signPDF(byte[] pdfToSign, Boolean forceAllowFurtherChanges) throws Exception {
		return signPDF(pdfToSign, null, forceAllowFurtherChanges);
	}

	/**
	 * Sign a PDF and return a byte array with the signed document. The
	 * signature parameters are ignored; the default certificate configuration
	 * is used.
	 *
	 * @param pdfToSign
	 *            byte array containing the PDF document to sign
	 * @param showSignature
	 *            - ignored
	 * @param reason
	 *            - ignored
	 * @param location
	 *            - ignored
	 * @param contact
	 *            - ignored
	 * @param lowerLeftX
	 *            - ignored
	 * @param lowerLeftY
	 *            - ignored
	 * @param upperRightX
	 *            - ignored
	 * @param upperRightY
	 *            - ignored
	 * @return a byte array containing the signed PDF
	 * @throws Exception
	 *             error signing the PDF file
	 */
	public ByteArrayOutputStream signPDF(byte[] pdfToSign, boolean showSignature, String reason, String location,
			String contact, Double lowerLeftX, Double lowerLeftY, Double upperRightX, Double upperRightY)
					throws Exception {
		return internalSignPDF(pdfToSign, null, false);
	}

	/**
	 * Sign a PDF and return a byte array with the signed document. The
	 * signature parameters are ignored; the default certificate configuration
	 * is used.
	 *
	 * @param pdfToSign
	 *            byte array containing the PDF document to sign
	 * @param showSignature
	 *            - ignored
	 * @param reason
	 *            - ignored
	 * @param location
	 *            - ignored
	 * @param contact
	 *            - ignored
	 * @param lowerLeftX
	 *            - ignored
	 * @param lowerLeftY
	 *            - ignored
	 * @param upperRightX
	 *            - ignored
	 * @param upperRightY
	 *            - ignored
	 * @param forceAllowFurtherChanges
	 *            true to allow further changes regardless of the configured
	 *            certification mode
	 * @return a byte array containing the signed PDF
	 * @throws Exception
	 *             error signing the PDF file
	 */
	public ByteArrayOutputStream signPDF(byte[] pdfToSign, boolean showSignature, String reason, String location,
			String contact, Double lowerLeftX, Double lowerLeftY, Double upperRightX, Double upperRightY,
			Boolean forceAllowFurtherChanges) throws Exception {
		return internalSignPDF(pdfToSign, null, forceAllowFurtherChanges);
	}

	/**
	 * Sign a PDF and return a byte array (ByteOutputStream) with the
	 * signed document, using the given certificate configuration.
	 *
	 * @param pdfToSign
	 *            byte array containing the PDF document to sign
	 * @param certificateID
	 *            the certificate configuration id; the default configuration
	 *            when <code>null</code>
	 * @return a ByteOutputStream the signed document
	 * @throws Exception
	 *             error signing the PDF file
	 */
	public ByteArrayOutputStream signPDF(byte[] pdfToSign, String certificateID) throws Exception {
		DigitalCertificateConfiguration conf;
		if(certificateID == null) {
			conf = DigitalCertificateConfiguration.getInstance();
		} else {
			conf = getCertificateConfiguration(certificateID);
		}
		return internalSignPDF(pdfToSign, conf, false);
	}

	/**
	 * Sign a PDF and return a byte array (ByteOutputStream) with the
	 * signed document, using the given certificate configuration.
	 *
	 * @param pdfToSign
	 *            byte array containing the PDF document to sign
	 * @param certificateID
	 *            the certificate configuration id; the default configuration
	 *            when <code>null</code>
	 * @param forceAllowFurtherChanges
	 *            true to allow further changes regardless of the configured
	 *            certification mode
	 * @return a ByteOutputStream the signed document
	 * @throws Exception
	 *             error signing the PDF file
	 */
	public ByteArrayOutputStream signPDF(byte[] pdfToSign, String certificateID, Boolean forceAllowFurtherChanges) throws Exception {
		DigitalCertificateConfiguration conf;
		if(certificateID == null) {
			conf = DigitalCertificateConfiguration.getInstance();
		} else {
			conf = getCertificateConfiguration(certificateID);
		}
		return internalSignPDF(pdfToSign, conf, forceAllowFurtherChanges);
	}

	/**
	 * Check if a byte array representing a PDF document has any signature
	 * valid.
	 *
	 * @param pdfToValidateSingature
	 *            byte array representing a PDF document to validate
	 * @return true if the byte array representing a PDF document and false in
	 *         other case
	 * @throws Exception
	 *             error verifying the signatures
	 */
	public boolean validateSignature(byte[] pdfToValidateSingature) throws Exception {
		return validateSignature(pdfToValidateSingature, null);
	}

	/**
	 * Check if a byte array representing a PDF document has any signature
	 * valid. If the certificateID is null the method validate the document with
	 * the default digital certificate configuration
	 *
	 * @param pdfToValidateSingature
	 *            byte array representing a PDF document to validate
	 * @param certificateID
	 *            the certificate identification. Can be null
	 * @return true if the byte array representing a PDF document and false in
	 *         other case
	 * @throws Exception
	 *             error verifying the signatures
	 */
	public boolean validateSignature(byte[] pdfToValidateSingature, String certificateID) throws Exception {
		Boolean result = null;
		DigitalCertificateConfiguration conf;
		if(certificateID == null) {
			conf = DigitalCertificateConfiguration.getInstance();
		} else {
			conf = getCertificateConfiguration(certificateID);
		}
		PdfReader reader = new PdfReader(pdfToValidateSingature);
		AcroFields af = reader.getAcroFields();
		ArrayList<?> names = af.getSignatureNames();
		for (int k = 0; k < names.size(); ++k) {
			String name = (String) names.get(k);
			PdfPKCS7 pk = af.verifySignature(name);
			Calendar cal = pk.getSignDate();
			X509Certificate pkc[] = (X509Certificate[]) pk.getCertificates();
			Object fails[] = PdfPKCS7.verifyCertificates(pkc, conf.getKeyStoreAll(), null, cal);
			if (fails == null && pk.verify()) {
				if (result == null) {
					result = true;
				}
			}
		}
		if (result == null) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Logs, at the given level, the default and every cached certificate that is not valid.
	 *
	 * @param logLevel
	 *            level of the log messages
	 * @throws Exception
	 *             error verifying the certificates
	 */
	public void verifyAllCertificates(LogLevel logLevel) throws Exception {
		if(!getCertificateAvailable(null)) {
			Logger.getLogger().log(logLevel, "The default digital certificate is not valid!");
		}
		for(String certificateID: certificateCache.keySet()) {
			if(!getCertificateAvailable(certificateID)) {
				Logger.getLogger().log(logLevel, "The '" + certificateID + "' digital certificate is not valid!");
			}
		}
	}
}
