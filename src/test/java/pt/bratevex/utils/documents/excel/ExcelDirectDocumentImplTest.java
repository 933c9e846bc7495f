/*
 * Tests ExcelDirectDocumentImpl by filling the template.xls and rows.xlsx resources, saving the
 * result, and reopening the bytes with POI to check cells, styles and formulas. The first test
 * writes beans, a map and single cells, then copies a block of rows; it checks both the saved file
 * and getBytes before reading the data back as beans, strings and row arrays. The other tests
 * follow the row cursor after addData and check that copying a formula row shifts its references.
 */
package pt.bratevex.utils.documents.excel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.bratevex.utils.documents.excel.ExcelDocumentTest.Person;

class ExcelDirectDocumentImplTest {

	/**
	 * The field order gives the column order: name in the first column, age in the next.
	 */
	static final String[] FIELDS = { "name", "age" };

	@Test
	void fillsATemplateAndReadsItBack(@TempDir File dir) throws Exception {
		ExcelDirectDocumentImpl document = new ExcelDirectDocumentImpl("template.xls");
		// Rows written later take this template row's cell style, as the style index check shows.
		document.setTemplateRow(0, 1);
		document.addData(Arrays.asList(new Person("Ana", 30, "Porto"), new Person("Rui", 40, null)), FIELDS, 0, 1, 0);
		document.addData(Collections.singletonMap("name", "Eva"), Collections.singletonMap("name", 0));
		LinkedHashMap<String, Integer> columns = new LinkedHashMap<String, Integer>();
		columns.put("address.city", 1);
		document.addData(Collections.singletonList(new Person("Ivo", 50, "Faro")), columns);
		document.addData(Collections.singletonList(new Person("Zoe", 60, null)), FIELDS);
		document.addData(Collections.singletonList(new Person("Lia", 70, null)), FIELDS, 9, 0);
		document.setCellValue(0, 0, 1, "Years");
		document.addCellValue(0, 7, 0, "gone");
		document.deleteCell(0, 7, 0);
		// Copies rows 1 and 2 of sheet 0 to start at row 10, so Rui, from row 2, is found again at
		// row 11.
		document.copyBlockOfRows(0, 1, 2, 10);

		File file = new File(dir, "filled.xls");
		document.saveToFile(file.getPath());
		// The exported stream and getBytes give the same bytes, and the loop checks the saved file
		// as well.
		assertArrayEquals(document.exportAsOutputStream().toByteArray(), document.getBytes());
		for (HSSFWorkbook workbook : Arrays.asList(new HSSFWorkbook(new ByteArrayInputStream(document.getBytes())),
				new HSSFWorkbook(new FileInputStream(file)))) {
			HSSFSheet sheet = workbook.getSheetAt(0);
			assertEquals("Years", sheet.getRow(0).getCell(1).toString());
			assertEquals(sheet.getRow(1).getCell(0).getCellStyle().getIndex(),
					sheet.getRow(2).getCell(0).getCellStyle().getIndex());
			assertEquals("Faro", sheet.getRow(4).getCell(1).toString());
			assertEquals("Rui", sheet.getRow(11).getCell(0).toString());
			// A deleted cell is gone from the row, not left holding empty text.
			assertNull(sheet.getRow(7).getCell(0));
		}

		List<Person> people = document.getData(Person.class, FIELDS, 0, 1, 2, 0);
		assertEquals("Rui", people.get(1).getName());
		assertEquals(Integer.valueOf(30), people.get(0).getAge());
		assertEquals(Arrays.asList("Ana", "Rui", "Eva"), document.getData(0, 1, 4, 0));
		List<String[]> block = document.getData(0, 5, 999, 0, 1);
		assertEquals(5, block.size());
		assertArrayEquals(new String[] { "Zoe", "60" }, block.get(0));
		assertArrayEquals(new String[] { "Lia", "70" }, block.get(2));
		assertArrayEquals(new String[] { "Rui", "40" }, block.get(4));
	}

	@Test
	void addDataMovesTheCursorOneRowPerObject() {
		ExcelDirectDocumentImpl document = new ExcelDirectDocumentImpl(
				getClass().getClassLoader().getResourceAsStream("template.xls"));
		// Column 3 becomes the starting column for the fields below.
		document.setCellPosition(3);
		// Two objects from row 5 leave the cursor at 7. The null field leaves column 4 empty, so
		// name, gap and age fill columns 3, 4 and 5.
		document.addData(Arrays.asList(new Person(null, 1, null), new Person("Ana", 2, null)),
				new String[] { "name", null, "age" }, 0, 5, null);
		assertEquals(Integer.valueOf(7), document.getRowPosition());
		List<String[]> rows = document.getData(0, 5, 6, 3, 5);
		assertArrayEquals(new String[] { null, null, "1" }, rows.get(0));
		assertArrayEquals(new String[] { "Ana", null, "2" }, rows.get(1));
	}

	@Test
	void copiedFormulaRowsMoveTheirReferencesAndPushExistingRowsDown() throws Exception {
		ExcelDirectDocumentImpl document = new ExcelDirectDocumentImpl("rows.xlsx", false);
		// Copying row 0 into row 1 pushes the existing row 1 down, so "footer" ends up in row 2
		// and A1*B1 becomes A2*B2.
		document.copyRow(0, 0, 1);
		// A copy five rows down shifts each reference by five rows, giving C10+A11 in row 10 from
		// C5+A6 in row 5.
		document.copyRow(0, 5, 10);
		Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(document.getBytes())).getSheetAt(0);
		assertEquals(2, sheet.getRow(1).getCell(0).getNumericCellValue());
		assertEquals("A2*B2", sheet.getRow(1).getCell(2).getCellFormula());
		assertEquals("footer", sheet.getRow(2).getCell(0).getStringCellValue());
		assertEquals("C5+A6", sheet.getRow(5).getCell(2).getCellFormula());
		assertEquals("C10+A11", sheet.getRow(10).getCell(2).getCellFormula());

		HSSFWorkbook xls = new HSSFWorkbook();
		xls.createSheet().createRow(0).createCell(2).setCellFormula("A1*B1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		xls.write(out);
		ExcelDirectDocumentImpl old = new ExcelDirectDocumentImpl(new ByteArrayInputStream(out.toByteArray()));
		// The same shift holds for the older .xls format: three rows down turns A1*B1 into A4*B4.
		old.copyRow(0, 0, 3);
		assertEquals("A4*B4", old.getWorkBook().getSheetAt(0).getRow(3).getCell(2).getCellFormula());
	}
}
