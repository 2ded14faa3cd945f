/*
 * Wraps one POI workbook for the Excel units. getRow and getCell return the existing row or cell,
 * or create it. getCellValue reads a cell into a Java value, evaluating formulas through a lazily
 * built evaluator, and can coerce that value to a model type; setCellValue writes a Java value and
 * drops the evaluator. Styles are cached per property map: getStyle finds one made earlier,
 * createNewStyle makes and records one, and configureStyle applies the properties to it.
 */
package com.cyderex.rtx.excel;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ModelService;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * A workbook of an Excel unit or tag with its runtime: rows and cells got or created, values
 * read (formulas evaluated) and written, and cell styles shared by their properties.
 * <p>
 * Style properties ("name:value" pairs of the style attributes): dataFormat (an Excel format
 * pattern), font-weight:bold, font-style:italic, font-size (points), font-family, color,
 * background-color (IndexedColors names such as red or light_blue), text-align
 * (left/center/right/justify), vertical-align (top/middle/bottom), border (none/thin/medium/
 * thick/dashed/dotted/double), white-space:normal (wrap the text).
 */
public class WorkbookHelper {

	public final Workbook wb;

	public final RTXManager mgr;

	public final ModelService ms;

	/**
	 * Keys are copies of property maps and are matched by map equality, so two maps holding the
	 * same pairs get the same CellStyle.
	 */
	private final Map styles = new HashMap();

	/**
	 * Created on the first formula read, kept for later reads, and cleared by every write.
	 */
	private FormulaEvaluator evaluator;

	public WorkbookHelper(Workbook wb, RTXManager mgr) {
		this.wb = wb;
		this.mgr = mgr;
		this.ms = mgr == null ? null : mgr.getModelService();
	}

	public static Row getRow(Sheet sheet, int index) {
		Row row = sheet.getRow(index);
		// Never returns null: a missing row is created, so reading through this method adds empty
		// rows to the sheet.
		return row != null ? row : sheet.createRow(index);
	}

	public static Cell getCell(Row row, int index) {
		Cell cell = row.getCell(index);
		return cell != null ? cell : row.createCell(index);
	}

	/** The 0-based index of a column written in letters: "A" is 0, "AB" is 27; other text is 0. */
	public static int convertColStringToNum(String column) {
		// Trims the text, drops the '$' of absolute references and upper-cases it, so "$ab" and
		// "AB" match. Text with digits, such as "A1", fails isAlpha and gives 0.
		String col = StringUtils.upperCase(StringUtils.remove(StringUtils.trimToEmpty(column), '$'));
		if (col.length() == 0 || !StringUtils.isAlpha(col)) {
			return 0;
		}
		int result = 0;
		for (int i = 0; i < col.length(); i++) {
			// Base 26 with A=1 through Z=26: for "AB", A gives 1, then B gives 1*26+2 = 28, and
			// the final minus one makes it 27.
			result = result * 26 + (col.charAt(i) - 'A' + 1);
		}
		return result - 1;
	}

	public Sheet createSheet(String name) {
		// A blank name leaves POI to choose the sheet name. Other names go through
		// createSafeSheetName, which replaces characters Excel forbids and shortens names that are
		// too long.
		return StringUtils.isBlank(name) ? wb.createSheet() : wb.createSheet(WorkbookUtil.createSafeSheetName(name));
	}

	public RichTextString createRichTextString(String text) {
		return wb.getCreationHelper().createRichTextString(text);
	}

	/** The cell's value: String, Double, java.util.Date (date-formatted numbers), Boolean or null. */
	public Object getCellValue(Cell cell) {
		if (cell == null) {
			return null;
		}
		CellType type = cell.getCellTypeEnum();
		if (type == CellType.FORMULA) {
			if (evaluator == null) {
				evaluator = wb.getCreationHelper().createFormulaEvaluator();
			}
			CellValue v = evaluator.evaluate(cell);
			switch (v.getCellTypeEnum()) {
			case NUMERIC:
				// Dates are recognized by the cell's number format. The evaluated number is an
				// Excel day serial, which getJavaDate turns into a Date.
				return DateUtil.isCellDateFormatted(cell) ? (Object) DateUtil.getJavaDate(v.getNumberValue())
						: new Double(v.getNumberValue());
			case STRING:
				return v.getStringValue();
			case BOOLEAN:
				return Boolean.valueOf(v.getBooleanValue());
			default:
				return null;
			}
		}
		switch (type) {
		case NUMERIC:
			return DateUtil.isCellDateFormatted(cell) ? (Object) cell.getDateCellValue()
					: new Double(cell.getNumericCellValue());
		case STRING:
			return cell.getStringCellValue();
		case BOOLEAN:
			return Boolean.valueOf(cell.getBooleanCellValue());
		default:
			return null;
		}
	}

