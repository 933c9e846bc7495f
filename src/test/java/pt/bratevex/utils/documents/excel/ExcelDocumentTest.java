/*
 * Exercises ExcelDocument as a workbook builder that takes beans through a header map, lists of
 * maps, single objects, a single map and IBeanAttributes into one sheet, then reads the result
 * back with POI to check cell positions, plain-text stripping and number formats. Each add call
 * appends rows after those already written, so the row numbers asserted below follow the order of
 * the add calls. It also checks that getBytes, exportAsOutputStream and saveToFile yield the same
 * readable workbook, and that a dotted path falls back to an underscore key.
 */
package pt.bratevex.utils.documents.excel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.bratevex.utils.common.IBeanAttributes;

public class ExcelDocumentTest {

	public static class Address {
		private String city;

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}
	}

	/**
	 * Bean with a nested Address so a header can reach "address.city"; the constructor leaves
	 * address null when city is null, which the first test expects to show as an empty cell.
	 */
	public static class Person {
		private String name;
		private Integer age;
		private Address address;

		public Person() {
		}

		public Person(String name, Integer age, String city) {
			this.name = name;
			this.age = age;
			if (city != null) {
				address = new Address();
				address.setCity(city);
			}
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Integer getAge() {
			return age;
		}

		public void setAge(Integer age) {
			this.age = age;
		}

		public Address getAddress() {
			return address;
		}

		public void setAddress(Address address) {
			this.address = address;
		}
	}

	/**
	 * Reads a cell through toString; a missing row or cell ends in a NullPointerException, so
	 * every asserted position must have been written.
	 */
	static String text(HSSFSheet sheet, int row, int cell) {
		return sheet.getRow(row).getCell(cell).toString();
	}

	@Test
	void buildsAWorkbookThatOpensFromEachExport(@TempDir File dir) throws Exception {
		ExcelDocument document = new ExcelDocument("people");
		document.setUsePlainText(true);
		ExcelSheet sheet = document.addSheet("People");
		// A LinkedHashMap keeps insertion order, so Name becomes column 0 and City column 1, with
		// the header in row 0 and the two people in rows 1 and 2.
		Map<String, String> header = new LinkedHashMap<String, String>();
		header.put("Name", "name");
		header.put("City", "address.city");
		sheet.addData(Arrays.asList(new Person("<b>Ana</b>", 30, "Porto"), new Person("Rui", 40, null)), header);
		sheet.addData(Collections.singletonList(Collections.singletonMap("code", "A1")));
		sheet.addObject(new Person(null, null, "Faro").getAddress());
		// The assertions expect 1234.5 in row 5, column 1, kept as a number with the format string
		// ####.#.
		sheet.addData(Collections.singletonMap("Total", 1234.5));
		// The attribute lookup upper-cases the name, so attributes "x" and "y" give "X" and "Y";
		// the test expects "Y" in row 6, column 1.
		IBeanAttributes bean = name -> name.toUpperCase();
		sheet.addDataFromBeans(Collections.singletonList(bean), Arrays.asList("x", "y"));

		byte[] bytes = document.getBytes();
		assertArrayEquals(document.exportAsOutputStream().toByteArray(), bytes);
		File file = new File(dir, "people.xls");
		document.saveToFile(file.getPath());
		// Both the byte array and the saved file must pass the same assertions.
		for (HSSFWorkbook workbook : Arrays.asList(new HSSFWorkbook(new ByteArrayInputStream(bytes)),
				new HSSFWorkbook(new FileInputStream(file)))) {
			HSSFSheet read = workbook.getSheet("People");
			assertEquals("City", text(read, 0, 1));
			assertEquals("Ana", text(read, 1, 0));
			assertEquals("Porto", text(read, 1, 1));
			assertEquals("", text(read, 2, 1));
			assertEquals("A1", text(read, 3, 0));
			assertEquals("Faro", text(read, 4, 0));
			HSSFCell total = read.getRow(5).getCell(1);
			assertEquals(1234.5, total.getNumericCellValue());
			assertEquals("####.#", total.getCellStyle().getDataFormatString());
			assertEquals("Y", text(read, 6, 1));
		}
	}

	@Test
	void plainTextAppliesToValuesFoundByTheUnderscoreRetry() {
		ExcelDocument document = new ExcelDocument("plain");
		document.setUsePlainText(true);
		List<String> path = Collections.singletonList("person.name");
		// The key "person.name" is absent here, so the value is expected to be found under
		// "person_name", and plain text strips the bold tags to give "Ana".
		document.addObject(Collections.singletonMap("person_name", "<b>Ana</b>"), path);
		// Entity-encoded markup is expected to come out as bare "Rui", so it is decoded as well as
		// stripped.
		document.addObject(Collections.singletonMap("person.name", "&lt;i&gt;Rui&lt;/i&gt;"), path);
		// Objects added straight to the document are expected in a sheet named "Sheet1", one row
		// per call.
		HSSFSheet sheet = document.getWorkbook().getSheet("Sheet1");
		assertEquals("Ana", text(sheet, 0, 0));
		assertEquals("Rui", text(sheet, 1, 0));
	}
}
