/*
 * Tests ReportJasperImpl end to end: templates come from a classpath path, a filesystem path or a
 * stream, are filled from a bean data source, a JDBC connection or nothing, and are exported in
 * every ReportExportFormat. A filled report is kept on the instance, so one generateReport can be
 * followed by repeated exportToFile and exportToStream calls. Further tests check error messages
 * for missing templates and null sources, field lookup by description in bean and XML sources, and
 * parsing formats from text.
 */
package pt.bratevex.utils.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import pt.bratevex.utils.documents.excel.ExcelDocumentTest.Person;
import pt.bratevex.utils.reporting.exception.ReportingException;
import pt.bratevex.utils.reporting.impl.jasperreports.ReportJasperImpl;
import pt.bratevex.utils.reporting.impl.jasperreports.bean.BeanCollectionDataSourceJasperImpl;
import pt.bratevex.utils.reporting.impl.jasperreports.objects.DataSourceFieldJasperImpl;
import pt.bratevex.utils.reporting.impl.jasperreports.xml.XMLReportDataSourceJasperImpl;

class ReportJasperImplTest {

	/**
	 * Extracts text from page 1 only, so every PDF assertion sees just the first page.
	 */
	static String pdfText(byte[] pdf) throws Exception {
		return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
	}

	/**
	 * Builds a new source on each call so each fill starts at the first bean; the two people are
	 * Ana (Porto) and Rui (Faro).
	 */
	static IReportDataSource people() {
		return new BeanCollectionDataSourceJasperImpl(
				Arrays.asList(new Person("Ana", 30, "Porto"), new Person("Rui", 40, "Faro")));
	}

	/**
	 * Data sources look fields up by description, so only the description is set.
	 */
	static DataSourceFieldJasperImpl field(String description) {
		DataSourceFieldJasperImpl field = new DataSourceFieldJasperImpl();
		field.setDescription(description);
		return field;
	}

	@Test
	void generatesAReportWithASubreportInEachFormat(@TempDir File dir) throws Exception {
		ReportJasperImpl report = new ReportJasperImpl();
		report.setTemplatePath("reports/people.jrxml");
		// Wrapped in a HashMap so the report receives a mutable map rather than the immutable
		// singletonMap.
		report.setParameters(new HashMap<String, Object>(Collections.singletonMap("TITLE", "People")));
		report.setExportFormat(ReportExportFormat.PDF);
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		report.generateReport(people(), pdf);
		String text = pdfText(pdf.toByteArray());
		// The text must hold the TITLE parameter, a data row and "Signed note", which comes from
		// the subreport.
		assertTrue(text.contains("People") && text.contains("Rui") && text.contains("Signed note"), text);

		// The report filled above is re-exported in every format without refilling; exportToFile
		// gets a path without extension and the file is expected at that path plus the format's
		// extension.
		for (ReportExportFormat format : ReportExportFormat.values()) {
			report.setExportFormat(format);
			report.exportToFile(new File(dir, "people").getPath());
			File file = new File(dir, "people" + format.getFileExtension());
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			report.exportToStream(stream);
			// XLS is read as a workbook with "Ana" in row 1, column 0; other non-PDF formats are
			// read as UTF-8 text, and PDF, already checked through text extraction, only needs a
			// non-empty stream.
			if (format == ReportExportFormat.XLS) {
				assertEquals("Ana", new HSSFWorkbook(new FileInputStream(file)).getSheetAt(0).getRow(1).getCell(0)
						.toString());
			} else if (format != ReportExportFormat.PDF) {
				assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Ana"));
				assertTrue(stream.toString("UTF-8").contains("Ana"));
			}
			assertTrue(stream.size() > 0);
		}

		// A fresh instance with a path target, expected to write "again.pdf".
		ReportJasperImpl fromFile = new ReportJasperImpl();
		fromFile.setTemplatePath("reports/people.jrxml");
		fromFile.setExportFormat(ReportExportFormat.PDF);
		fromFile.generateReport(people(), new File(dir, "again").getPath());
		assertTrue(pdfText(Files.readAllBytes(new File(dir, "again.pdf").toPath())).contains("Ana"));

		// Builds a folder whose path contains a space, copies people.jrxml with its subreport
		// reference moved to spaced/note.jasper, and places only note.jrxml beside it, so "Signed
		// note" can appear only if the subreport is found from that source.
		File spaced = new File(dir, "with space/spaced");
		spaced.mkdirs();
		Files.write(new File(spaced, "people.jrxml").toPath(), new String(Files.readAllBytes(new File(getClass()
				.getResource("/reports/people.jrxml").toURI()).toPath()), StandardCharsets.UTF_8)
				.replace("reports/note.jasper", "spaced/note.jasper").getBytes(StandardCharsets.UTF_8));
		Files.copy(getClass().getResourceAsStream("/reports/note.jrxml"), new File(spaced, "note.jrxml").toPath());
		// A URLClassLoader rooted at the "with space" folder makes "spaced/people.jrxml"
		// resolvable as a resource; the finally block restores the previous loader so later tests
		// are unaffected.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(
				new URLClassLoader(new URL[] { spaced.getParentFile().toURI().toURL() }, loader));
		try {
			ReportJasperImpl inSpacedFolder = new ReportJasperImpl();
			inSpacedFolder.setTemplatePath("spaced/people.jrxml");
			inSpacedFolder.setExportFormat(ReportExportFormat.PDF);
			ByteArrayOutputStream spacedPdf = new ByteArrayOutputStream();
			inSpacedFolder.generateReport(people(), spacedPdf);
			assertTrue(pdfText(spacedPdf.toByteArray()).contains("Signed note"));
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	@Test
	void fillsFromAConnectionWithTheTemplateQueryAndParameters(@TempDir File dir) throws Exception {
		// An in-memory H2 database that lasts while this connection is open.
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:people")) {
			connection.createStatement().execute("CREATE TABLE PEOPLE (NAME VARCHAR(20), AGE INT)");
			PreparedStatement insert = connection.prepareStatement("INSERT INTO PEOPLE VALUES (?, ?)");
			for (Object[] person : new Object[][] { { "Ana", 30 }, { "Rui", 40 } }) {
				insert.setObject(1, person[0]);
				insert.setObject(2, person[1]);
				insert.execute();
			}
			// The template is given as a filesystem path, not a classpath path.
			String template = new File(getClass().getResource("/reports/query.jrxml").toURI()).getPath();
			Map<String, Object> parameters = new HashMap<String, Object>(Collections.singletonMap("MIN_AGE", 35));

			ReportJasperImpl report = new ReportJasperImpl();
			report.setTemplatePath(template);
			report.setParameters(parameters);
			report.setExportFormat(ReportExportFormat.PDF);
			report.generateReport(connection, new File(dir, "query").getPath());
			// getQuerySQL exposes the template query with MIN_AGE filled in: 35 gives "AGE > 35",
			// so Rui (40) is listed and Ana (30) is not.
			assertEquals("SELECT NAME FROM PEOPLE WHERE AGE > 35", report.getQuerySQL());
			String text = pdfText(Files.readAllBytes(new File(dir, "query.pdf").toPath()));
			assertTrue(text.contains("Rui") && !text.contains("Ana"), text);

			ReportJasperImpl streamed = new ReportJasperImpl();
			streamed.setTemplatePath(template);
			// MIN_AGE 20 admits both rows, so the XML output must contain Ana.
			streamed.setParameters(new HashMap<String, Object>(Collections.singletonMap("MIN_AGE", 20)));
			streamed.setExportFormat(ReportExportFormat.XML);
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			streamed.generateReport(connection, xml);
			assertTrue(xml.toString("UTF-8").contains("Ana"));
		}
	}

