/*
 * Turns a JasperReports template into a finished report in three steps: compile, fill, export.
 * compileReport loads the template and also compiles every subreport it references. The fill
 * methods run the compiled report against an empty source, a JDBC connection or a supplied data
 * source. The export methods write the result as PDF, XLS, HTML or XML to a file or stream. The
 * compiled report and the filled print are cached in two fields, and each step runs only while its
 * field is null. So the generateReport methods call the steps in order and skip any step that has
 * already produced a result.
 */
package pt.bratevex.utils.reporting.impl.jasperreports;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRQueryChunk;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseSubreport;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRProperties;
import net.sf.jasperreports.engine.util.JRStyledText;

import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.reporting.AbstractDIFReport;
import pt.bratevex.utils.reporting.IReportDataSource;
import pt.bratevex.utils.reporting.ReportExportFormat;
import pt.bratevex.utils.reporting.exception.ReportingException;

/**
 * Parameters, template path, template stream and export format come from the base class; only the
 * compiled and filled Jasper objects live here.
 */
public class ReportJasperImpl extends AbstractDIFReport {

	/**
	 * Filled output that both export methods read; once set, every fill method returns without
	 * doing anything until it is reset to null.
	 */
	private JasperPrint	 jasperPrint;
	/**
	 * Compiled main template; stays null until compileReport succeeds and is set back to null when
	 * compilation fails.
	 */
	private JasperReport jasperReport;

	/**
	 * Both static fill helpers lock on the class, so connection fills and data-source fills from
	 * any instance run one at a time, while fillReport's empty-source fill bypasses this lock.
	 */
	private synchronized static JasperPrint fillReportFromConnection(JasperReport report, Connection jdbcConnection, Map<String, Object> parameters) throws JRException {
		return JasperFillManager.fillReport(report, parameters, jdbcConnection);
	}

	private synchronized static JasperPrint fillReportFromDataSource(JasperReport report, JRDataSource dataSource, Map<String, Object> parameters) throws JRException {
		return JasperFillManager.fillReport(report, parameters, dataSource);
	}

	/**
	 * Picks the template source in this order: a classpath resource named by the template path if
	 * the path is non-blank, else the supplied template stream, else the path opened as a file.
	 */
	@Override
	public void compileReport() throws ReportingException {
		InputStream templateInputStream = null;
		String baseDir = null;
		try {
			if (getJasperReport() == null) {

				if (StringUtils.isNotBlank(getTemplatePath())) {
					// Drops the last path segment, splitting first on backslash and then on slash,
					// to get the directory that subreport paths are resolved against. A path with
					// no separator has no base directory.
					baseDir =
							StringUtils.substringBeforeLast(
								StringUtils.substringBeforeLast(getTemplatePath(), "\\"), "/");
					// A result equal to the full path means no separator was removed, e.g.
					// "reports/sales.jrxml" gives "reports" but "sales.jrxml" gives no base
					// directory.
					if (baseDir.equals(getTemplatePath())) {
						baseDir = null;
					}
					// The path is resolved from the classpath root by the thread's context class
					// loader; null here triggers the file-system fallback below.
					templateInputStream =
							Thread.currentThread().getContextClassLoader().getResourceAsStream(getTemplatePath());

				}
				else if (getTemplateInputStream() != null) {
					templateInputStream = getTemplateInputStream();
				}

				// Also reached when the path is blank and no stream was given, in which case the
				// file open fails on the template path itself.
				if (templateInputStream == null) {
					try {
						templateInputStream = new FileInputStream(getTemplatePath());
					}
					catch (FileNotFoundException e) {
						throw new JRException(e);
					}
				}
				setJasperReport(JasperCompileManager.compileReport(templateInputStream));

				// Subreports are compiled only after the main report compiles, because their paths
				// are read from its compiled expressions; a stream-supplied template has a null
				// base directory.
				compileSubreports(getJasperReport(), baseDir);

			}
		}
		catch (JRException exception) {
			// Clearing the field lets a later call retry the compile instead of reusing a
			// half-built state.
			setJasperReport(null);
			throw new ReportingException(ReportingException.REPORT_CANT_BE_COMPILED_MESSAGE + getTemplatePath(), exception);
		}
	}

