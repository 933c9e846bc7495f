package pt.bratevex.utils.reporting;

import pt.bratevex.utils.reporting.exception.ReportingException;

/**
 * Simple data source access to retrieve rows one by one
 */
public interface IReportDataSource {

    /**
     * Get field of data source
     * 
     * @param field
     *            field of data source
     * @return field value
     * @throws ReportingException
     *             if the value can't be retrieved
     */
    public Object getFieldValue(IDataSourceField field) throws ReportingException;

    /**
     * Go to next record of data source
     * 
     * @return true if there are more records
     */
    public boolean next();

}
