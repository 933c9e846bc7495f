package pt.bratevex.utils.reporting.exception;

/**
 * Reporting exception
 */

public class ReportingException extends Exception {

    public static final String REPORT_CANT_BE_FILLED_MESSAGE               = "The report can't be filled!";
    public static final String NULL_DATA_SOURCE_MESSAGE                    = "The report can't be filled! Data source was null...";
    public static final String NULL_INPUT_STREAM_MESSAGE                   = "The report can't be filled! Input stream was null...";
    /**
     * Messages ending in ": " or " to " are meant to have the template, connection or target
     * appended, e.g. REPORT_CANT_BE_EXPORTED_MESSAGE + "out.pdf".
     */
    public static final String REPORT_CANT_BE_COMPILED_MESSAGE             = "The report can't be compiled from template: ";
    public static final String REPORT_TEMPLATE_NOT_FOUND_MESSAGE           = "The report template is not acessible: ";
    public static final String REPORT_CANT_BE_EXPORTED_MESSAGE             = "Could not export report to ";
    public static final String INVALID_CONNECTION                          = "Invalid JDBC connection! Could not connect to: ";

    /**
     * Keep this fixed so serialized instances stay readable across builds.
     */
    private static final long  serialVersionUID                            = 7222995925424029943L;

    /**
     * Constructor with just a message
     * 
     * @param message
     *            the message
     */
    public ReportingException(String message) {
        super(message);
    }

    /**
     * Constructor with message and the (known) cause exception
     * 
     * @param message
     *            the message
     * @param cause
     *            the exception
     */
    public ReportingException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor with just an exception cause
     * 
     * @param cause
     *            the known cause
     */
    public ReportingException(Throwable cause) {
        // Throwable uses cause.toString() as the message here.
        super(cause);
    }

}
