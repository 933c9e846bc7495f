/*
 * Builds an in-memory spreadsheet sheet as a map of numbered rows of string cells, filled from
 * lists, maps and beans. The addData overloads loop over their input and pass each element to an
 * addObject overload. That overload reads values through BeanInspector, IBeanAttributes,
 * IBeanPropertyInspector or a map lookup, then appends one row through addRow. All appends share
 * the maxRowIndex counter, so a new row lands one past the highest index used so far, even if that
 * index was set explicitly. On the property-list path, values are reduced to plain text when the
 * owning ExcelDocument asks for it.
 */
package pt.bratevex.utils.documents.excel;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.Jsoup;

import pt.bratevex.utils.common.BeanInspector;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.IBeanPropertyInspector;
import pt.bratevex.utils.common.StringUtils;

public class ExcelSheet {
	
	/** Classes whose values are written as a single cell next to their title */
	private static final List<Class> unitaryClasses = new ArrayList<Class>() {
		private static final long serialVersionUID = 3607610035754690014L;

		{
			add(Integer.class);
			add(Long.class);
			add(Boolean.class);
			add(Character.class);
			add(String.class);
			add(Short.class);
			add(Date.class);
			add(Double.class);
		}
	};
	
	/**
	 * Rows are keyed by index in a HashMap, so iterating getRows() follows no index order, and
	 * explicit indices can leave gaps.
	 */
	private final Map<Integer, ExcelRow> rows  = new HashMap();
		
	/**
	 * Starts at 0, so the first addRow() call on a new sheet creates row 1.
	 */
	Integer                  maxRowIndex = 0;
	private ExcelDocument    excelDocument;
	private String           name;
		
	public ExcelSheet(String name) {
		this.name = name;
	}
	
	public ExcelSheet(String name, ExcelDocument document) {		
		this.name = name;
		this.excelDocument = document;
	}
	
	public ExcelSheet addData(List<?> data) {
		
		for (Object obj : data) {
			this.addObject(obj);
		}
		
		return this;
	}
	
	public ExcelSheet addData(List<?> data, List<String> properties) {
		
		for (Object obj : data) {			
			this.addObject(obj, properties);
		}
		
		return this;
	}
	
	/**
	 * Writes a header row of the map's keys, then uses the map's values as property paths. Titles
	 * and paths line up because both are read from the same unchanged map.
	 */
	public ExcelSheet addData(List<?> data, Map<String, String> properties) {
		ExcelRow row = addRow();
		
		for (String title : properties.keySet()) {
			row.addCell(title);
		}
		
		List<String> propertiesPath = new ArrayList<String>();
		propertiesPath.addAll(properties.values());
		
		addData(data, propertiesPath);
		
		return this;
	}
	
	/**
	 * Each entry becomes its own row, headed by the key's toString(). A null key throws a
	 * NullPointerException.
	 */
	public ExcelSheet addData(Map<?, ?> data) {
		for (Map.Entry<?, ?> entry : data.entrySet()) {
			this.addObject(entry.getKey().toString(), entry.getValue());
		}
		
		return this;
	}
		
	public ExcelSheet addDataFromBeans(List<IBeanAttributes> data, List<String> properties) {
		for (IBeanAttributes obj : data) {			
			this.addObject(obj, properties);
		}
		
		return this;
	}
	
	/**
	 * No row is added when attrs is empty or bean is null. Otherwise there is one cell per
	 * attribute name, in list order.
	 */
	public ExcelSheet addObject(IBeanAttributes bean, List<String> attrs) {
		if (!attrs.isEmpty() && bean != null) {	
			ExcelRow row = addRow();
			for (String attrName : attrs) {
				row.addCell(bean.getAttributeAsString(attrName));
			}						
		}
		
		return this;
	}
	
	/**
	 * All inspected attribute values go into one row, in the order BeanInspector returns them. No
	 * row is added when there are none.
	 */
	public ExcelSheet addObject(Object obj) {
		Collection<String> values = BeanInspector.getAttributeValues(obj).values();
		
		if (!values.isEmpty()) {	
			ExcelRow row = addRow();
			for (String value : values) {
				row.addCell(value);	
			}						
		}
		
		return this;
	}

