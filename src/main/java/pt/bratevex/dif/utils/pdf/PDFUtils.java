package pt.bratevex.dif.utils.pdf;

import com.lowagie.text.DocumentException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Legacy static helpers. Please use {@link CertificateManager} to manage
 * digital certificates.
 */
public class PDFUtils {

	/**
	 * Create a dummy PDF ByteArrayOutputStream
	 *
	 * @return ByteArrayOutputStream with a dummy PDF document
	 * @throws Exception
	 *             error creating the dummy PDF file
	 * @deprecated this method is no more useful. Please use
	 *             {@link CertificateManager}
	 */
	@Deprecated
	public static ByteArrayOutputStream createDummyPDF() throws DocumentException, IOException {
		return CertificateManager.createDummyPDF();
	}

	/**
	 * Return <code>true</code> if the digital certificate was loaded, else
	 * <code>false</code>
	 *
	 * @return <code>true</code> if the digital certificate was loaded, else
	 *         <code>false</code>
	 * @throws Exception
	 *             error verifying if the digital certificate was loaded
	 * @deprecated this method is no more useful. Please use
	 *             {@link CertificateManager}
	 */
	@Deprecated
	public static boolean getCertificateAvailable() throws Exception {
		return CertificateManager.getInstance().getDefaultCertificateAvailable();
	}

	/**
	 * Return a {@link Map} of all the data of the digital certificate
	 *
	 * @return {@link Map} of all the data of the digital certificate
	 * @throws Exception
	 *             error extracting the data of the digital certificate
	 * @deprecated this method is no more useful. Please use
	 *             {@link CertificateManager}
	 */
	@Deprecated
	public static Map<String, String> getCertificateData() throws Exception {
		return CertificateManager.getInstance().getDefaultCertificateData();
	}

	/**
	 * Sign a PDF and return a byte array (ByteOutputStream) with the
	 * signed document. The default certificate configuration will be used to
	 * signing.
	 *
	 * @param pdfToSign
	 *            byte array containing the PDF document to sign
	 * @return a ByteOutputStream the signed document
	 * @throws Exception
	 *             error signing the PDF file
	 * @deprecated this method is no more useful. Please use
	 *             {@link CertificateManager}
	 */
	@Deprecated
	public static ByteArrayOutputStream signPDF(byte[] pdfToSign) throws Exception {
		return CertificateManager.getInstance().signPDF(pdfToSign);
	}

	/**
	 * Sign a PDF and return a byte array (ByteOutputStream) with the
	 * signed document. The signature parameters are ignored; the default
	 * certificate configuration is used.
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
	 * @return a ByteOutputStream the signed document
	 * @throws Exception
	 *             error signing the PDF file
	 * @deprecated this method is no more useful. Please use
	 *             {@link CertificateManager}
	 */
	@Deprecated
	public static ByteArrayOutputStream signPDF(byte[] pdfToSign, boolean showSignature, String reason, String location,
			String contact, Double lowerLeftX, Double lowerLeftY, Double upperRightX, Double upperRightY)
					throws Exception {
		return CertificateManager.getInstance().signPDF(pdfToSign, showSignature, reason, location, contact, lowerLeftX,
				lowerLeftY, upperRightX, upperRightY);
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
	 * @deprecated this method is no more useful. Please use
	 *             {@link CertificateManager}
	 */
	@Deprecated
	public static boolean validateSignature(byte[] pdfToValidateSingature) throws Exception {
		return CertificateManager.getInstance().validateSignature(pdfToValidateSingature);
	}

}
