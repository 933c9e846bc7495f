/*
 * Lists the supported report output formats. It maps a format name to a constant, and each
 * constant to its file extension.
 */
package pt.bratevex.utils.reporting;

/**
 * Report export format
 */
public enum ReportExportFormat {

	HTML,
	PDF,
	XLS,
	XML;
	
	/**
	 * Input is lowercased first, so "PDF" and "Pdf" both give PDF. An unknown name returns null,
	 * and a null name throws.
	 */
	public static ReportExportFormat getReportExportFormatFromString(String exportFormatAsString) {
		exportFormatAsString = exportFormatAsString.toLowerCase();
		
		if ("pdf".equals(exportFormatAsString)) { return ReportExportFormat.PDF; }
		if ("html".equals(exportFormatAsString)) { return ReportExportFormat.HTML; }
		if ("xls".equals(exportFormatAsString)) { return ReportExportFormat.XLS; }
		if ("xml".equals(exportFormatAsString)) { return ReportExportFormat.XML; }
		
		return null;
	}
	
	/**
	 * The returned extension includes its leading dot.
	 */
	public String getFileExtension() {
		
		if (this.equals(ReportExportFormat.PDF)) { return ".pdf"; }
		if (this.equals(ReportExportFormat.HTML)) { return ".html"; }
		if (this.equals(ReportExportFormat.XLS)) { return ".xls"; }
		if (this.equals(ReportExportFormat.XML)) { return ".xml"; }
		
		return null;
	}
	
}
