package pt.bratevex.utils.reporting;

import java.io.InputStream;
import java.util.Map;

/**
 * Holds the template, parameters and export format as plain fields. The compile, fill, export and
 * generate methods of IReport are left to subclasses.
 */
public abstract class AbstractDIFReport implements IReport {
	
	/**
	 * @uml.property  name="exportFormat"
	 */
	private ReportExportFormat exportFormat;
	
	/**
	 * Mapa dos parâmetros do relatório
	 * @uml.property  name="parameters"
	 */
	private Map<String, Object> parameters = null;
	
	/**
	 * InputStream com o conteúdo do template.
	 * @uml.property  name="templateInputStream"
	 */
	private InputStream templateInputStream;
	
	/**
	 * Caminho para o template do relatório
	 * @uml.property  name="templatePath"
	 */
	private String templatePath;
	
	/**
	 * Obtém o formato do relatório
	 * @return o formato
	 * @uml.property  name="exportFormat"
	 */
	public ReportExportFormat getExportFormat() {
		return exportFormat;
	}

	/**
	 * Obtém o mapa de parâmetros
	 * @return parameters
	 * @uml.property  name="parameters"
	 */
	public Map<String, Object> getParameters() {
		// Null until setParameters is called. The stored map itself is returned, so changes by the
		// caller reach this report.
		return parameters;
	}

	/**
	 * Obtém o InputStream do template do relatório
	 * @return the templateInputStream
	 * @uml.property  name="templateInputStream"
	 */
	public InputStream getTemplateInputStream() {
		// The stream is only stored here; this class neither reads nor closes it.
		return templateInputStream;
	}

	/**
	 * Obtém o caminho do template do relatório
	 * @return the templatePath
	 * @uml.property  name="templatePath"
	 */
	public String getTemplatePath() {
		// Path and stream are held independently, and nothing here chooses between them.
		return templatePath;
	}

	/**
	 * Define o formato do relatório
	 * @param exportFormat, o novo formato
	 * @uml.property  name="exportFormat"
	 */
	public void setExportFormat(ReportExportFormat exportFormat) {
		this.exportFormat = exportFormat;
	}

	/**
	 * Define os parâmetros do relatório
	 * @param parameters the parameters to set
	 * @uml.property  name="parameters"
	 */
	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Define o template do relatório
	 * @param templateInputStream the templateInputStream to set
	 * @uml.property  name="templateInputStream"
	 */
	public void setTemplateInputStream(InputStream templateInputStream) {
		this.templateInputStream = templateInputStream;
	}
	
	/** 
	 * Define o caminho para o template do relatório
	 * @param templatePath the templatePath to set
	 * @uml.property  name="templatePath"
	 */
	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}
}
