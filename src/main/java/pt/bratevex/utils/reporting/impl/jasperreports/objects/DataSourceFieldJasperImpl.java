/*
 * A field descriptor that is both a Jasper field and an IDataSourceField, so it passes the JRField
 * cast in the data sources' getFieldValue.
 */
package pt.bratevex.utils.reporting.impl.jasperreports.objects;

import net.sf.jasperreports.engine.base.JRBaseField;

import pt.bratevex.utils.reporting.IDataSourceField;

public class DataSourceFieldJasperImpl extends JRBaseField 
	implements IDataSourceField{

	private static final long serialVersionUID = 1L;
	
}
