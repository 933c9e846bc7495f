/*
 * Exposes a JasperReports XML data source through IReportDataSource, reading records from a
 * document found at a URI. Both constructors pass their arguments straight to JRXmlDataSource,
 * which may throw JRException while loading. Field lookups cast the field to JRField and turn
 * lookup failures into ReportingException.
 */
package pt.bratevex.utils.reporting.impl.jasperreports.xml;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

import pt.bratevex.utils.reporting.IDataSourceField;
import pt.bratevex.utils.reporting.IReportDataSource;
import pt.bratevex.utils.reporting.exception.ReportingException;

/**
 * JasperReports XML implementation of {@link IReportDataSource}.
 *
 */
public class XMLReportDataSourceJasperImpl extends JRXmlDataSource
	implements IReportDataSource {
	
	/**
	 * 
	 * @throws JRException 
	 */
	public XMLReportDataSourceJasperImpl(String uri) throws JRException{
		super(uri);
	}
	
	/**
	 * 
	 * @param uri
	 * @param selectExpression
	 * @throws JRException
	 */
	public XMLReportDataSourceJasperImpl(String uri, String selectExpression)
		throws JRException {
		
		// selectExpression chooses which nodes become records; the one-argument constructor leaves
		// that choice to the superclass default.
		super(uri, selectExpression);
	}
	
	/* (non-Javadoc)
	 * @see pt.bratevex.utils.reporting.IReportDataSource#getFieldValue(pt.bratevex.utils.reporting.IDataSourceField)
	 */
	public Object getFieldValue(IDataSourceField field) throws ReportingException{
		
		Object result = null;
		try {
			// The same rule holds as in the bean data source: an argument that is not a JRField
			// throws ClassCastException, and that exception is not caught here.
			result = super.getFieldValue((JRField) field);
		} catch (JRException exception) {
			throw new ReportingException("Couldn't get value for data field " + super.toString());
		}
		return result;
	}
}
