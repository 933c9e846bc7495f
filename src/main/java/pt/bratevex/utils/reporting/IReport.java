package pt.bratevex.utils.reporting;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Map;

import pt.bratevex.utils.reporting.exception.ReportingException;

/**
 * Report definition
 */
public interface IReport {

    /**
     * Compile report template
     * 
     * @throws ReportingException
     *             compilation exception
     */
    public void compileReport() throws ReportingException;

    /**
     * Export report
     * 
     * @param reportFile
     *            file to save export
     * 
     * @throws ReportingException
     *             export exception
     */
    public void exportToFile(String reportFile) throws ReportingException;

    /**
     * Export report
     * 
     * @param exportStream
     *            stream to write export output
     * @throws ReportingException
     *             export exception
     */
    public void exportToStream(OutputStream exportStream) throws ReportingException;

    /**
     * Fill report
     * 
     * @throws ReportingException
     *             fill exception
     */
    public void fillReport() throws ReportingException;

    /**
     * Fill report from database connection
     * 
     * @param connection
     *            database connection
     * @throws ReportingException
     *             fill exception
     */
    public void fillReportFromConnection(Connection connection) throws ReportingException;

    /**
     * Fill report from any custom data source
     * 
     * @param ds
     *            custom data source
     * @throws ReportingException
     *             fill exception
     */
    public void fillReportFromDataSource(IReportDataSource ds) throws ReportingException;

    /**
     * Generate report from database connection
     * 
     * @param connection
     *            database connection
     * @param report
     *            report output stream
     * @throws ReportingException
     *             report generation exception
     */
    public void generateReport(Connection connection, OutputStream report) throws ReportingException;

    /**
     * Generate report from database connection
     * 
     * @param connection
     *            database connection
     * @param reportFile
     *            report file
     * @throws ReportingException
     *             report generation exception
     */
    public void generateReport(Connection connection, String reportFile) throws ReportingException;

    /**
     * Generate report from a custom data source
     * 
     * @param ds
     *            custom data source
     * @param report
     *            report output stream
     * @throws ReportingException
     *             report generation exception
     */
    public void generateReport(IReportDataSource ds, OutputStream report) throws ReportingException;

    /**
     * Generate report from a custom data source
     * 
     * @param ds
     *            custom data source
     * @param reportFile
     *            report file
     * @throws ReportingException
     *             report generation exception
     */
    public void generateReport(IReportDataSource ds, String reportFile) throws ReportingException;

    /**
     * Generate report
     * 
     * @param reportFile
     *            report file
     * @throws ReportingException
     *             report generation exception
     */
    public void generateReport(String reportFile) throws ReportingException;

    /**
     * Get report export format
     * 
     * @return report export format
     */
    public ReportExportFormat getExportFormat();

    /**
     * Set report export format
     * 
     * @param format
     *            report export format
     */
    public void setExportFormat(ReportExportFormat format);

    /**
     * Get report parameters
     * 
     * @return report parameters
     */
    public Map<String, Object> getParameters();

    /**
     * Set report parameters
     * 
     * @param parameters
     *            report parameters
     */
    public void setParameters(Map<String, Object> parameters);

    /**
     * Get input stream pointing to the template
     * 
     * @return report template input stream
     */
    public InputStream getTemplateInputStream();

    /**
     * Set input stream pointing to the template
     * 
     * @param templateStream
     *            report template input stream
     */
    public void setTemplateInputStream(InputStream templateStream);

    /**
     * Get report template path
     * 
     * @return report template path
     */
    public String getTemplatePath();

    /**
     * Set report template path
     * 
     * @param templatePath
     *            report template path
     */
    public void setTemplatePath(String templatePath);

}
