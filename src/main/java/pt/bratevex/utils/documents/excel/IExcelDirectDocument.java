package pt.bratevex.utils.documents.excel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.utils.documents.IDocument;

/**
 * Spreadsheet document addressed by sheet, row and cell positions. Those positions are boxed
 * Integers here, except in copyRow and copyBlockOfRows, which take primitive ints and so cannot
 * receive null.
 */
public interface IExcelDirectDocument extends IDocument {
	
	public void addCellValue(Integer rowPosition, Integer cellPosition, Integer sheetNumber, String value);
	
	/**
	 * The LinkedHashMap type ties the iteration order of propertyMap to its insertion order.
	 */
	public void addData(List<?> data, LinkedHashMap<String, Integer> propertyMap);
	
	public void addData(List<?> data, String[] properties);
	
	public void addData(List<?> data, String[] properties, Integer startRowPosition, 
			Integer startCellPosition);
	
	public void addData(List<?> data, String[] properties, Integer startRowPosition, 
			Integer startCellPosition, Integer sheetNumber);
	
	public void addData(Map<String, String> properties, Map<String, Integer> propertyMap);

	public <T> List<T> getData(Class<T> objectClass, String[] properties, Integer startRowPosition, 
			Integer startCellPosition, Integer numValues, Integer sheetNumber);
	
	public List<String> getData(Integer sheetNumber,	Integer rowNumber, 
			Integer startCellPosition, Integer numValues);
	
	public List<String[]> getData(Integer startRowPosition, Integer startCellPosition, Integer rowCount, 
			Integer cellCount, Integer sheetNumber);

	public Integer getRowPosition();

	public void setRowPosition(Integer rowPosition);

	public Integer getSheetNumber();

	public void setSheetNumber(Integer sheetNumber);
	
	/**
	 * Unlike row position and sheet number, the cell position has only a setter here.
	 */
	public void setCellPosition(Integer cellPosition);
	
	public void setCellValue(Integer rowNumber, Integer cellNumber, Integer sheetNumber, String value);
	
	public void setTemplateRow (Integer startRow, Integer numberOfRows);
	
	public void deleteCell(Integer rowNumber, Integer cellNumber, Integer sheetNumber);
	
	public void copyRow(int startRow, int endRow, int targetRow);
	
	/**
	 * Copies a block of rows.
	 * 
	 * @param startRow    Source first row.
	 * @param endRow      Source last row.
	 * @param targetStart Target start row.
	 * @param targetSheet Target sheet.
	 */
	public void copyBlockOfRows(int startRow, int endRow, int targetStart, int targetSheet);
}
