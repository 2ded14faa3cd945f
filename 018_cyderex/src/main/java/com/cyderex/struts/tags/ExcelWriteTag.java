/*
 * Turns the tag's buffered body into an Excel workbook and redirects the browser to a download URL
 * for it. doEndTag parses the body as XML and builds one sheet per Sheet element, or a single
 * sheet when there are none. getBlockAsGrid groups each sheet's Block elements into a grid by
 * their position attribute, and writeBlocks then lays out each block's title, header and rows.
 * getBlockAsGrid must run first, because it writes the "row" and "column" attributes that the
 * layout methods and BLOCK_COMPARATOR read. The finished workbook goes to a temporary file stored
 * in the session under the output file name.
 */
package com.cyderex.struts.tags;

import com.cyderex.commons.dom.FastDocumentFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.excel.WorkbookFactory;
import com.cyderex.rtx.excel.WorkbookHelper;
import com.cyderex.rtx.excel.WorkbookImage;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.struts.FastURLEncoder;
import com.cyderex.struts.HttpRequestHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.collections.list.GrowthList;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ExcelWriteTag extends BodyTagSupport {

  private static final long serialVersionUID = 1L;

  /**
   * Used when FileName is empty; its extension is still replaced by the chosen format.
   */
  private static final String DEFAULT_EXCEL_FILE_NAME = "Excel.xls"; //$NON-NLS-1$

  /**
   * Lower-cased contentType values for which a cell's content is copied as XML markup instead of
   * plain text.
   */
  private static final String[] XML_CONTENT_TYPES =
      new String[] { "text/xml", "text/html", "html", "xml" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

  /**
   * Number of empty rows or columns left between neighbouring blocks when the root has no usable
   * blockPadding attribute.
   */
  private static final int DEFAULT_BLOCK_PADDING = 1;

  /**
   * The body is evaluated once, and its buffered content is left in bodyContent for doEndTag.
   */
  public int doAfterBody() throws JspException {
    return SKIP_BODY;
  }

  public int doStartTag() throws JspException {
    // Buffering makes the container fill bodyContent, which doEndTag reads as the XML description
    // of the workbook.
    return EVAL_BODY_BUFFERED;
  }

  public int doEndTag() throws JspException {
    // Without a body there is nothing to export, so the page simply continues.
    if (bodyContent == null) {
      return EVAL_PAGE;
    }
    FileOutputStream fos = null;
    try {
      HttpServletRequest request =
          (HttpServletRequest) pageContext.getRequest();
      HttpServletResponse response =
          (HttpServletResponse) pageContext.getResponse();
      HttpSession session = request.getSession();
      ServletContext servletContext = session.getServletContext();
      // The manager and the request helper come from servlet-context attributes; if either is
      // absent, the later calls fail and the failure is rethrown as a JspException.
      RTXManager mgr =
          (RTXManager) servletContext.getAttribute("com.cyderex.struts.RTX"); //$NON-NLS-1$
      HttpRequestHelper requestHelper =
          (HttpRequestHelper) servletContext.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER"); //$NON-NLS-1$

      SAXReader reader = new SAXReader();
      reader.setDocumentFactory(FastDocumentFactory.getInstance());
      Document document = reader.read(bodyContent.getReader());
      Element root = document.getRootElement();
      String fileName =
        StringUtils.defaultIfEmpty(
            StringUtils.trim(root.valueOf("FileName")), DEFAULT_EXCEL_FILE_NAME); //$NON-NLS-1$
      String format =
        StringUtils.defaultIfEmpty(root.attributeValue("format"), "xls"); //$NON-NLS-1$ //$NON-NLS-2$
      // The extension is always replaced by the format, e.g. FileName "Report.xls" with
      // format="xlsx" gives "Report.xlsx", and "Report" gives "Report.xlsx" because
      // substringBeforeLast returns the whole string when there is no dot.
      fileName =
        new StringBuffer(String.valueOf(StringUtils.substringBeforeLast(fileName, ".")))
        .append(".").append(format).toString();
      // A missing or non-numeric blockPadding falls back to 1.
      int blockPadding = NumberUtils.toInt(root.attributeValue("blockPadding", ""), DEFAULT_BLOCK_PADDING); //$NON-NLS-1$

      // Any format other than "xlsx" produces an XLS workbook, while the file name keeps the
      // format text as given.
      Workbook wb =
        "xlsx".equals(format) ? WorkbookFactory.createXLSXWorkbook() //$NON-NLS-1$
            : WorkbookFactory.createXLSWorkbook();
      WorkbookHelper wbHelper = new WorkbookHelper(wb, mgr);
      List sheets = root.selectNodes("Sheet"); //$NON-NLS-1$
      if (!sheets.isEmpty()) {
        for (int i = 0; i < sheets.size(); i++) {
          Element currentSheet = (Element) sheets.get(i);
          String sheetName = currentSheet.attributeValue("name"); //$NON-NLS-1$
          // Sheet names longer than 30 characters are cut to their first 30.
          if ((sheetName != null) && (sheetName.length() > 30)) {
            sheetName = sheetName.substring(0, 30);
          }
          Sheet sheet = wbHelper.createSheet(sheetName);
          List blocks = currentSheet.selectNodes("Block"); //$NON-NLS-1$
          writeBlocks(sheet, getBlockAsGrid(blocks), blockPadding, wbHelper);
        }
      } else {
        // With no Sheet elements, the Block elements directly under the root go onto one sheet
        // named after the file name without its extension.
        Sheet sheet =
          wbHelper.createSheet(StringUtils.substringBeforeLast(fileName, "."));
        List blocks = root.selectNodes("Block"); //$NON-NLS-1$
        writeBlocks(sheet, getBlockAsGrid(blocks), blockPadding, wbHelper);
      }
      File file =
          File.createTempFile(new StringBuffer("Excel_").append(session.getId()).toString(), //$NON-NLS-1$
              new StringBuffer(".").append(format).toString()); //$NON-NLS-1$
      response.setHeader("Content-Length", Long.toString(file.length())); //$NON-NLS-1$
      requestHelper.registerVirtualFile(file, session);
      fos = new FileOutputStream(file);
      WorkbookFactory.write(wb, fos);

      // The file is stored under the unencoded file name, and the same name, URL-encoded, ends the
      // redirect URL below.
      session.setAttribute(fileName, file);

      FastURLEncoder urlEncoder =
        (FastURLEncoder) pageContext.getAttribute("com.cyderex.struts.FAST_URL_ENCODER");
      String resourceServletPath = (String) session.getServletContext()
          .getAttribute("RESOURCE_SERVLET_PATH"); //$NON-NLS-1$
      // The URL is the resource servlet path, a slash and the encoded file name, with every '+' in
      // the encoded name replaced by %20.
      String url = new StringBuffer(String.valueOf(resourceServletPath)).append("/").append(StringUtils.replace(urlEncoder.encode(fileName), "+", "%20")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
      // When URL fragments are in use, the absolute context URL is put in front so that the
      // redirect is absolute.
      if (wbHelper.ms.useURLFragments()) {
        url =
            new StringBuffer(
                String.valueOf(requestHelper.getAbsoluteURLContext(servletContext, request)))
                .append("/").append(url).toString(); //$NON-NLS-1$
      }
      response.sendRedirect(response.encodeRedirectURL(url));
    } catch (Throwable t) {
      throw new JspException(t);
    } finally {
      // The stream is closed whether or not writing succeeded; fos is still null if the failure
      // came before it was opened.
      IOUtils.closeQuietly(fos);
    }
    return EVAL_PAGE;
  }

  /**
   * Returns a list indexed by the row part of each block's "row_column" position; each entry lists
   * that row's blocks sorted by column. A missing position counts as "0_0", and a non-numeric part
   * becomes 0. GrowthList pads with nulls, so positions "2_1", "0_0", "2_0" give [[0_0], null,
   * [2_0, 2_1]].
   */
  private List getBlockAsGrid(List blocks) {
    List result = new GrowthList();
    for (Iterator iterator = blocks.iterator(); iterator.hasNext();) {
      Element block = (Element) iterator.next();
      String position =
          StringUtils.defaultIfEmpty(block.attributeValue("position", ""),
              "0_0"); //$NON-NLS-1$ //$NON-NLS-2$
      int blockRow =
          NumberUtils.toInt(StringUtils.substringBefore(position, "_")); //$NON-NLS-1$
      int blockColumn =
          NumberUtils.toInt(StringUtils.substringAfter(position, "_")); //$NON-NLS-1$
      // Adding past the current size makes GrowthList fill the gap with nulls; a slot that is
      // already present may still be such a null and needs a list.
      if (blockRow >= result.size()) {
        result.add(blockRow, new ArrayList());
      } else if (result.get(blockRow) == null) {
        result.set(blockRow, new ArrayList());
      }
      List row = (List) result.get(blockRow);
      row.add(block);

      // riciclo gli attributi column e row
      block.addAttribute("row", Integer.toString(blockRow)); //$NON-NLS-1$
      block.addAttribute("column", Integer.toString(blockColumn)); //$NON-NLS-1$

      // Collections.sort is stable, so blocks with the same column keep their document order.
      Collections.sort(row, BLOCK_COMPARATOR);
    }
    return result;
  }

  /**
   * Walks the grid row by row and writes each block from its computed top-left cell: an optional
   * merged title row, an optional header row, then one sheet row per Row element. It tracks the
   * right-most column used so that those columns can be auto-sized at the end.
   */
  private void writeBlocks(Sheet sheet, List blockGrid, int blockPadding,
      WorkbookHelper wbHelper) {
    int columns = 0;
    // All images on the sheet are anchored through this single drawing.
    Drawing drawing = sheet.createDrawingPatriarch();
    // Holds the column indexes as strings; these columns keep their width instead of being
    // auto-sized.
    Set imageColumns = new HashSet();
    for (int gr = 0; gr < blockGrid.size(); gr++) {
      List gridRow = (List) blockGrid.get(gr);
      for (int gc = 0; gridRow != null && gc < gridRow.size(); gc++) {
        Element block = (Element) gridRow.get(gc);
        // blocks coords
        int firstRow = getBlockFirstRow(block, blockGrid, blockPadding);
        int firstColumn = getBlockFirstColumn(block, blockGrid, blockPadding);
        List headers = block.selectNodes("Header/Cell"); //$NON-NLS-1$
        // title
        Element blockTitle = (Element) block.selectSingleNode("Title"); //$NON-NLS-1$
        if (blockTitle != null) {
          Row titleRow = WorkbookHelper.getRow(sheet, firstRow);
          Cell titleCell = WorkbookHelper.getCell(titleRow, firstColumn);
          titleCell.setCellValue(wbHelper.createRichTextString(blockTitle.getText()));
          setCellStyle(titleCell, blockTitle, wbHelper);
          // aggiunge merged cell
          if ((headers != null) && (headers.size() > 0)) {
            CellRangeAddress reg =
                new CellRangeAddress(firstRow, firstRow, firstColumn, (short) (firstColumn + (headers.size() - 1)));
            sheet.addMergedRegion(reg);
          } else {
            List colspan = block.selectNodes("Row[1]/Cell"); //$NON-NLS-1$
            if ((colspan != null) && (colspan.size() > 0)) {
              CellRangeAddress reg =
                  new CellRangeAddress(firstRow, firstRow, firstColumn, (short) (firstColumn + (colspan.size() - 1)));
              sheet.addMergedRegion(reg);
            }
          }
          // Moves the header and data rows down below the title.
          firstRow++;
        }
        if (headers != null && headers.size() > 0) {
          setHeader(sheet, headers, firstRow, firstColumn, wbHelper);
          firstRow++;
        }
        List rows = block.selectNodes("Row"); //$NON-NLS-1$
        int rowIndex = firstRow;
        // Data rows follow one another with no gap, and cell c of each row goes to column
        // firstColumn + c.
        for (int r = 0; r < rows.size(); r++) {
          Element rowElement = (Element) rows.get(r);
          List cells = rowElement.selectNodes("Cell"); //$NON-NLS-1$
          Row row = WorkbookHelper.getRow(sheet, rowIndex);
          for (int c = 0; c < cells.size(); c++) {
            Element cellElement = (Element) cells.get(c);
            short columnIndex = (short) (firstColumn + c);
            Cell cell =
              writeCell(
                cellElement, row, rowIndex, columnIndex, drawing, wbHelper);
            setCellStyle(cell, cellElement, wbHelper);
            String type = getCellType(cellElement, wbHelper);
            // Columns that hold an image or blob in any block are excluded from auto-sizing.
            if ("image".equalsIgnoreCase(type) || "blob".equalsIgnoreCase(type)) { //$NON-NLS-1$ //$NON-NLS-2$
              imageColumns.add(Integer.toString(columnIndex));
            }
          }
          rowIndex++;
        }
        // The right edge comes from the first Row's cell count, e.g. a block at column 3 whose
        // first row has 5 cells makes columns 0 to 7 candidates for auto-sizing.
        columns =
          Math.max(columns, firstColumn
            + block.selectNodes("Row[1]/Cell").size()); //$NON-NLS-1$
      }
    }
		// Any failure while auto-sizing is ignored, so the workbook is still produced with its
		// default widths.
		try {
			// image columns keep their width
			for (int i = 0; i < columns; i++) {
				if (!imageColumns.contains(Integer.toString(i)))
					sheet.autoSizeColumn(i, true);
			}
		} catch (Throwable t) {
			// nothing to do...
		}
	}
  /**
   * 
   * @param block
   * @param blockGrid
   * @param blockPadding
   * @return the first row of the block.
   */
  private int getBlockFirstRow(Element block, List blockGrid, int blockPadding) {
    // Blocks in grid row 0 take their 1-based firstRow attribute directly. For later grid rows,
    // each earlier grid row adds its tallest block (one per Row element, plus one each for Title
    // and Header) and the padding, starting from the largest firstRow in that row. With padding 1,
    // a row-0 block with Title and 3 Rows puts grid row 1 at 5; a row-1 block of height 2 then
    // puts grid row 2 at 8.
    int row = 0;
    int blockGridRow = NumberUtils.toInt(block.attributeValue("row", "")); //$NON-NLS-1$
    if (blockGridRow == 0) {
      return getRow(block.attributeValue("firstRow")); //$NON-NLS-1$
    }

    for (int gr = 0; gr < blockGridRow; gr++) {
      List gridRow = (List) blockGrid.get(gr);
      // Null grid rows left by GrowthList padding add no height.
      if (gridRow != null) {
        int maxFirstRow = 0;
        int rows = 0;
        for (int i = 0; i < gridRow.size(); i++) {
          Element iBlock = (Element) gridRow.get(i);
          if (iBlock == null) {
            continue;
          }
          int blockRows = iBlock.selectNodes("Row").size(); //$NON-NLS-1$
          // +1 if there are header or title
          if (iBlock.selectSingleNode("Title") != null) { //$NON-NLS-1$
            blockRows++;
          }
          if (iBlock.selectSingleNode("Header") != null) { //$NON-NLS-1$
            blockRows++;
          }
          // prende la max row dei blocchi con firstRow
          rows = Math.max(rows, blockRows);
          // in Excel la cella parte da 1 (da A1)
          maxFirstRow =
            Math.max(maxFirstRow, getRow(iBlock.attributeValue("firstRow"))); //$NON-NLS-1$
        }
        // calcola la firstRow, se ci sono blocchi sopra
        if (rows > 0) {
          row = Math.max(row, maxFirstRow) + rows + blockPadding;
        }
      }
    }
    // An explicit firstRow can push a block lower but never higher than the blocks above it allow.
    return Math.max(row, getRow(block.attributeValue("firstRow"))); //$NON-NLS-1$
  }

  /**
   * 
   * @param block
   * @param blockGrid
   * @param blockPadding
   * @return the first column of the block.
   */
  private short getBlockFirstColumn(Element block, List blockGrid,
      int blockPadding) {
    // An explicit firstColumn, either 1-based numeric or column letters, takes precedence over the
    // grid layout.
    String firstColumn = block.attributeValue("firstColumn"); //$NON-NLS-1$
    if (!StringUtils.isBlank(firstColumn)) {
      return getColumn(firstColumn);
    }
    int blockGridCol =
      NumberUtils.toInt(block.attributeValue("column", "")); //$NON-NLS-1$

    // Otherwise, each grid row adds up the widths (first-Row cell count plus padding) of its
    // blocks before this block's slot, and the largest sum wins, so blocks line up under wider
    // blocks above them. In a row that does not contain the block, the slot is its grid column,
    // capped at that row's size. E.g. if a 3-column block sits ahead in row 0, a column-1 block in
    // row 1 starts at column 4.
    int column = 0;
    for (int gr = 0; gr < blockGrid.size(); gr++) {
      List gridRow = (List) blockGrid.get(gr);
      if (gridRow != null) {
        int index = gridRow.indexOf(block);
        if (index == -1) {
          index = Math.min(blockGridCol, gridRow.size());
        }
        int iColumn = 0;
        for (int i = 0; i < index; i++) {
          Element iBlock = (Element) gridRow.get(i);
          int blockColumns =
              (iBlock != null) ? iBlock.selectNodes("Row[1]/Cell").size() : 0; //$NON-NLS-1$
          // Blocks without cells add neither width nor padding.
          if (blockColumns > 0) {
            iColumn += (blockColumns + blockPadding);
          }
        }
        column = Math.max(column, iColumn);
      }
    }
    return (short) column;
  }

  /**
   * Converts a 1-based row number to a 0-based index clamped at 0: "5" becomes 4, and blank or
   * non-numeric text becomes 0.
   */
  private int getRow(String value) {
    if (!StringUtils.isBlank(value)) {
      // in Excel la cella parte da 1 (da A1)
      return Math.max(NumberUtils.toInt(value) - 1, 0);
    }
    return 0;
  }

  /**
   * Numeric text is 1-based ("3" becomes column 2); any other non-blank text is treated as column
   * letters.
   */
  private short getColumn(String value) {
    if (!StringUtils.isBlank(value)) {
      if (NumberUtils.isNumber(value)) {
        // in Excel la cella parte da 1 (da A1)
        return (short) Math.max(NumberUtils.toInt(value) - 1, 0);
      }
      // otherwise convert the column letters to a numeric value
      return (short) WorkbookHelper.convertColStringToNum(value);
    }
    return 0;
  }

  /**
   * Writes one trimmed header cell per element, starting at columnIndex on the given row, and
   * styles each cell with its inherited style.
   */
  private void setHeader(Sheet sheet, List headers, int rowIndex,
      int columnIndex, WorkbookHelper wbHelper) {
    Row row = WorkbookHelper.getRow(sheet, rowIndex);
    for (int i = 0; i < headers.size(); i++) {
      Element element = (Element) headers.get(i);
      Cell cell = WorkbookHelper.getCell(row, i + columnIndex);
      cell.setCellValue(wbHelper.createRichTextString(element.getStringValue().trim()));
      setCellStyle(cell, element, wbHelper);
    }
  }

  /**
   * Takes the cell's text, or its XML markup for the XML content types, and converts it according
   * to the resolved type. Date, time and timestamp values must parse with the java.sql valueOf
   * formats, e.g. "2020-01-31"; if they fail, or anything else throws, the raw text is written as
   * a string. Non-numeric text for numeric types does not throw: NumberUtils turns it into 0.
   */
  private Cell writeCell(Element cellElement, Row row, int rowIndex,
      int columnIndex, Drawing drawing, WorkbookHelper wbHelper) {
    String stringValue = null;
    Cell cell = null;
    try {
      cell = WorkbookHelper.getCell(row, columnIndex);

      // The default "" keeps toLowerCase from seeing null.
      String contentType =
        cellElement.attributeValue("contentType", "").toLowerCase(); //$NON-NLS-1$
      if (ArrayUtils.contains(XML_CONTENT_TYPES, contentType)) {
        stringValue = getBodyAsString(cellElement);
      } else {
        stringValue = cellElement.getStringValue().trim();
      }

      String type = getCellType(cellElement, wbHelper);
      if ("date".equalsIgnoreCase(type)) { //$NON-NLS-1$
        cell.setCellValue(Date.valueOf(stringValue));
        cell.setCellType(Cell.CELL_TYPE_NUMERIC);
      } else if ("time".equalsIgnoreCase(type)) { //$NON-NLS-1$
        cell.setCellValue(Time.valueOf(stringValue));
        cell.setCellType(Cell.CELL_TYPE_NUMERIC);
      } else if ("timestamp".equalsIgnoreCase(type)) { //$NON-NLS-1$
        cell.setCellValue(Timestamp.valueOf(stringValue));
        cell.setCellType(Cell.CELL_TYPE_NUMERIC);
      } else if ("image".equalsIgnoreCase(type) || "blob".equalsIgnoreCase(type)) { //$NON-NLS-1$ //$NON-NLS-2$
        WorkbookImage image = new WorkbookImage(stringValue, wbHelper.mgr);
        image.setScale(NumberUtils.toFloat(cellElement.attributeValue("imageScale"), 1.0f)); //$NON-NLS-1$
        image.addToCell(columnIndex, rowIndex, row.getSheet(), drawing);
      } else if ("float".equalsIgnoreCase(type)) { //$NON-NLS-1$
        cell.setCellValue(NumberUtils.toDouble(stringValue));
        cell.setCellType(Cell.CELL_TYPE_NUMERIC);
      } else if ("integer".equalsIgnoreCase(type)) { //$NON-NLS-1$
        cell.setCellValue(NumberUtils.toInt(stringValue));
        cell.setCellType(Cell.CELL_TYPE_NUMERIC);
      } else if ("decimal".equalsIgnoreCase(type) || "number".equalsIgnoreCase(type)) { //$NON-NLS-1$ //$NON-NLS-2$
        cell.setCellValue(NumberUtils.toDouble(stringValue));
        cell.setCellType(Cell.CELL_TYPE_NUMERIC);
      } else if ("boolean".equalsIgnoreCase(type)) { //$NON-NLS-1$
        cell.setCellValue(LocalizationHelper.toBoolean(stringValue));
        cell.setCellType(Cell.CELL_TYPE_BOOLEAN);
      } else if ("formula".equalsIgnoreCase(type)) { //$NON-NLS-1$
        // A leading "=" is removed before the formula text is set.
        cell.setCellFormula(StringUtils.removeStart(stringValue, "=")); //$NON-NLS-1$
        cell.setCellType(Cell.CELL_TYPE_FORMULA);
      } else {
        cell.setCellValue(wbHelper.createRichTextString(stringValue));
        cell.setCellType(Cell.CELL_TYPE_STRING);
      }
    } catch (Exception e) {
      // The cell is null here only when looking up the cell itself failed.
      if (cell != null) {
        cell.setCellValue(wbHelper.createRichTextString(stringValue));
        cell.setCellType(Cell.CELL_TYPE_STRING);
      }
    }
    return cell;
  }

  /**
   * Concatenates the XML of every child node, text and elements alike, so markup inside the cell
   * is kept while the cell element's own tag is left out.
   */
  private String getBodyAsString(Element cellElement) {
    StringBuffer buf = new StringBuffer();
    for (Iterator i = cellElement.nodeIterator(); i.hasNext();) {
      Node node = (Node) i.next();
      buf.append(node.asXML());
    }
    return buf.toString();
  }

  /**
   * Merges the inherited style properties with the resolved data format, reuses a matching style
   * from the helper, or creates and configures a new one. Any failure leaves the cell's current
   * style unchanged.
   */
  private void setCellStyle(Cell cell, Element cellElement, WorkbookHelper wbHelper) {
    if (cell != null) {
      try {
        Map styleProps = getStyle(cellElement);
        styleProps.put("dataFormat", getCellFormat( //$NON-NLS-1$
                cellElement, wbHelper));
        CellStyle cellStyle = wbHelper.getStyle(styleProps);
        if (cellStyle == null) {
          cellStyle = wbHelper.createNewStyle(styleProps);
          wbHelper.configureStyle(cellStyle, styleProps);
        }
        cell.setCellStyle(cellStyle);
      } catch (Exception e) {
        // do nothing
      }
    }
  }

  /**
   * An explicit boolean type has no format, and an explicit dataFormat wins. Otherwise the type
   * comes from the "subType" or "type" property of the attribute id, and the pattern is read from
   * the page attribute named "<type>Pattern", e.g. "datePattern".
   */
  private String getCellFormat(Element cellElement, WorkbookHelper wbHelper)
      throws RTXException {
    String type = cellElement.attributeValue("type", "");//$NON-NLS-1$
    if ("boolean".equals(type)) {
      return null;
    }
    String dataFormat = cellElement.attributeValue("dataFormat", "");//$NON-NLS-1$
    if (!StringUtils.isBlank(dataFormat)) {
      return dataFormat;
    }
    String attributeId = cellElement.attributeValue("id", "");//$NON-NLS-1$
    if (StringUtils.isBlank(type) && !StringUtils.isBlank(attributeId)) {
      type = wbHelper.ms.getAttributeProperty(attributeId, "subType");//$NON-NLS-1$
      if (StringUtils.isBlank(type)) {
        type = wbHelper.ms.getAttributeProperty(attributeId, "type");//$NON-NLS-1$
      }
    }
    if (!"boolean".equals(type) && !StringUtils.isBlank(type)) {
      return (String) pageContext.getAttribute(type + "Pattern");//$NON-NLS-1$
    }
    return null;
  }

  /**
   * An explicit type attribute wins; otherwise the "type" property of the attribute id is used.
   * When neither is present the result is "", which writeCell treats as a plain string.
   */
  private String getCellType(Element cellElement, WorkbookHelper wbHelper) {
    String type = cellElement.attributeValue("type", "");//$NON-NLS-1$
    String attributeId = cellElement.attributeValue("id", "");//$NON-NLS-1$//$NON-NLS-2$
    if (StringUtils.isBlank(type) && !StringUtils.isBlank(attributeId)) {
      type = wbHelper.ms.getAttributeProperty(attributeId, "type");//$NON-NLS-1$
    }
    return type;
  }

  /**
   * Return the computed style, passing element's styles and all styles
   * inherited from element's parents
   * 
   * @param element
   * @return the style properties
   */
  private Map getStyle(Element element) {
    // Parses "name: value; name: value" pairs; an entry without a colon becomes a key with an
    // empty value. Parent styles are merged in recursively, and the nearest element's value wins,
    // e.g. Block "font-weight:bold;color:red" with Cell "color:blue" gives a bold blue cell.
    String styleValue = element.attributeValue("style");//$NON-NLS-1$
    Map style = new HashMap();
    if (styleValue != null) {
      String[] props = StringUtils.split(styleValue, ";");//$NON-NLS-1$
      for (int i = 0; i < props.length; i++) {
        String prop = StringUtils.substringBefore(props[i], ":").trim();//$NON-NLS-1$
        String propValue =
          StringUtils.substringAfter(props[i], ":").trim();//$NON-NLS-1$
        style.put(prop, propValue);
      }
    }
    Element parent = element.getParent();
    if (parent != null) {
      Map parentProps = getStyle(parent);
      for (Iterator iterator = parentProps.entrySet().iterator(); iterator.hasNext();) {
        Map.Entry entry = (Map.Entry) iterator.next();
        if (!style.containsKey(entry.getKey())) {
          style.put(entry.getKey(), entry.getValue());
        }
      }
      return style;
    } else {
      return style;
    }
  }

  /**
   * Orders blocks by the numeric "column" attribute written in getBlockAsGrid; missing or
   * non-numeric values count as 0.
   */
  private static final Comparator BLOCK_COMPARATOR = new Comparator() {
    public int compare(Object o1, Object o2) {
      int col1 =
        NumberUtils.toInt(((Element) o1).attributeValue("column", "")); //$NON-NLS-1$
      int col2 =
        NumberUtils.toInt(((Element) o2).attributeValue("column", "")); //$NON-NLS-1$
      if (col1 > col2) {
        return 1;
      }
      if (col1 < col2) {
        return -1;
      }
      return 0;
    }
  };
}