	/**
	 * Makes sure each subreport element in the list has a compiled .jasper it can load, trying
	 * five sources in turn and stopping at the first hit: the .jasper under the base directory on
	 * the classpath, then the .jrxml there, then each of the two at the bare path, then the files
	 * on disk.
	 */
	private void compileSectionSubreports(String baseDir, List<?> list) throws JRException {

		for (Object element : list) {
			if (element instanceof JRBaseSubreport) {

				// The path is the last quoted literal in the expression, e.g. $P{DIR} +
				// "sub/detail.jasper" loses its closing quote and keeps the text after the last
				// remaining quote, giving sub/detail.jasper.
				String jasperPath = ((JRBaseSubreport) element).getExpression().getText();
				jasperPath = StringUtils.removeEnd(jasperPath, "\"");
				jasperPath = jasperPath.substring(StringUtils.lastIndexOf(jasperPath, '"') + 1);

				// Every ".jasper" in the path is replaced, so sub/detail.jasper maps to
				// sub/detail.jrxml.
				String jrxmlPath = jasperPath.replace(".jasper", ".jrxml");
				String jrxmlPathWithBaseDir = "";
				String jasperPathWithBaseDir = "";

				String jrxmlPathBaseDir =
						StringUtils.substringBeforeLast(StringUtils.substringBeforeLast(jrxmlPath, "\\"), "/");
				// The base directory is prefixed only when the subreport path does not already sit
				// in it or in one of its subfolders, so the directory is not doubled.
				if (!StringUtils.isBlank(baseDir)
						&& (StringUtils.isBlank(jrxmlPathBaseDir) || !(jrxmlPathBaseDir + "/").startsWith(baseDir + "/"))) {
					// With base "reports" and sub/detail.jrxml, the folder "sub/" does not start
					// with "reports/", so the result is reports/sub/detail.jrxml;
					// reports/sub/detail.jrxml itself would be left as is.
					jrxmlPathWithBaseDir = baseDir + "/" + jrxmlPath;
					jasperPathWithBaseDir = baseDir + "/" + jasperPath;
				}

				boolean found = false;
				URL jasperFile = null;
				// Empty strings mark that no base-directory form applies, so those lookups are
				// skipped.
				if (!"".equals(jasperPathWithBaseDir)) {
					jasperFile =
							Thread.currentThread().getContextClassLoader().getResource(jasperPathWithBaseDir);
				}
				if (jasperFile == null) {

					URL jrxmlFile = null;
					if (!"".equals(jrxmlPathWithBaseDir)) {
						jrxmlFile =
								Thread.currentThread().getContextClassLoader().getResource(jrxmlPathWithBaseDir);
					}

					if (jrxmlFile != null) {
						// Writes the .jasper next to the source resource. This needs the resource
						// to be a real file, because the URL's decoded path is used as a file path.
						JasperCompileManager.compileReportToFile(URI.create(jrxmlFile.toString()).getSchemeSpecificPart());
						found = true;
					}
				}
				else {
					found = true;
				}

				// Reached only when both base-directory lookups were skipped or failed; the bare
				// .jasper path is tried next.
				if (!found) {
					jasperFile = Thread.currentThread().getContextClassLoader().getResource(jasperPath);
				}

				// A subreport compiled from the bare .jrxml is loaded back and walked, so its own
				// nested subreports are compiled with the same base directory.
				if (!found && jasperFile == null) {
					URL jrxmlFile = Thread.currentThread().getContextClassLoader().getResource(jrxmlPath);
					if (jrxmlFile != null) {
						String subReportPath = JasperCompileManager.compileReportToFile(URI.create(jrxmlFile.toString()).getSchemeSpecificPart());
						JasperReport subReport = (JasperReport) JRLoader.loadObjectFromFile(subReportPath);
						compileSubreports(subReport, baseDir);

						found = true;
					}
				}
				else {
					// Also reached when a bare .jasper resource exists, which counts as found
					// without compiling anything.
					found = true;
				}

				// Last resort resolves paths against the process working directory, preferring the
				// base-directory forms. Resources open in order, so the .jasper target is created
				// before the .jrxml source is opened, and a missing source ends as a JRException.
				if (!found) {
					try (FileOutputStream jasperStream =
								new FileOutputStream(!"".equals(jasperPathWithBaseDir) ?
										jasperPathWithBaseDir : jasperPath);
						FileInputStream jrxmlStream =
								new FileInputStream(!"".equals(jrxmlPathWithBaseDir) ? jrxmlPathWithBaseDir : jrxmlPath)) {

						JasperCompileManager.compileReportToStream(jrxmlStream, jasperStream);

					}
					catch (IOException e) {
						throw new JRException(e);
					}
				}
			}
		}
	}

