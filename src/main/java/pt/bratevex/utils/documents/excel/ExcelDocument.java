/*
 * Builds a new .xls workbook from an in-memory model of named sheets, rows and string cells.
 * Sheets are held in a map keyed by name, with a separate list fixing their order. The addData and
 * addObject shortcuts all go to the first sheet, creating a default one when there are none. The
 * POI workbook is built on the first getWorkbook call and cached, so model changes made after that
 * are not exported. Cell text that parses as a number is written as a numeric value, with a
 * display format derived from that text.
 */
package pt.bratevex.utils.documents.excel;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.documents.IDocument;

public class ExcelDocument
	implements IDocument
{

	private final Map<String, ExcelSheet>	sheets			= new HashMap<String, ExcelSheet>();
	/**
	 * Keeps insertion order, which the HashMap does not. Adding a name twice replaces the sheet in
	 * the map and keeps the name's first place.
	 */
	List<String>							sheetOrder		= new ArrayList<String>();

	private String							name;
	/**
	 * Number styles are cached by format string, so cells with the same format share one workbook
	 * style instead of each adding a new one.
	 */
	private Map<String, HSSFCellStyle>		styles			= new HashMap<String, HSSFCellStyle>();
	private Boolean							usePlainText	= false;
	private HSSFWorkbook					workbook		= null;

	public ExcelDocument(String name) {
		this.name = name;
	}

	public ExcelDocument addData(List<?> data)
	{
		getFirstSheet().addData(data);
		return this;
	}

	public ExcelDocument addData(List<?> data, List<String> properties)
	{
		getFirstSheet().addData(data, properties);
		return this;
	}

	public ExcelDocument addData(List<?> data, Map<String, String> properties)
	{
		getFirstSheet().addData(data, properties);
		return this;
	}

	public ExcelDocument addData(Map<?, ?> data)
	{
		getFirstSheet().addData(data);
		return this;
	}

	public ExcelDocument addObject(Object obj)
	{
		getFirstSheet().addObject(obj);
		return this;
	}

	public ExcelDocument addObject(Object obj, List<String> properties)
	{
		getFirstSheet().addObject(obj, properties);
		return this;
	}

	public ExcelDocument addObject(String title, Object obj)
	{
		getFirstSheet().addObject(title, obj);
		return this;
	}

	public ExcelSheet addSheet(String name)
	{
		ExcelSheet sheet = new ExcelSheet(name, this);
		this.sheets.put(name, sheet);
		if (!this.sheetOrder.contains(name)) {
			this.sheetOrder.add(name);
		}
		return sheet;
	}

	protected HSSFWorkbook buildWorkBook()
	{
		HSSFWorkbook workbook = new HSSFWorkbook();

		for (ExcelSheet sheet : this.getSheets()) {
			HSSFSheet hssfSheet = workbook.createSheet(sheet.getName());

			for (Map.Entry<Integer, ExcelRow> row : sheet.getRows().entrySet()) {
				// Model row and cell keys are treated as 1-based and POI indexes are 0-based,
				// hence the minus one. Example: row key 1 and cell key 3 become POI row 0, column
				// 2.
				HSSFRow hssfRow = hssfSheet.createRow(row.getKey() - 1);
				for (Map.Entry<Integer, ExcelCell> cell : row.getValue().getCells().entrySet()) {
					HSSFCell hssfCell = hssfRow.createCell(cell.getKey() - 1);
					// Text that NumberUtils accepts, such as "12.50", is stored as the double 12.5
					// with a style from getNumberStyle. All other text is stored as rich text.
					if (NumberUtils.isNumber(cell.getValue().getValue())) {
						Number number = NumberUtils.createNumber(cell.getValue().getValue());
						HSSFCellStyle cellStyle = getNumberStyle(workbook, cell.getValue().getValue());
						if (cellStyle != null) {
							hssfCell.setCellStyle(cellStyle);
						}
						hssfCell.setCellValue(number.doubleValue());
					} else {
						HSSFRichTextString value = new HSSFRichTextString(cell.getValue().getValue());
						hssfCell.setCellValue(value);
					}
					
				}
			}
		}
		return workbook;
	}

	@Override
	public ByteArrayOutputStream exportAsOutputStream()
	{
		ByteArrayOutputStream output = null;
		try {
			output = new ByteArrayOutputStream();
			getWorkbook().write(output);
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
		// Goes through exportAsOutputStream, so the workbook is built first if it has not been
		// built yet.
		return exportAsOutputStream().toByteArray();
	}

	private ExcelSheet getFirstSheet()
	{
		// The default sheet is named Sheet1. The first name in sheetOrder always has an entry in
		// the map, because addSheet writes to both.
		if (this.sheets.isEmpty()) {
			addSheet("Sheet1");
		}
		return this.sheets.get(this.sheetOrder.get(0));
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

	private HSSFCellStyle getNumberStyle(HSSFWorkbook workbookParam, String value)
	{
		// The format follows the value's own shape: each digit becomes # and every other character
		// is kept. Example: "1234.50" gives "####.##" and "1,5" gives "#,#". A value without a dot
		// or comma, such as "12", gets no format, so the method returns null.
		String format = "";
		if (value.contains(".") || value.contains(",")) {
			format = value.replaceAll("[0-9]", "#");
		}

		if (StringUtils.isNotBlank(format)) {
			HSSFCellStyle cellStyle = this.styles.get(format);
			if (cellStyle == null) {
				cellStyle = workbookParam.createCellStyle();
				cellStyle.setDataFormat(workbookParam.getCreationHelper().createDataFormat().getFormat(format));
				this.styles.put(format, cellStyle);
			}

			return cellStyle;
		}
		return null;
	}

	public ExcelSheet getSheet(String name)
	{
		return this.sheets.get(name);
	}

	public List<ExcelSheet> getSheets()
	{
		// Returns a new list in sheetOrder order, so callers can change it without affecting the
		// document.
		List<ExcelSheet> results = new ArrayList<ExcelSheet>();
		for (String id : this.sheetOrder) {
			results.add(this.sheets.get(id));
		}
		return results;
	}

	public Boolean getUsePlainText()
	{
		return usePlainText;
	}

	public void setUsePlainText(Boolean usePlainText)
	{
		this.usePlainText = usePlainText;
	}

	public HSSFWorkbook getWorkbook()
	{
		// The first call builds the workbook from the model, and later calls return that cached
		// workbook.
		if (this.workbook == null) {
			this.workbook = buildWorkBook();
		}
		return this.workbook;
	}

	@Override
	public void saveToFile(String fileName)
			throws IOException
	{
		FileOutputStream fout = new FileOutputStream(fileName);
		try {
			// The bytes are built in memory through exportAsOutputStream and written in one go;
			// the file is closed in finally.
			fout.write(this.exportAsOutputStream().toByteArray());
			fout.flush();
		}
		finally {
			fout.close();
		}
	}

}
