/*
 * Declares a spreadsheet document that is addressed directly by sheet number, row position and
 * cell position. Data is written from lists of objects through property names, or read back as
 * strings, string arrays or typed objects over row and cell ranges. A current sheet number and row
 * position are exposed as state through getters and setters.
 */
package pt.bratevex.utils.documents.excel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.utils.documents.IDocument;

public interface IExcelDirectDocument extends IDocument {
	
	public void addCellValue(Integer sheetNumber, Integer rowPosition, Integer cellPosition, String value);
	
	public void addData(List<?> data, LinkedHashMap<String, Integer> propertyMap);
	
	public void addData(List<?> data, String[] properties);
	
	public void addData(List<?> data, String[] properties, Integer startRowPosition, 
			Integer startCellPosition);
	
	public void addData(List<?> data, String[] properties, Integer sheetNumber, Integer startRowPosition, 
			Integer startCellPosition);
	
	public void addData(Map<String, String> properties, Map<String, Integer> propertyMap);

	/**
	 * The type parameter ties the element type of the returned list to objectClass.
	 */
	public <T> List<T> getData(Class<T> objectClass, String[] properties, Integer sheetNumber, 
			Integer startRowPosition, Integer endRowPosition, Integer startCellPosition);
	
	public List<String> getData(Integer sheetNumber,	Integer startRowPosition, 
			Integer endRowPosition, Integer cellNumber);
	
	public List<String[]> getData(Integer sheetNumber, Integer startRowPosition, Integer endRowPosition, 
			Integer startCellPosition, Integer endCellPosition);

	public Integer getRowPosition();

	public void setRowPosition(Integer rowPosition);

	public Integer getSheetNumber();

	public void setSheetNumber(Integer sheetNumber);
	
	public void setCellPosition(Integer cellPosition);
	
	public void setCellValue(Integer sheetNumber, Integer rowNumber, Integer cellNumber, String value);
	
	public void setTemplateRow (Integer sheetNumber, Integer rowNumber);
	
	public void deleteCell(Integer sheetNumber, Integer rowNumber, Integer cellNumber);
	
	/**
	 * Takes primitive ints where most methods here take Integer, so no null can be passed for
	 * these positions.
	 */
	public void copyRow(int sheetNumber, int sourceRow, int targetRow);
	
	/**
	 * Copies a block of rows.
	 * 
	 * @param sheetNumber Sheet of the source and target rows.
	 * @param startRow    Source first row.
	 * @param endRow      Source last row.
	 * @param targetStart Target start row.
	 */
	public void copyBlockOfRows(int sheetNumber, int startRow, int endRow, int targetStart);
}