	/**
	 * Passes the children of these parts to compileSectionSubreports: group headers and footers,
	 * column header and footer, detail bands, summary, background, last page footer and no-data
	 * band. Each part is null-checked first; a null report is ignored.
	 */
	private void compileSubreports(JasperReport report, String baseDir) throws JRException {

		if (report != null) {
			if (report.getGroups() != null) {
				for (JRGroup group : report.getGroups()) {
					if (group.getGroupHeaderSection().getBands() != null) {
						for (JRBand band : group.getGroupHeaderSection().getBands()) {
							compileSectionSubreports(baseDir, band.getChildren());
						}
					}
					if (group.getGroupFooterSection().getBands() != null) {
						for (JRBand band : group.getGroupFooterSection().getBands()) {
							compileSectionSubreports(baseDir, band.getChildren());
						}
					}

				}
			}

			if (report.getColumnHeader() != null) {
				compileSectionSubreports(baseDir, report.getColumnHeader().getChildren());
			}

			if (report.getColumnFooter() != null) {
				compileSectionSubreports(baseDir, report.getColumnFooter().getChildren());
			}

			if (report.getDetailSection() != null && report.getDetailSection().getBands() != null) {
				for (JRBand band : report.getDetailSection().getBands()) {
					compileSectionSubreports(baseDir, band.getChildren());
				}
			}

			if (report.getSummary() != null) {
				compileSectionSubreports(baseDir, report.getSummary().getChildren());
			}

			if (report.getBackground() != null) {
				compileSectionSubreports(baseDir, report.getBackground().getChildren());
			}

			if (report.getLastPageFooter() != null) {
				compileSectionSubreports(baseDir, report.getLastPageFooter().getChildren());
			}

			if (report.getNoData() != null) {
				compileSectionSubreports(baseDir, report.getNoData().getChildren());
			}
		}
	}

