/*
 * Holds the settings for one signing certificate and the key stores built from them; the
 * annotations bind its getters to the configuration framework, and CertificateManager reads and
 * writes instances of it. getInstance lazily reads and initializes the shared default
 * configuration. initialize loads the key store at path with password, picks a signing alias and
 * builds an in-memory store of every certificate found, for use when verifying signatures. The
 * alias and key store getters call initialize on first use, and cleanCache forces the next access
 * to reload.
 */
package pt.bratevex.dif.utils.pdf;

import com.lowagie.text.DocumentException;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigLOVValues;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.ioc.guice.IoCRegistryGuiceImpl;

/**
 * This class is a POJO to allows the management of the digital certificate that
 * is used by {@link pt.bratevex.dif.utils.pdf.PDFUtils} function to
 * <b>sign</b> and <b>verifiy</b> PDF files.
 */
@ConfigID("dif2")
@ConfigSectionID("Security/DigitalCertificate")
public class DigitalCertificateConfiguration {

	private static DigitalCertificateConfiguration instance;
	
	@ConfigIgnore
	public static DigitalCertificateConfiguration getInstance() throws Exception {
		if(instance == null) {
			try {
				instance = IoCRegistryGuiceImpl.getRegistry().getImplementation(IConfigurations.class).readConfiguration(DigitalCertificateConfiguration.class);
			} catch (Exception e) {
				// Reset so that the next call tries the read again instead of keeping a failed
				// result.
				instance = null;
				throw e;
			}
			// A null result means no default configuration exists, and null is returned to the
			// caller.
			if(instance != null) {
				instance.initialize();
			}
			
		}
		return instance;
	}

	private String alias = null;

	private String contact;
	private String id;
	private boolean initialized = false;
	private Boolean isCertificateValid = null;
	private KeyStore keystore = null;

	private KeyStore keyStoreAll = null;
	private String location;
	private String lowerLeftX;
	private String lowerLeftY;
	private String password;
	private String path;
	private String reason;
	private Boolean showSignature;
	private String type;
	private String upperRightX;
	private String upperRightY;
	private String cerfificationMode;
	private String page;

	/**
	 * Clears the shared default instance even when called on a named configuration. Resetting
	 * initialized makes the next getter reload the key store with the current path and password,
	 * and resetting isCertificateValid forces a new signing test.
	 */
	public void cleanCache() {
		instance = null;
		initialized = false;
		isCertificateValid = null;
	}
	
	@ConfigIgnore
	public String getAlias() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		if (!initialized) {
			this.initialize();
		}

