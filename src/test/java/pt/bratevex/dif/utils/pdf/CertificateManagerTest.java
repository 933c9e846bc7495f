/*
 * Tests CertificateManager's saved signing configurations and the signing and validation built on
 * them. Setup stores a default configuration and one named "named" once for all tests, using the
 * test keystore. The tests share that stored state and the same manager object, so a test that
 * changes a configuration puts it back afterwards. One test starts a second JVM that runs main to
 * show the settings persist.
 */
package pt.bratevex.dif.utils.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfWriter;

import pt.bratevex.log.LogLevel;

class CertificateManagerTest {

	/**
	 * Set once in configure and shared by every test.
	 */
	static String keystore;
	static CertificateManager manager;

	/** Prints the settings as a new JVM reads them back. */
	public static void main(String[] args) throws Exception {
		// Runs in the child JVM, so every value printed here comes from the stored preferences.
		DigitalCertificateConfiguration named = CertificateManager.getInstance().getAllCertificates().get("named");
		System.out.print(DigitalCertificateConfiguration.getInstance().getLocation() + "|" + named.getReason() + "|"
				+ named.getPage() + "|" + CertificateManager.getInstance().getCertificateAvailable("named"));
	}

	@BeforeAll
	static void configure() throws Exception {
		// The keystore is a test resource with the password "changeit".
		keystore = new File(CertificateManagerTest.class.getResource("/certificate.p12").toURI()).getPath();
		manager = CertificateManager.getInstance();
		manager.saveDefaultConfiguration(keystore, "changeit", true, 10d, 20d, 110d, 70d, "ana@example.com", "Approved",
				"Lisbon", "L");
		// The named configuration saves no box and no page, so those come from defaults or stay
		// null.
		manager.saveConfiguration("named", keystore, "changeit", false, null, null, null, null, null, "Named", null, null);
	}