	@Override
	public void exportToFile(String outputFileName) throws ReportingException {
		try {
			// The format's extension is appended to the given name, so callers pass the name
			// without one.
			String outFile = outputFileName + super.getExportFormat().getFileExtension();
			if (super.getExportFormat().equals(ReportExportFormat.PDF)) {
				JasperExportManager.exportReportToPdfFile(getJasperPrint(), outFile);
			}
			else if (super.getExportFormat().equals(ReportExportFormat.XLS)) {
				JRXlsExporter exporter = new JRXlsExporter();
				// XLS output detects numeric and date cell types, drops the white page fill and
				// collapses empty rows and columns; the stream export uses the same settings.
				exporter.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
				exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
				exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
				exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
				exporter.setParameter(JRExporterParameter.JASPER_PRINT, getJasperPrint());
				exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, outFile);
				exporter.exportReport();
			}
			else if (super.getExportFormat().equals(ReportExportFormat.HTML)) {
				JRHtmlExporter exporter = new JRHtmlExporter();
				// HTML alignment is done without spacer images, so no image files need to be
				// written beside the page.
				exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
				exporter.setParameter(JRExporterParameter.JASPER_PRINT, getJasperPrint());
				exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, outFile);
				exporter.exportReport();
			}
			else if (super.getExportFormat().equals(ReportExportFormat.XML)) {
				// The true flag embeds images in the XML file instead of writing them separately.
				JasperExportManager.exportReportToXmlFile(getJasperPrint(), outFile, true);
			}
		}
		catch (JRException exception) {
			// The message repeats the full file name built above; a format outside these four
			// writes nothing and raises no error.
			throw new ReportingException(ReportingException.REPORT_CANT_BE_EXPORTED_MESSAGE + outputFileName
				+ super.getExportFormat().getFileExtension(), exception);
		}
	}

	@Override
	public void exportToStream(OutputStream outputStream) throws ReportingException {
		try {
			if (super.getExportFormat().equals(ReportExportFormat.PDF)) {
				JasperExportManager.exportReportToPdfStream(getJasperPrint(), outputStream);
			}
			else if (super.getExportFormat().equals(ReportExportFormat.XML)) {
				JasperExportManager.exportReportToXmlStream(getJasperPrint(), outputStream);
			}
			else if (super.getExportFormat().equals(ReportExportFormat.XLS)) {
				JRXlsExporter exporter = new JRXlsExporter();
				exporter.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
				exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
				exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
				exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
				exporter.setParameter(JRExporterParameter.JASPER_PRINT, getJasperPrint());
				exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);
				exporter.exportReport();
			}
			else if (super.getExportFormat().equals(ReportExportFormat.HTML)) {
				JRHtmlExporter exporter = new JRHtmlExporter();
				exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
				exporter.setParameter(JRExporterParameter.JASPER_PRINT, getJasperPrint());
				exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);
				exporter.exportReport();
			}
		}
		catch (JRException exception) {
			throw new ReportingException(ReportingException.REPORT_CANT_BE_EXPORTED_MESSAGE + outputStream.toString(), exception);
		}
	}

	/**
	 * Fills with a JREmptyDataSource, which supplies one empty record, so the output is built from
	 * parameters and static content only.
	 */
	@Override
	public void fillReport() throws ReportingException {

		// Missing fonts are ignored while filling; the previous setting is restored afterwards
		boolean ignoreMissingFont =
				JRProperties.getBooleanProperty(JRStyledText.PROPERTY_AWT_IGNORE_MISSING_FONT);

		try {
			if (getJasperPrint() == null) {

				if (getParameters() == null) {
					// A missing parameter map is replaced with an empty one and stored, so later
					// calls such as getQuerySQL see the same map.
					setParameters(new HashMap<String, Object>());
				}

				// JRProperties is process-wide static state, so this setting is visible to any
				// other fill running at the same moment until the finally block restores it.
				JRProperties.setProperty(JRStyledText.PROPERTY_AWT_IGNORE_MISSING_FONT, true);

				setJasperPrint(JasperFillManager.fillReport(getJasperReport(), getParameters(), new JREmptyDataSource()));
			}
		}
		catch (JRException exception) {
			throw new ReportingException(ReportingException.REPORT_CANT_BE_FILLED_MESSAGE, exception);
		}
		finally {
			JRProperties.setProperty(JRStyledText.PROPERTY_AWT_IGNORE_MISSING_FONT, ignoreMissingFont);
		}
	}

	@Override
	public void fillReportFromConnection(Connection jdbcConnection) throws ReportingException {

		// Missing fonts are ignored while filling; the previous setting is restored afterwards
		boolean ignoreMissingFont =
				JRProperties.getBooleanProperty(JRStyledText.PROPERTY_AWT_IGNORE_MISSING_FONT);

		try {
			if (getJasperPrint() == null) {

				// The null check runs only when a fill is needed; its ReportingException is not
				// caught below, but the finally block still restores the font setting.
				if (jdbcConnection == null) {
					throw new ReportingException(ReportingException.INVALID_CONNECTION);
				}

				if (getParameters() == null) {
					setParameters(new HashMap<String, Object>());
				}

				JRProperties.setProperty(JRStyledText.PROPERTY_AWT_IGNORE_MISSING_FONT, true);

				// The connection is used but not closed; the caller keeps ownership of it.
				setJasperPrint(fillReportFromConnection(getJasperReport(), jdbcConnection, getParameters()));
			}
		}
		catch (JRException exception) {
			throw new ReportingException(ReportingException.REPORT_CANT_BE_FILLED_MESSAGE, exception);
		}
		finally {
			JRProperties.setProperty(JRStyledText.PROPERTY_AWT_IGNORE_MISSING_FONT, ignoreMissingFont);
		}
	}

	@Override
	public void fillReportFromDataSource(IReportDataSource dataSource) throws ReportingException {

		// Missing fonts are ignored while filling; the previous setting is restored afterwards
		boolean ignoreMissingFont =
				JRProperties.getBooleanProperty(JRStyledText.PROPERTY_AWT_IGNORE_MISSING_FONT);

		try {
			if (getJasperPrint() == null) {

				if (dataSource == null) {
					throw new ReportingException(ReportingException.NULL_DATA_SOURCE_MESSAGE);
				}

				if (getParameters() == null) {
					setParameters(new HashMap<String, Object>());
				}

				JRProperties.setProperty(JRStyledText.PROPERTY_AWT_IGNORE_MISSING_FONT, true);

				// The supplied data source must also implement JRDataSource, or this cast throws
				// ClassCastException.
				setJasperPrint(fillReportFromDataSource(getJasperReport(), (JRDataSource) dataSource, getParameters()));
			}
		}
		catch (JRException exception) {
			throw new ReportingException(ReportingException.REPORT_CANT_BE_FILLED_MESSAGE, exception);
		}
		finally {
			JRProperties.setProperty(JRStyledText.PROPERTY_AWT_IGNORE_MISSING_FONT, ignoreMissingFont);
		}
	}

	@Override
	public void generateReport(Connection jdbcConnection, OutputStream outputStream) throws ReportingException {
		if (getJasperReport() == null && super.getTemplatePath() != null) {
			compileReport();
		}
		if (getJasperPrint() == null) {
			fillReportFromConnection(jdbcConnection);
		}
		exportToStream(outputStream);
	}

	@Override
	public void generateReport(Connection jdbcConnection, String outputFileName) throws ReportingException {
		if (getJasperReport() == null && super.getTemplatePath() != null) {
			compileReport();
		}
		if (getJasperPrint() == null) {
			fillReportFromConnection(jdbcConnection);
		}
		exportToFile(outputFileName);
	}

	@Override
	public void generateReport(IReportDataSource dataSource, OutputStream outputStream) throws ReportingException {
		if (getJasperReport() == null
			&& (super.getTemplatePath() != null || super.getTemplateInputStream() != null)) {
			compileReport();
		}
		if (getJasperPrint() == null) {
			fillReportFromDataSource(dataSource);
		}
		exportToStream(outputStream);
	}

	@Override
	public void generateReport(IReportDataSource dataSource, String outputFileName) throws ReportingException {
		if (getJasperReport() == null
			&& (super.getTemplatePath() != null || super.getTemplateInputStream() != null)) {
			compileReport();
		}
		if (getJasperPrint() == null) {
			fillReportFromDataSource(dataSource);
		}
		exportToFile(outputFileName);
	}

	@Override
	public void generateReport(String outputFileName) throws ReportingException {
		if (getJasperReport() == null
			&& (super.getTemplatePath() != null || super.getTemplateInputStream() != null)) {
			compileReport();
		}
		if (getJasperPrint() == null) {
			fillReport();
		}
		exportToFile(outputFileName);
	}

	public JasperPrint getJasperPrint() {
		return this.jasperPrint;
	}

	/**
	 * Setting this to null is the way to force the next generateReport call to fill again.
	 */
	public void setJasperPrint(JasperPrint jasperPrint) {
		this.jasperPrint = jasperPrint;
	}

	public JasperReport getJasperReport() {
		return this.jasperReport;
	}

	/**
	 * Setting a report here lets the generate methods skip compilation and subreport resolution
	 * entirely.
	 */
	public void setJasperReport(JasperReport jasperReport) {
		this.jasperReport = jasperReport;
	}

	/**
	 * Rebuilds the report query as one string, placing each parameter's current value where it was
	 * referenced. Both $P{} and $P!{} chunks are replaced by the value's text, and every other
	 * chunk is copied as written. E.g. "SELECT * FROM t WHERE id = " plus parameter id=5 gives
	 * "SELECT * FROM t WHERE id = 5". This needs a compiled report that has a query and a non-null
	 * parameter map.
	 */
	public String getQuerySQL() {

		JRQuery query = getJasperReport().getQuery();
		StringBuffer buffer = new StringBuffer();

		for (JRQueryChunk chunk : query.getChunks()) {
			switch (chunk.getType()) {
			case JRQueryChunk.TYPE_PARAMETER_CLAUSE:
			case JRQueryChunk.TYPE_PARAMETER:
				// StringBuffer.append writes "null" for a parameter missing from the map, and
				// values are inserted without quoting.
				buffer.append(getParameters().get(chunk.getText()));
				break;
			default:
				buffer.append(chunk.getText());
				break;
			}
		}

		return buffer.toString();
	}

}
