package pt.bratevex.utils.reporting;

/**
 * Report field
 */

public interface IDataSourceField {

    /**
     * Get value class
     * 
     * @return value class
     */
    public Class getValueClass();

    /**
     * Get value class name
     * 
     * @return value class name
     */
    public String getValueClassName();

    /**
     * Get field description
     * 
     * @return field description
     */
    public String getDescription();

    /**
     * Set field description
     * 
     * @param description
     *            description
     */
    public void setDescription(String description);

    /**
     * Get field name
     * 
     * @return field name
     */
    public String getName();

}
