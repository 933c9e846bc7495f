/*
 * Adapts a JasperReports bean-collection data source to the IReportDataSource contract, so one
 * object can be given to the Jasper engine and also queried through the project's own field
 * interface. Field lookups go to the inherited Jasper lookup after the field is cast, and lookup
 * failures come back as ReportingException.
 */
package pt.bratevex.utils.reporting.impl.jasperreports.bean;

import java.util.Collection;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import pt.bratevex.utils.reporting.IDataSourceField;
import pt.bratevex.utils.reporting.IReportDataSource;
import pt.bratevex.utils.reporting.exception.ReportingException;

/**
 * JasperReports bean-collection implementation of {@link IReportDataSource}.
 *
 */
public class BeanCollectionDataSourceJasperImpl extends JRBeanCollectionDataSource
	implements IReportDataSource {
	
	public BeanCollectionDataSourceJasperImpl(Collection<?> beanCollection) {
	
		super(beanCollection);
	
	}

	/* (non-Javadoc)
	 * @see pt.bratevex.utils.reporting.IReportDataSource#getFieldValue(pt.bratevex.utils.reporting.IDataSourceField)
	 */
	public Object getFieldValue(IDataSourceField field) throws ReportingException{
		
		Object result = null;
		try {
			// The cast requires the field to also be a JRField, such as DataSourceFieldJasperImpl;
			// any other IDataSourceField throws ClassCastException here, and the catch below does
			// not handle it.
			result = super.getFieldValue((JRField) field);
		} catch (JRException exception) {
			throw new ReportingException("Couldn't get value for data field " + super.toString());
		}
		return result;
	}

}
