/*
 * Edits an existing Apache POI workbook in place, loaded from a stream or a classpath resource as
 * either the binary .xls format or the XML .xlsx format. Bean lists and maps are written as rows
 * through BeanInspector, starting from a cursor of sheet, row and starting column held in fields.
 * Every addData call moves the row cursor down one row per record, so successive calls append
 * below one another. New cells can take their style, comment and type from an optional template
 * row. Rows can be copied with their formulas moved to the new row, cell ranges can be read back
 * as strings or beans, and the workbook is then serialized to bytes, a stream or a file.
 */
package pt.bratevex.utils.documents.excel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFEvaluationWorkbook;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaParsingWorkbook;
import org.apache.poi.ss.formula.FormulaRenderer;
import org.apache.poi.ss.formula.FormulaRenderingWorkbook;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.RefPtgBase;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pt.bratevex.utils.common.BeanInspector;

public class ExcelDirectDocumentImpl
	implements IExcelDirectDocument
{
	/**
	 * Column where addData(List, String[]) starts each row; the map-based overloads take their
	 * columns from the map instead.
	 */
	private Integer				cellPosition		= 0;

	private String				name;
	/**
	 * Zero-based row cursor, advanced once for each record that addData writes.
	 */
	private Integer				rowPosition			= 0;
	/**
	 * Zero-based sheet index that the addData overloads write to.
	 */
	private Integer				sheetNumber			= 0;
	/**
	 * Row whose cells lend their style, comment and type to cells that addCellValue creates; while
	 * it is null, new cells keep POI defaults.
	 */
	private Row templateRow = null;
	private Workbook workBook;

	/**
	 * Defaults to the old binary format. If reading fails, an UncheckedIOException is thrown.
	 */
	public ExcelDirectDocumentImpl(InputStream inputStream)
	{
		// IOException is wrapped so that callers of the constructor need not declare it.
		try {
			this.workBook = getWorkbookInstance(inputStream, true);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public ExcelDirectDocumentImpl(InputStream inputStream, boolean oldFormat)
	{
		try {
			this.workBook = getWorkbookInstance(inputStream, oldFormat);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public ExcelDirectDocumentImpl(String path)
	{
		try {
			// The path is resolved as a classpath resource through the thread's context class
			// loader, not as a file system path.
			InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
			this.workBook = getWorkbookInstance(inputStream, true);
		}
		catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public ExcelDirectDocumentImpl(String path, boolean oldFormat)
	{
		try {
			// Same lookup as the path-only constructor, except that oldFormat chooses between the
			// HSSF and XSSF readers.
			InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
			this.workBook = getWorkbookInstance(inputStream, oldFormat);
		}
		catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void addCellValue(Integer sheetNumber, Integer rowPosition, Integer cellPosition, String value)
	{
		// A missing row is created first, so the cell lookup below never runs on a null row.
		Row hssfRow = this.workBook.getSheetAt(sheetNumber).getRow(rowPosition);
		if (hssfRow == null) {
			hssfRow = this.workBook.getSheetAt(sheetNumber).createRow(rowPosition);
		}
		Cell cell = this.workBook.getSheetAt(sheetNumber).getRow(rowPosition).getCell(cellPosition);
		if (cell == null) {
			// Template attributes are copied only onto a newly created cell; an existing cell
			// keeps its own style and only receives the new value.
			cell = hssfRow.createCell(cellPosition.shortValue());
			if (getTemplateRow() != null && getTemplateRow().getCell(cellPosition.shortValue()) != null) {
				CellStyle cellStyle = getTemplateRow().getCell(cellPosition.shortValue()).getCellStyle();
				int cellType = getTemplateRow().getCell(cellPosition.shortValue()).getCellType();
				Comment comment = getTemplateRow().getCell(cellPosition.shortValue()).getCellComment();
				if (cellStyle != null) {
					cell.setCellStyle(cellStyle);
				}
				if (comment != null) {
					cell.setCellComment(comment);
				}
				cell.setCellType(cellType);
			}
		}

		RichTextString richTextString = null;
		// The rich text class is chosen to match the workbook implementation: HSSF for .xls
		// workbooks and XSSF for all others.
		if (workBook instanceof HSSFWorkbook) {
			richTextString = new HSSFRichTextString(value);
		} else {
			richTextString = new XSSFRichTextString(value);
		}

		cell.setCellValue(richTextString);
	}

	@Override
	public void addData(List<?> data, LinkedHashMap<String, Integer> fieldsMap)
	{
		Iterator<String> keys = null;
		String key, value;
		// For each bean, every key of fieldsMap is read from the bean through BeanInspector and
		// written to the mapped column of the current row, and null values leave their cell
		// untouched. Example: with rowPosition 3 and {name=0, age=2}, two beans fill columns 0 and
		// 2 of rows 3 and 4, and rowPosition ends at 5.
		for (Object obj : data) {
			// A fresh iterator is needed for each bean because an iterator can be walked only
			// once.
			keys = fieldsMap.keySet().iterator();
			while (keys.hasNext()) {
				key = keys.next();
				value = BeanInspector.getValueAsString(obj, key);
				if (value != null) {
					this.addCellValue(this.sheetNumber, this.rowPosition, fieldsMap.get(key), value);
				}
			}
			this.rowPosition++;
		}
	}

	@Override
	public void addData(List<?> data, String[] fields)
	{
		String value;
		Integer cellPos = this.cellPosition;
		// Fields map to consecutive columns starting at cellPosition. A null field or a null value
		// skips its cell but still advances cellPos, so later fields keep their columns. Example:
		// cellPosition 2 with fields {a, null, c} writes a to column 2 and c to column 4.
		for (Object obj : data) {
			for (String field : fields) {
				if (field != null) {
					value = BeanInspector.getValueAsString(obj, field);
					if (value != null) {
						this.addCellValue(this.sheetNumber, this.rowPosition, cellPos, value);
					}
				}
				cellPos++;
			}
			// Resetting the column makes every bean row start at the same column.
			cellPos = this.cellPosition;
			this.rowPosition++;
		}
	}

	@Override
	public void addData(List<?> data, String[] fields, Integer startRow, Integer startCell)
	{
		// Passing null for the sheet keeps the current sheetNumber.
		this.addData(data, fields, null, startRow, startCell);
	}

	@Override
	public void addData(List<?> data, String[] fields, Integer sheetNumber, Integer startRow, Integer startCell)
	{
		// A null argument keeps the current cursor value. A non-null one is stored in the field,
		// so it also applies to later addData calls.
		if (sheetNumber != null) {
			this.sheetNumber = sheetNumber;
		}
		if (startRow != null) {
			this.rowPosition = startRow;
		}
		if (startCell != null) {
			this.cellPosition = startCell;
		}
		this.addData(data, fields);
	}

	@Override
	public void addData(Map<String, String> data, Map<String, Integer> fieldsMap)
	{
		String value;
		// Writes a single row: each fieldsMap key is looked up in data, and keys that are absent
		// or map to null are skipped. The row cursor still advances once afterwards.
		for (Map.Entry<String, Integer> entry : fieldsMap.entrySet()) {
			value = data.get(entry.getKey());
			if (value != null) {
				this.addCellValue(this.sheetNumber, this.rowPosition, entry.getValue(), value);
			}
		}
		this.rowPosition++;
	}

	@Override
	public void copyBlockOfRows(int sheetNumber, int startPosition, int endPosition, int targetRowPosition)
	{
		int targetPosition = targetRowPosition;
		// Copies rows startPosition through endPosition inclusive to consecutive targets. Each
		// copyRow may shift rows at or below its target down by one, and that shift also moves any
		// source rows inside that range.
		for (int rowPos = startPosition; rowPos <= endPosition; rowPos++) {
			copyRow(sheetNumber, rowPos, targetPosition++);
		}
	}

	@Override
	public void copyRow(int sheetNumber, int sourceRowPosition, int destinationRowPosition)
	{
		Row newRow;
		Sheet worksheet = this.getWorkBook().getSheetAt(sheetNumber);
		newRow = worksheet.getRow(destinationRowPosition);
		// Both loops are bounded by the source row's getLastCellNum, which is one past its last
		// cell index. The formulas are rewritten into fArray before the destination row is shifted
		// or created.
		Row sourceRow = worksheet.getRow(sourceRowPosition);

		//copy de formulas
		ArrayList<String> fArray = new ArrayList<String>();
		for (int i = 0; i < sourceRow.getLastCellNum(); i++) {
			// A null is added for every column without a formula so that fArray.get(i) lines up
			// with column i in the copy loop below.
			if (sourceRow.getCell(i) != null && sourceRow.getCell(i).getCellType() == Cell.CELL_TYPE_FORMULA) {
				String formula = sourceRow.getCell(i).getCellFormula();
				// Point the relative row references of the formula at the destination row. The
				// evaluation wrapper must match the workbook implementation.
				FormulaParsingWorkbook workbookWrapper = this.getWorkBook() instanceof HSSFWorkbook
						? HSSFEvaluationWorkbook.create((HSSFWorkbook) this.getWorkBook())
						: XSSFEvaluationWorkbook.create((XSSFWorkbook) this.getWorkBook());
				Ptg[] ptgs = FormulaParser.parse(formula, workbookWrapper, 0, 0);
				for (Ptg ptg : ptgs) {
					if (ptg instanceof RefPtgBase) {
						RefPtgBase ref = (RefPtgBase) ptg;
						// Rows marked absolute, as in A$5, are left unchanged.
						if (ref.isRowRelative()) {
							// Relative row references move by the rows copied. Example: A5*B5
							// copied from index 4 to index 9 becomes A10*B10.
							ref.setRow(ref.getRow() + destinationRowPosition - sourceRowPosition);
						}
					}
				}
				// The cast works because both evaluation workbook classes also implement
				// FormulaRenderingWorkbook.
				formula = FormulaRenderer.toFormulaString((FormulaRenderingWorkbook) workbookWrapper, ptgs);
				fArray.add(formula);
			} else {
				fArray.add(null);
			}
		}

		//fim da copy de formulas

		// If the row exist in destination, push down all rows by 1, then create a new row
		if (newRow != null) {
			// The shift runs only when the destination row already exists, so the copy is inserted
			// rather than overwriting that row. Example: destination 7 on a sheet whose last row
			// is 20 moves rows 7 through 20 down to 8 through 21.
			worksheet.shiftRows(destinationRowPosition, worksheet.getLastRowNum(), 1);
		}
		newRow = worksheet.createRow(destinationRowPosition);

		// Loop through source columns to add to new row
		for (int i = 0; i < sourceRow.getLastCellNum(); i++) {
			// Grab a copy of the old/new cell
			Cell oldCell = sourceRow.getCell(i);
			// A cell is created for every source column. For an empty source column, the
			// assignment of null below only drops the local reference, and the created cell
			// remains in the row.
			Cell newCell = newRow.createCell(i);

			// If the old cell is null jump to next cell
			if (oldCell == null) {
				newCell = null;
				continue;
			}

			// Copy style from old cell and apply to new cell
			CellStyle newCellStyle = this.getWorkBook().createCellStyle();

			// Each copied cell gets its own new style cloned from the source, so it does not share
			// the source's style object.
			newCellStyle.cloneStyleFrom(oldCell.getCellStyle());
			newCell.setCellStyle(newCellStyle);

			// If there is a cell comment, copy
			if (oldCell.getCellComment() != null) {
				newCell.setCellComment(oldCell.getCellComment());
			}

			// If there is a cell hyperlink, copy
			if (oldCell.getHyperlink() != null) {
				newCell.setHyperlink(oldCell.getHyperlink());
			}

			// Set the cell data type
			newCell.setCellType(oldCell.getCellType());

			// Set the cell data value
			switch (oldCell.getCellType()) {
			case Cell.CELL_TYPE_BLANK:
				newCell.setCellValue(oldCell.getStringCellValue());
				break;
			case Cell.CELL_TYPE_BOOLEAN:
				newCell.setCellValue(oldCell.getBooleanCellValue());
				break;
			case Cell.CELL_TYPE_ERROR:
				newCell.setCellErrorValue(oldCell.getErrorCellValue());
				break;

			case Cell.CELL_TYPE_FORMULA:
				// Uses the formula text rewritten in the first loop, with its relative rows moved,
				// rather than the source formula.
				newCell.setCellFormula(fArray.get(i));
				break;
			case Cell.CELL_TYPE_NUMERIC:
				newCell.setCellValue(oldCell.getNumericCellValue());
				break;
			case Cell.CELL_TYPE_STRING:
				newCell.setCellValue(oldCell.getRichStringCellValue());
				break;
			default:
				break;
			}

		}

		// If there are are any merged regions in the source row, copy to new row
		for (int i = 0; i < worksheet.getNumMergedRegions(); i++) {
			CellRangeAddress cellRangeAddress = worksheet.getMergedRegion(i);
			// Only regions that start on the source row are copied, keeping their height and their
			// columns. Example: a region over rows 4 to 5 and columns 0 to 2, copied to row 9,
			// becomes rows 9 to 10 and columns 0 to 2.
			if (cellRangeAddress.getFirstRow() == sourceRow.getRowNum()) {
				CellRangeAddress newCellRangeAddress = new CellRangeAddress(newRow.getRowNum(),
						(newRow.getRowNum() +
								(cellRangeAddress.getLastRow() - cellRangeAddress.getFirstRow())
						), cellRangeAddress.getFirstColumn(), cellRangeAddress.getLastColumn());

				worksheet.addMergedRegion(newCellRangeAddress);
			}
		}

	}

	@Override
	public void deleteCell(Integer sheetNumber, Integer rowPosition, Integer cellPosition)
	{
		// The row must exist; a cell that is already missing is ignored.
		Cell cell = this.workBook.getSheetAt(sheetNumber).getRow(rowPosition).getCell(cellPosition);

		if (cell != null) {
			this.workBook.getSheetAt(sheetNumber).getRow(rowPosition).removeCell(cell);
		}
	}

	@Override
	public ByteArrayOutputStream exportAsOutputStream()
	{
		// Serializes the whole workbook into memory. On IOException the stack trace is printed and
		// the stream is returned with whatever was written; closing a ByteArrayOutputStream leaves
		// its bytes readable.
		ByteArrayOutputStream output = null;
		try {
			output = new ByteArrayOutputStream();
			this.workBook.write(output);
			output.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return output;
	}

	@Override
	public byte[] getBytes()
	{
		// Serializes the workbook again on every call, and returns null when writing fails.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			this.workBook.write(out);
			byte[] result = out.toByteArray();
			out.flush();
			out.close();
			return result;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public Integer getCellPosition()
	{
		return cellPosition;
	}

	@Override
	public void setCellPosition(Integer cellPosition)
	{
		this.cellPosition = cellPosition;
	}

	@Override
	public <T> List<T> getData(Class<T> theClass, String[] fields, Integer sheetNumber, Integer startRow, Integer endRow, Integer startCell)
	{
		List<T> result = new ArrayList<T>();
		T obj = null;

		// For each row from startRow to endRow inclusive, a new T is made with its no-argument
		// constructor. Its fields are then filled from consecutive columns starting at startCell,
		// each read as rich text. Missing cells leave their field unset, every row in the range
		// must exist, and a failed instantiation prints its trace and skips that row.
		for (int row = startRow; row <= endRow; row++) {
			int cellPos = startCell;
			try {
				obj = theClass.newInstance();
				for (String field : fields) {
					Cell hssfCell = this.workBook.getSheetAt(sheetNumber).getRow(row).getCell(cellPos++);
					if (hssfCell != null) {
						BeanInspector.setNestedAtributeValue(obj, field, hssfCell.getRichStringCellValue().toString());
					}
				}
				result.add(obj);
			}
			catch (InstantiationException e) {
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public List<String> getData(Integer sheetNumber, Integer startRow, Integer endRow, Integer cellNumber)
	{
		List<String> result = new ArrayList<String>();

		// Yields one string per existing cell in column cellNumber, and missing cells are skipped.
		// Positions in the result therefore need not match row numbers: rows 2 to 4 with no cell
		// in row 3 give two strings.
		for (int row = startRow; row <= endRow; row++) {
			Cell hssfCell = this.workBook.getSheetAt(sheetNumber).getRow(row).getCell(cellNumber);
			if (hssfCell != null) {
				result.add(hssfCell.getRichStringCellValue().toString());
			}
		}
		return result;
	}

	@Override
	public List<String[]> getData(Integer sheetNumber, Integer startRow, Integer endRow, Integer startCell, Integer endCell)
	{
		Sheet sheet = this.workBook.getSheetAt(sheetNumber);
		List<String[]> result = new ArrayList<String[]>();
		// Width of each returned array; for example, startCell 1 and endCell 3 give 3.
		int numberCells = (endCell + 1 - startCell);

		// endRow is clamped to the sheet's last row index, so an oversized endRow reads up to the
		// end of the sheet.
		if (endRow > sheet.getLastRowNum()) {
			endRow = sheet.getLastRowNum();
		}

		int cellPos;
		for (int row = startRow; row <= endRow; row++) {
			cellPos = 0;
			String[] cellData = new String[numberCells];
			Row hssfRow = sheet.getRow(row);
			// A missing row adds no array, so list indexes do not track row numbers.
			if (hssfRow != null) {
				for (int cell = startCell; cell <= endCell; cell++) {
					Cell hssfCell = hssfRow.getCell(cell);
					if (hssfCell != null) {
						if (hssfCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
							// Numeric cells become Double.toString text, such as 12.0 for the
							// number 12; every other cell is read as rich text.
							cellData[cellPos++] = new Double(hssfCell.getNumericCellValue()).toString();
						} else {
							cellData[cellPos++] = hssfCell.getRichStringCellValue().toString();
						}
					} else {
						// A missing cell leaves null in its slot but still advances cellPos, so
						// the later columns keep their positions.
						cellPos++;
					}
				}
				result.add(cellData);
			}
		}
		return result;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public Integer getRowPosition()
	{
		return rowPosition;
	}

	@Override
	public void setRowPosition(Integer rowPosition)
	{
		this.rowPosition = rowPosition;
	}

	@Override
	public Integer getSheetNumber()
	{
		return sheetNumber;
	}

	@Override
	public void setSheetNumber(Integer sheetNumber)
	{
		this.sheetNumber = sheetNumber;
	}

	public Row getTemplateRow()
	{
		return templateRow;
	}

	/**
	 * Only the row's cells are read, by column index, when addCellValue creates a cell.
	 */
	public void setTemplateRow(Row initialRow)
	{
		this.templateRow = initialRow;
	}

	public Workbook getWorkBook() {
		return workBook;
	}

	/**
	 * oldFormat true reads the stream as HSSF (.xls), and false reads it as XSSF (.xlsx).
	 */
	private Workbook getWorkbookInstance(InputStream inputStream, boolean oldFormat)
			throws IOException
	{
		if (oldFormat) {
			return new HSSFWorkbook(inputStream);
		}

		return new XSSFWorkbook(inputStream);
	}

	@Override
	public void saveToFile(String fileName)
			throws IOException
	{
		// The stream is closed in finally, so the file handle is released even when writing
		// throws.
		FileOutputStream fout = new FileOutputStream(fileName);
		try {
			this.workBook.write(fout);
			fout.flush();
		}
		finally {
			fout.close();
		}
	}

	@Override
	public void setCellValue(Integer sheetNumber, Integer rowPosition, Integer cellPosition, String value)
	{
		// The row must exist. A missing cell is created through addCellValue, which also applies
		// the template row, while an existing cell has only its value replaced and keeps its
		// style.
		Cell cell = this.workBook.getSheetAt(sheetNumber).getRow(rowPosition).getCell(cellPosition);

		if (cell == null) {
			this.addCellValue(sheetNumber, rowPosition, cellPosition, value);
		} else {
			if (workBook instanceof XSSFWorkbook) {
				cell.setCellValue(new XSSFRichTextString(value));
			} else {
				cell.setCellValue(new HSSFRichTextString(value));
			}
		}
	}

	@Override
	public void setTemplateRow(Integer sheetNumber, Integer rowNumber)
	{
		// For a row that does not exist on the sheet, getRow returns null, which leaves no
		// template in effect.
		this.templateRow = this.workBook.getSheetAt(sheetNumber).getRow(rowNumber);
	}
}
