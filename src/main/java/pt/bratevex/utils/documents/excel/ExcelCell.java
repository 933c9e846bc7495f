package pt.bratevex.utils.documents.excel;

/**
 * A cell of an {@link ExcelRow}, holding its value as text.
 */
public class ExcelCell {

	private String value;

	/**
	 * @return the cell's text
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the cell's text
	 */
	public void setValue(String value) {
		this.value = value;
	}
}