	/**
	 * The cell's value as the given type wants it: integer, float, decimal/number, date, time,
	 * timestamp, boolean, string; any other type gives the cell's own value.
	 */
	public Object getCellValue(Cell cell, String type) {
		Object value = getCellValue(cell);
		if (value == null || StringUtils.isBlank(type)) {
			return value;
		}
		if ("string".equalsIgnoreCase(type) || "text".equalsIgnoreCase(type)) {
			// A value that is not text is rendered as Excel would show it, through the cell's
			// format; for example, a date cell gives its formatted date text.
			return value instanceof String ? value : new DataFormatter().formatCellValue(cell,
					wb.getCreationHelper().createFormulaEvaluator());
		}
		// Numeric text becomes a Double first so that the number rules below apply to it: " 12.5 "
		// read as integer becomes 12.5 and then 12. Text that is not numeric comes back unchanged.
		// Boolean is left out so that the text "1" reaches the boolean check as it is and reads as
		// true.
		if (value instanceof String && !"boolean".equalsIgnoreCase(type)) {
			String s = ((String) value).trim();
			if (!NumberUtils.isNumber(s)) {
				return value;
			}
			value = new Double(NumberUtils.toDouble(s));
		}
		if ("integer".equalsIgnoreCase(type)) {
			return value instanceof Number ? new Integer(((Number) value).intValue()) : value;
		} else if ("float".equalsIgnoreCase(type)) {
			return value instanceof Number ? new Float(((Number) value).floatValue()) : value;
		} else if ("decimal".equalsIgnoreCase(type) || "number".equalsIgnoreCase(type)) {
			// The Double's text is used, so 0.1 becomes the decimal 0.1 rather than its binary
			// expansion.
			return value instanceof Number ? new BigDecimal(value.toString()) : value;
		} else if ("date".equalsIgnoreCase(type) || "time".equalsIgnoreCase(type)
				|| "timestamp".equalsIgnoreCase(type)) {
			// Numbers are taken as Excel day serials. Any other value has no date and is returned
			// unchanged.
			Date d = value instanceof Date ? (Date) value
					: value instanceof Number ? DateUtil.getJavaDate(((Number) value).doubleValue()) : null;
			if (d == null) {
				return value;
			}
			// The date is narrowed to the java.sql type that the name asks for, keeping the same
			// millisecond instant.
			return "date".equalsIgnoreCase(type) ? new java.sql.Date(d.getTime())
					: "time".equalsIgnoreCase(type) ? (Object) new java.sql.Time(d.getTime())
							: new java.sql.Timestamp(d.getTime());
		} else if ("boolean".equalsIgnoreCase(type)) {
			return value instanceof Boolean ? value : Boolean.valueOf(
					"true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
		}
		return value;
	}

	/**
	 * Writes a value: numbers, dates, calendars and booleans as such, text starting with "=" as a
	 * formula, numeric text as a number, other text as a string; null blanks the cell.
	 */
	public void setCellValue(Cell cell, Object value) {
		// Order matters: java.sql dates and timestamps are Dates and take the Date branch, and
		// only values matching none of the earlier types reach the text rules.
		if (value == null) {
			cell.setCellType(CellType.BLANK);
		} else if (value instanceof Number) {
			cell.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Date) {
			cell.setCellValue((Date) value);
		} else if (value instanceof Calendar) {
			cell.setCellValue((Calendar) value);
		} else if (value instanceof Boolean) {
			cell.setCellValue(((Boolean) value).booleanValue());
		} else {
			String s = value.toString();
			// A lone "=" is too short to be a formula and is written as text. Numeric text such as
			// " 42 " is stored as the number 42.0 rather than as a string.
			if (s.startsWith("=") && s.length() > 1) {
				cell.setCellFormula(s.substring(1));
			} else if (NumberUtils.isNumber(s.trim())) {
				cell.setCellValue(NumberUtils.toDouble(s.trim()));
			} else {
				cell.setCellValue(createRichTextString(s));
			}
		}
		// values read after writing are evaluated again
		evaluator = null;
	}

	/** The style created for the same properties before, or null. */
	public CellStyle getStyle(Map styleProps) {
		return (CellStyle) styles.get(styleProps);
	}

	/** A new style of the workbook, kept for these properties. */
	public CellStyle createNewStyle(Map styleProps) {
		CellStyle style = wb.createCellStyle();
		// The properties are copied, so later changes to the caller's map cannot alter the key
		// this style is found under.
		styles.put(new HashMap(styleProps), style);
		return style;
	}

	/**
	 * Applies only the properties that are present; absent ones keep the style's defaults. On a
	 * fresh style from createNewStyle, this gives exactly the look the properties describe.
	 */
	public void configureStyle(CellStyle style, Map styleProps) {
		String dataFormat = (String) styleProps.get("dataFormat");
		if (!StringUtils.isBlank(dataFormat)) {
			style.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat(dataFormat));
		}
		String weight = (String) styleProps.get("font-weight");
		String fontStyle = (String) styleProps.get("font-style");
		String size = (String) styleProps.get("font-size");
		String family = (String) styleProps.get("font-family");
		Short color = toColor((String) styleProps.get("color"));
		// A font is created only when some font property is given, because each call adds a new
		// font to the workbook.
		if (weight != null || fontStyle != null || size != null || family != null || color != null) {
			Font font = wb.createFont();
			font.setBold("bold".equalsIgnoreCase(weight));
			font.setItalic("italic".equalsIgnoreCase(fontStyle));
			if (size != null) {
				// A trailing "pt" is dropped, so "12pt" and "12" both give 12 points. Text that
				// cannot be parsed keeps the font's current height.
				font.setFontHeightInPoints((short) NumberUtils.toInt(StringUtils.removeEnd(size.trim(), "pt"),
						font.getFontHeightInPoints()));
			}
			if (!StringUtils.isBlank(family)) {
				font.setFontName(family);
			}
			if (color != null) {
				font.setColor(color.shortValue());
			}
			style.setFont(font);
		}
		Short background = toColor((String) styleProps.get("background-color"));
		if (background != null) {
			style.setFillForegroundColor(background.shortValue());
			// The fill color shows only with a solid pattern, so the color and the pattern are set
			// together.
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}
		String align = StringUtils.lowerCase((String) styleProps.get("text-align"));
		if ("left".equals(align)) {
			style.setAlignment(HorizontalAlignment.LEFT);
		} else if ("center".equals(align)) {
			style.setAlignment(HorizontalAlignment.CENTER);
		} else if ("right".equals(align)) {
			style.setAlignment(HorizontalAlignment.RIGHT);
		} else if ("justify".equals(align)) {
			style.setAlignment(HorizontalAlignment.JUSTIFY);
		}
		String valign = StringUtils.lowerCase((String) styleProps.get("vertical-align"));
		if ("top".equals(valign)) {
			style.setVerticalAlignment(VerticalAlignment.TOP);
		} else if ("middle".equals(valign)) {
			style.setVerticalAlignment(VerticalAlignment.CENTER);
		} else if ("bottom".equals(valign)) {
			style.setVerticalAlignment(VerticalAlignment.BOTTOM);
		}
		// Upper-cased to match the BorderStyle constant names, so "thin" finds THIN. The same
		// border goes on all four sides.
		String border = StringUtils.upperCase(StringUtils.trimToNull((String) styleProps.get("border")));
		if (border != null) {
			try {
				BorderStyle b = BorderStyle.valueOf(border);
				style.setBorderTop(b);
				style.setBorderBottom(b);
				style.setBorderLeft(b);
				style.setBorderRight(b);
			} catch (IllegalArgumentException e) {
				// unknown border: none
			}
		}
		if ("normal".equalsIgnoreCase((String) styleProps.get("white-space"))) {
			style.setWrapText(true);
		}
	}

	private static Short toColor(String name) {
		if (StringUtils.isBlank(name)) {
			return null;
		}
		try {
			// Names are upper-cased with '-' turned into '_', so "light-blue" and "light_blue"
			// both find LIGHT_BLUE. An unknown name gives null, and the caller then skips that
			// property.
			return new Short(IndexedColors.valueOf(name.trim().toUpperCase().replace('-', '_')).getIndex());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