	@Test
	void fillsATitleOnlyTemplateFromAStreamWithNoData(@TempDir File dir) throws Exception {
		ReportJasperImpl report = new ReportJasperImpl();
		// A title-only template read from a stream and generated with no data source still renders
		// its text.
		report.setTemplateInputStream(getClass().getResourceAsStream("/reports/note.jrxml"));
		report.setExportFormat(ReportExportFormat.PDF);
		report.generateReport(new File(dir, "letter").getPath());
		assertTrue(pdfText(Files.readAllBytes(new File(dir, "letter.pdf").toPath())).contains("Signed note"));
	}

	@Test
	void rejectsNullSourcesAndMissingTemplates() throws Exception {
		ReportJasperImpl report = new ReportJasperImpl();
		report.setTemplatePath("reports/missing.jrxml");
		// The exception message is the constant followed by the template path, and no compiled
		// report is kept.
		ReportingException missing = assertThrows(ReportingException.class, report::compileReport);
		assertEquals(ReportingException.REPORT_CANT_BE_COMPILED_MESSAGE + "reports/missing.jrxml", missing.getMessage());
		assertNull(report.getJasperReport());
		// Null sources are rejected with their own messages even though no report has been
		// compiled.
		assertEquals(ReportingException.NULL_DATA_SOURCE_MESSAGE,
				assertThrows(ReportingException.class, () -> report.fillReportFromDataSource(null)).getMessage());
		assertEquals(ReportingException.INVALID_CONNECTION,
				assertThrows(ReportingException.class, () -> report.fillReportFromConnection(null)).getMessage());
	}

	@Test
	void dataSourcesGiveFieldsByDescription() throws Exception {
		IReportDataSource beans = people();
		// next() must come before getFieldValue; "address.city" walks from Person into Address.
		assertTrue(beans.next());
		assertEquals("Porto", beans.getFieldValue(field("address.city")));

		String xml = getClass().getResource("/people.xml").toString();
		// An XML source built from a URL string and an XPath select; it yields two records, the
		// second being Rui, and a third next() returns false.
		IReportDataSource people = new XMLReportDataSourceJasperImpl(xml, "/people/person");
		assertTrue(people.next());
		assertTrue(people.next());
		assertEquals("Rui", people.getFieldValue(field("name")));
		assertFalse(people.next());
	}

	@Test
	void exportFormatsAreReadFromTextWithTheirExtensions() {
		// Parsing ignores case ("Xls" gives XLS), and an unknown name gives null instead of
		// throwing.
		assertEquals(ReportExportFormat.XLS, ReportExportFormat.getReportExportFormatFromString("Xls"));
		assertEquals(".html", ReportExportFormat.HTML.getFileExtension());
		assertNull(ReportExportFormat.getReportExportFormatFromString("docx"));
	}
}
