/*
 * Builds a three-person list, writes it as an .xls sheet and, through a Jasper template, as a PDF
 * report, then signs that PDF with the keystore whose path and password are the first two
 * arguments and checks the signature. The steps must run in this order: the PDF file has to exist
 * before it is read for signing, and the default signing configuration has to be saved before
 * signPDF uses it.
 */
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.utils.pdf.CertificateManager;
import pt.bratevex.utils.documents.excel.ExcelDocument;
import pt.bratevex.utils.reporting.ReportExportFormat;
import pt.bratevex.utils.reporting.impl.jasperreports.ReportJasperImpl;
import pt.bratevex.utils.reporting.impl.jasperreports.bean.BeanCollectionDataSourceJasperImpl;

/**
 * Writes an .xls and a PDF report of a few people, signs the PDF with the keystore given as
 * arguments (path and password) and validates the signature.
 */
public class Example {

	public static class Person {
		private final String name;
		private final String city;

		public Person(String name, String city) {
			this.name = name;
			this.city = city;
		}

		public String getName() {
			return name;
		}

		public String getCity() {
			return city;
		}
	}

	public static void main(String[] args) throws Exception {
		List<Person> people = Arrays.asList(new Person("Ana", "Porto"), new Person("Rui", "Faro"),
				new Person("Eva", "Lisbon"));

		ExcelDocument excel = new ExcelDocument("people");
		// A LinkedHashMap keeps the column order, header text to bean property, so the sheet gets
		// Name then City.
		Map<String, String> columns = new LinkedHashMap<String, String>();
		columns.put("Name", "name");
		columns.put("City", "city");
		excel.addSheet("People").addData(people, columns);
		excel.saveToFile("target/people.xls");
		System.out.println("Wrote target/people.xls with " + people.size() + " people");

		ReportJasperImpl report = new ReportJasperImpl();
		report.setTemplatePath("example/people.jrxml");
		report.setExportFormat(ReportExportFormat.PDF);
		// The output path has no extension; the PDF format makes the file target/people.pdf, which
		// is read back below.
		report.generateReport(new BeanCollectionDataSourceJasperImpl(people), "target/people");
		System.out.println("Wrote target/people.pdf");

		CertificateManager manager = CertificateManager.getInstance();
		// The four numbers are the signature box corners, lower-left x and y then upper-right x
		// and y, so this box is 140 wide and 40 high. "L" puts it on the last page, as the
		// certificate manager test shows.
		manager.saveDefaultConfiguration(args[0], args[1], true, 20d, 20d, 160d, 60d, "people@example.com",
				"Approved", "Lisbon", "L");
		byte[] signed = manager.signPDF(Files.readAllBytes(Paths.get("target/people.pdf"))).toByteArray();
		try (FileOutputStream out = new FileOutputStream("target/people-signed.pdf")) {
			out.write(signed);
		}
		// The certificate data map is keyed by labels such as Issue To "CN", which holds the
		// subject common name.
		System.out.println("Signed by " + manager.getDefaultCertificateData().get("Issue To \"CN\"")
				+ ": target/people-signed.pdf");
		// Validates the signed bytes in memory rather than re-reading the written file.
		System.out.println("Signature valid: " + manager.validateSignature(signed));
	}
}