	/**
	 * Two pages let the last-page rule be told apart from the first page.
	 */
	static byte[] twoPagePdf() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		document.add(new Paragraph("one"));
		document.newPage();
		document.add(new Paragraph("two"));
		document.close();
		return out.toByteArray();
	}

	@Test
	void dummyPdfsHaveOnePage() throws Exception {
		assertEquals(1, new PdfReader(CertificateManager.createDummyPDF().toByteArray()).getNumberOfPages());
		assertEquals(1, new PdfReader(PDFUtils.createDummyPDF().toByteArray()).getNumberOfPages());
	}

	@Test
	void savedConfigurationsAreReadBackWithDefaults() throws Exception {
		DigitalCertificateConfiguration conf = DigitalCertificateConfiguration.getInstance();
		assertEquals(keystore, conf.getPath());
		assertEquals(Double.valueOf(20), conf.getLowerLeftY());
		// Type and certification mode are not passed when saving, so these are their default
		// values.
		assertEquals("pkcs12", conf.getType());
		assertEquals("CNCA", conf.getCerfificationMode());
		assertEquals("Lisbon", manager.getDefaultCertificateConfiguration().getLocation());

		DigitalCertificateConfiguration named = manager.getCertificateConfiguration("named");
		assertEquals("Named", named.getReason());
		// The page was saved as null, so "F" is its default.
		assertEquals("F", named.getPage());
		assertEquals(null, named.getLowerLeftX());
		assertTrue(manager.getAllCertificates().containsKey("named"));

		// Same classpath and same java.util.prefs.userRoot, so the child reads the preferences
		// this JVM wrote.
		Process java = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"),
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
				CertificateManagerTest.class.getName()).start();
		String output = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, java.waitFor());
		// The child prints location, reason, page and availability joined with "|".
		assertEquals("Lisbon|Named|F|true", output);
	}

	@Test
	void signsWithTheDefaultCertificateOnTheLastPage() throws Exception {
		byte[] signed = manager.signPDF(twoPagePdf()).toByteArray();
		AcroFields fields = new PdfReader(signed).getAcroFields();
		// Field positions read as page, then the box corners: page 2 is the last page of the
		// two-page PDF, and 10, 20, 110, 70 are the saved corners.
		assertArrayEquals(new float[] { 2, 10, 20, 110, 70 }, fields.getFieldPositions(CertificateManager.SIGNATURE_NAME));
		PdfPKCS7 pkcs7 = fields.verifySignature(CertificateManager.SIGNATURE_NAME);
		assertEquals("Approved", pkcs7.getReason());
		assertEquals("Lisbon", pkcs7.getLocation());
		assertEquals(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED, new PdfReader(signed).getCertificationLevel());
		assertTrue(manager.hasSignature(signed, CertificateManager.SIGNATURE_NAME));
		assertTrue(manager.validateSignature(signed));
		// The reason passed here is "ignored", yet the signature carries the default
		// configuration's "Approved".
		byte[] legacy = PDFUtils.signPDF(twoPagePdf(), false, "ignored", null, null, 1d, 1d, 2d, 2d).toByteArray();
		assertTrue(PDFUtils.validateSignature(legacy));
		assertEquals("Approved", new PdfReader(legacy).getAcroFields().verifySignature(CertificateManager.SIGNATURE_NAME)
				.getReason());
	}

	@Test
	void signsWithANamedCertificateWithoutAVisibleBox() throws Exception {
		byte[] signed = manager.signPDF(CertificateManager.createDummyPDF().toByteArray(), "named").toByteArray();
		assertTrue(manager.validateSignature(signed, "named"));
		// Without a visible box no field is found under SIGNATURE_NAME, although the signature
		// itself lives in the field "Signature1".
		assertFalse(manager.hasSignature(signed, CertificateManager.SIGNATURE_NAME, "named"));
		assertEquals("Named", new PdfReader(signed).getAcroFields().verifySignature("Signature1").getReason());
	}

	@Test
	void certificationModesAllowChangesOnlyForAfcOrWhenForced() throws Exception {
		byte[] pdf = CertificateManager.createDummyPDF().toByteArray();
		assertEquals(PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS,
				new PdfReader(manager.signPDF(pdf, true).toByteArray()).getCertificationLevel());
		DigitalCertificateConfiguration named = manager.getCertificateConfiguration("named");
		// The configuration object returned here is the one signPDF uses, so a mode change takes
		// effect at once; finally restores CNCA for the other tests.
		try {
			named.setCerfificationMode("AFC");
			assertEquals(PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS,
					new PdfReader(manager.signPDF(pdf, "named").toByteArray()).getCertificationLevel());
			named.setCerfificationMode("NFC");
			assertEquals(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED,
					new PdfReader(manager.signPDF(pdf, "named").toByteArray()).getCertificationLevel());
		} finally {
			named.setCerfificationMode("CNCA");
		}
	}

	@Test
	void unsignedAndAlteredPdfsDoNotValidate() throws Exception {
		byte[] pdf = CertificateManager.createDummyPDF().toByteArray();
		assertFalse(manager.validateSignature(pdf));
		byte[] signed = manager.signPDF(pdf).toByteArray();
		String text = new String(signed, StandardCharsets.ISO_8859_1);
		// Points at the first character of the Producer string inside the signed bytes.
		int producer = text.indexOf("/Producer(") + "/Producer(".length();
		// Changing that one byte must be enough to make validation fail.
		signed[producer] = (byte) (signed[producer] + 1);
		assertFalse(manager.validateSignature(signed));
	}

	@Test
	void reportsCertificateDataAndLogsUnusableCertificates() throws Exception {
		Map<String, String> data = manager.getDefaultCertificateData();
		assertEquals("Bratevex Test", data.get("Issue To \"CN\""));
		assertEquals("X.509", data.get("Type"));
		assertEquals(data, PDFUtils.getCertificateData());
		assertTrue(PDFUtils.getCertificateAvailable());

		// A configuration with no keystore path must report its certificate as unavailable.
		manager.saveConfiguration("unset", null, null, false, null, null, null, null, null, null, null, null);
		assertFalse(manager.getCertificateAvailable("unset"));
		List<String> messages = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getLevel() + " " + record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		// The handler goes on the "pt.bratevex" logger, the one the library's Logger writes to,
		// and is removed in finally so it cannot catch other tests' messages.
		java.util.logging.Logger log = java.util.logging.Logger.getLogger("pt.bratevex");
		log.addHandler(handler);
		try {
			manager.verifyAllCertificates(LogLevel.WARN);
		} finally {
			log.removeHandler(handler);
		}
		// WARN reaches java.util.logging as WARNING, and only the unusable "unset" certificate is
		// reported.
		assertEquals(List.of("WARNING The 'unset' digital certificate is not valid!"), messages);
	}
}