		return alias;
	}

	/**
	 * CertificateManager grants "allow further changes" only for AFC; this default and NFC both
	 * give no-changes-allowed certification.
	 */
	@ConfigDefault("CNCA")
	@ConfigLOVValues("NFC=No further changes allowed,AFC=Allow further changes")
	public String getCerfificationMode() {
		return cerfificationMode;
	}

	@ConfigDefault("")
	public String getContact() {
		return contact;
	}

	public String getId() {
		return id;
	}

	@ConfigIgnore
	public KeyStore getKeyStoreAll() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		if (!initialized) {
			this.initialize();
		}
		return keyStoreAll;
	}

	@ConfigIgnore
	public KeyStore getKeystore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		if (!initialized) {
			this.initialize();
		}
		return keystore;
	}

	@ConfigDefault("")
	public String getLocation() {
		return location;
	}

	/**
	 * Coordinates are stored as strings; null or "" gives null, so CertificateManager uses its
	 * defaults of 100 and 200. "150.0" gives 150.0, and non-numeric text makes Double.valueOf
	 * throw NumberFormatException.
	 */
	@ConfigDefault("")
	public Double getLowerLeftX() {
		if (lowerLeftX != null && !"".equals(lowerLeftX)) {
			return Double.valueOf(lowerLeftX);
		}
		return null;
	}

	@ConfigDefault("")
	public Double getLowerLeftY() {
		if (lowerLeftY != null && !"".equals(lowerLeftY)) {
			return Double.valueOf(lowerLeftY);
		}
		return null;
	}

	/**
	 * CertificateManager puts the visible signature on the last page only for "L" (any case); "F"
	 * and any other value use page 1.
	 */
	@ConfigDefault("F")
	public String getPage() {
		return page;
	}

	@ConfigDefault("")
	public String getPassword() {
		return password;
	}

	@ConfigDefault("")
	public String getPath() {
		return path;
	}

	@ConfigDefault("")
	public String getReason() {
		return reason;
	}

	@ConfigDefault("false")
	public Boolean getShowSignature() {
		return showSignature;
	}

	/**
	 * Passed as-is to KeyStore.getInstance when the certificate file is loaded.
	 */
	@ConfigDefault("pkcs12")
	public String getType() {
		return type;
	}

	@ConfigDefault("")
	public Double getUpperRightX() {
		if (upperRightX != null && !"".equals(upperRightX)) {
			return Double.valueOf(upperRightX);
		}
		return null;
	}

	@ConfigDefault("")
	public Double getUpperRightY() {
		if (upperRightY != null && !"".equals(upperRightY)) {
			return Double.valueOf(upperRightY);
		}
		return null;
	}

	public void initialize() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		if (!initialized) {
			if ((path != null) && (password != null) && (!"".equals(path)) && (!"".equals(password))) {
				// An empty JKS store must be loaded with null before entries can be added to it.
				keyStoreAll = KeyStore.getInstance("JKS");
				keyStoreAll.load(null, null);
				
				keystore = KeyStore.getInstance(this.getType());
				try (FileInputStream keystoreStream = new FileInputStream(path)) {
					keystore.load(keystoreStream, password.toCharArray());
				}
				// Cleared so that a reload chooses its alias from the newly loaded store.
				alias = null;
				Enumeration<String> e = keystore.aliases();
				while (e.hasMoreElements()) {
					String entryAlias = e.nextElement();
					
					// Every entry's certificate is copied, including entries without a private
					// key.
					Certificate mainCert = keystore.getCertificate(entryAlias);
					keyStoreAll.setCertificateEntry(entryAlias, mainCert);

					Certificate[] certificados = keystore.getCertificateChain(entryAlias);
					// A chain exists only for key entries, so the signing alias becomes the first
					// key entry in enumeration order.
					if (certificados != null) {
						if (StringUtils.isEmpty(alias)) {
							alias = entryAlias;
						}
						for (Certificate cert : certificados) {
							X509Certificate x509cert = (X509Certificate) cert;
							// Chain certificates are keyed by issuer name, so a later certificate
							// with the same issuer replaces an earlier one.
							keyStoreAll.setCertificateEntry(x509cert.getIssuerDN().getName(), x509cert);
						}
					}
				}
				
				// Reached only when path and password are both non-empty; otherwise the flag stays
				// false, each getter retries, and the stores and alias stay null.
				initialized = true;
			}
		}
	}

	/**
	 * Cached tri-state result: a blank path gives false without trying to sign; otherwise the
	 * certificate counts as valid only if a dummy PDF signs without error. A null id makes
	 * CertificateManager use the default configuration.
	 */
	Boolean isCertificateValid() {
		if (isCertificateValid == null) {
			try {
				isCertificateValid = StringUtils.isNotBlank(this.getPath());
				if (isCertificateValid) {
					// only valid if a test document can actually be signed
					isCertificateValid = false;
					CertificateManager.getInstance().signPDF(CertificateManager.createDummyPDF().toByteArray(), this.id);
					isCertificateValid = true;
				}
			} catch (DocumentException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isCertificateValid;
	}

	public void setCerfificationMode(String cerfificationMode) {
		this.cerfificationMode = cerfificationMode;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setLowerLeftX(String lowerLeftX) {
		this.lowerLeftX = lowerLeftX;
	}

	public void setLowerLeftY(String lowerLeftY) {
		this.lowerLeftY = lowerLeftY;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setShowSignature(Boolean showSignature) {
		this.showSignature = showSignature;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUpperRightX(String upperRightX) {
		this.upperRightX = upperRightX;
	}

	public void setUpperRightY(String upperRightY) {
		this.upperRightY = upperRightY;
	}
}