	public ExcelSheet addObject(Object obj, List<String> properties) {
		// Past this guard a row is always added with one cell per property, so a property that
		// resolves to null still takes up its column.
		if (obj == null || properties == null || properties.isEmpty()) {
			return this;
		}
		
		ExcelRow row = addRow();
		for (String prop : properties) {
			String value = getObjectPropertyValue(obj, prop);
			// A missing value for "person.name" is retried as "person_name".
			if (value == null) {
				// Fall back to the property path with dots replaced by underscores
				value = getObjectPropertyValue(obj, prop.replaceAll("\\.", "\\_"));
			}
			if (value != null && excelDocument != null && excelDocument.getUsePlainText()) {
				// Entities are decoded before Jsoup drops the tags, so "&lt;b&gt;Hi&lt;/b&gt;"
				// becomes "<b>Hi</b>" and then "Hi".
				String plainText = StringEscapeUtils.unescapeHtml(value);
	            value = Jsoup.parse(plainText).text();
			}
			row.addCell(value);
		}
		
		return this;
	}
	
	/**
	 * The match is on the exact class, so a java.util.Date or other subclass goes through
	 * BeanInspector instead. For example, addObject("Total", 42) yields the row ["Total", "42"]. A
	 * null obj throws at getClass().
	 */
	public ExcelSheet addObject(String title, Object obj) {		

		if (unitaryClasses.contains(obj.getClass())) {
			ExcelRow row = addRow();
			
			row.addCell(title);
			row.addCell(obj.toString());
				
		} else {
			
			Collection<String> values = BeanInspector.getAttributeValues(obj).values();
			
			if (!values.isEmpty()) {	
				ExcelRow row = addRow();
				
				row.addCell(title);
				
				for (String value : values) {
					row.addCell(value);
				}						
			}			
		}
		
		return this;
	}
		
	/**
	 * Appends after the highest index seen. After addRow(5), the next addRow() creates row 6.
	 */
	public ExcelRow addRow() {
		return addRow(maxRowIndex + 1);
	}
	
	/**
	 * A lower index never reduces maxRowIndex. An index already in use has its row replaced by the
	 * new empty one.
	 */
	public ExcelRow addRow(Integer index) {
		if (index > maxRowIndex) {
			maxRowIndex = index;
		}
		
		ExcelRow row = new ExcelRow();
		rows.put(index, row);
		
		return row;
	}

	/**
	 * Get the excel document
	 * @return the excelDocument
	 */
	public ExcelDocument getExcelDocument() {
		return excelDocument;
	}

	/**
	 * Get the excel sheet name
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the excel sheet name
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * The IBeanPropertyInspector check comes first, so a Map that also implements it is read
	 * through the inspector rather than by key lookup.
	 */
	private String getObjectPropertyValue(Object obj, String propertyName) {
		String propertyValue = null;
		boolean implementsPropertyInspector = false;
		boolean isMap = false;
		IBeanPropertyInspector beanInspector = null;
	
		if (obj instanceof IBeanPropertyInspector) {
			implementsPropertyInspector = true;
			beanInspector = (IBeanPropertyInspector) obj;
		} else if (obj instanceof Map) {
			isMap = true;
		}
		
		if (implementsPropertyInspector) {
			if (beanInspector != null) {
				propertyValue = beanInspector.getAttributeAsString(propertyName);
			}
		} else {
			if (isMap) {
				propertyValue = StringUtils.toStringOrNull(((Map) obj).get(propertyName));
			} else {
				propertyValue = BeanInspector.getValueAsString(obj, propertyName);
			}
		}
		
		return propertyValue;
	}
	
	public ExcelRow getRow(Integer index) {
		return rows.get(index);
	}
	
	/**
	 * Returns the live map, so changes made by callers alter this sheet's rows.
	 */
	public Map<Integer, ExcelRow> getRows() {
		return rows;
	}
}
