/*
 * Reads, writes or updates Excel workbooks for a unit service configured by a descriptor of
 * CellInfo elements. Each call to createUnitBean loads a workbook from a BLOB, a URL or a
 * resource. In write mode with no source it starts a new one. It then writes or reads each
 * CellInfo column and any dynamic cell codes given in the local context. Results go into an
 * ExtendedOperationUnitBean as per-column arrays, cell codes and row maps, and can include the
 * saved workbook as a BLOB. getUnitBean caches that bean in the local context, and
 * computeParameterValue and execute both go through that cache.
 */
package com.cyderex.units.utility.rtx;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.excel.WorkbookFactory;
import com.cyderex.rtx.excel.WorkbookHelper;
import com.cyderex.rtx.localization.LocalizationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.dom4j.Element;

/**
 * Implements the ExcelService that provides facilities for the Excel containers manipulation.
 */
public class ExcelUnitService extends AbstractService implements RTXOperationUnitService, RTXCachedContentUnitService {

	/**
	 * Cell types whose style gets a number or date data format in getCellStyle; "decimal" and
	 * "number" are written as doubles by setCellValue but are absent here, so they get no data
	 * format.
	 */
	protected static final String[] TYPES_WITH_DATA_FORMAT = new String[] { "date", "time", "timestamp", "integer", "float", "bigDecimal" };	
	
	protected static final String READ_MODE = "read";
	
	protected static final String WRITE_MODE = "write";
	
	protected static final String UPDATE_MODE = "update";
	
	protected static final String XLS_FORMAT = "xls";
	
	protected static final String XLSX_FORMAT = "xlsx";	
	
	protected static final String STATIC_URL = "static";
	
	protected static final String DYNAMIC_URL = "dynamic";
		
	protected static final String BLOB = "blob";

	/**
	 * One of READ_MODE, WRITE_MODE or UPDATE_MODE; it decides whether missing workbooks, sheets,
	 * rows and cells are created or reported.
	 */
	protected String mode;
	
	protected String format;
	
	protected String staticUrl;
	
	/**
	 * BLOB, STATIC_URL or DYNAMIC_URL; getWorkbook chooses where to load the workbook from by this
	 * value.
	 */
	protected String sourceType;
	
	/**
	 * The dom4j CellInfo elements, each describing one column to read or write through
	 * processCellInfo.
	 */
	protected List cellInfos;
	
	protected String outputFileName;
	
	/**
	 * When true, row 0 holds column names: columns are found by name in getColumnIndex and data
	 * starts at the second row.
	 */
	protected boolean useHeader;
	
	/**
	 * When true, createUnitBean writes the workbook to a temp file and exposes it under the
	 * "excel" bean key.
	 */
	protected boolean saveExcel;

	/**
	 * Service constructor.
	 * @param id
	 *        the service identifier
	 * @param mgr
	 *        the RTX manager
	 * @param descr
	 *        the unit service descriptor
	 * @throws RTXException
	 *         cannot initialize the service
	 */
	public ExcelUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		
		mode = DescriptorHelper.getChildValue(descr, "Mode", true, this);
		format = StringUtils.defaultIfEmpty(DescriptorHelper.getChildValue( descr, "Format", false, this), XLS_FORMAT);
		sourceType= DescriptorHelper.getChildValue(descr, "SourceType", true, this);
		staticUrl = DescriptorHelper.getChildValue(descr, "StaticURL", false, this);
		
		cellInfos = DescriptorHelper.getChildren(descr, "CellInfo", false, this);
		outputFileName = DescriptorHelper.getChildValue(descr, "outputFileName", false, this);
		// With no configured name, the default is the id plus ".xls", e.g. id "u1" gives "u1.xls",
		// and the next step turns it into "u1.xlsx" for the xlsx format.
		if(StringUtils.isBlank(outputFileName)) {
			outputFileName = new StringBuffer(String.valueOf(getId())).append(".").append(XLS_FORMAT).toString();	
		}		
		if(XLSX_FORMAT.equals(format) && !outputFileName.endsWith("x")) {
			outputFileName = new StringBuffer(String.valueOf(outputFileName)).append("x").toString();
		}
		
		saveExcel = "true".equals(DescriptorHelper.getChildValue(descr, "SaveExcel", false, this));
		
		useHeader = "true".equals(DescriptorHelper.getChildValue(descr, "UseHeader", false, this));
		
		// Read and update need an existing workbook, so the source must be known up front; write
		// mode may run without one.
		if(READ_MODE.equals(mode) || UPDATE_MODE.equals(mode)) {
			if(StringUtils.isBlank(sourceType)) {
				throw new RTXException("The required source type has not been set.");
			}
			
			if(STATIC_URL.equals(sourceType) && StringUtils.isBlank(staticUrl)) {
				throw new RTXException("The required static URL has not been set.");
			}	
		}
	}
	
	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
		// Goes through the cache, so several output parameters read during one request share a
		// single workbook pass.
		Object unitBean = getUnitBean(pageContext, sessionContext);
		return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
	}

	public Object execute(Map localContext, Map sessionContext) throws RTXException {
		return getUnitBean(localContext, sessionContext);
	}
	
	protected Object getUnitBean(Map localContext, Map sessionContext) throws RTXException {
		// The bean is cached under "_" plus the id; it is rebuilt when missing or whenever the
		// context flags an operation in progress, so operations never reuse a stale result.
		Object unitBean = localContext.get(new StringBuffer(String.valueOf('_')).append(getId()).toString());
		if(unitBean == null || Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
			unitBean = createUnitBean(localContext, sessionContext);
		}
		localContext.put(new StringBuffer(String.valueOf('_')).append(getId()).toString(), unitBean);
		return unitBean;
	}
	
	public Object createUnitBean(Map localContext, Map sessionContext) throws RTXException {
		try {
			ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
			Workbook workbook = getWorkbook(localContext, sessionContext);
			
			// No workbook found: read mode returns an empty bean, update mode fails, and write
			// mode falls through to create a blank workbook in the configured format.
			if(workbook == null) {
				if(READ_MODE.equals(mode)) {
					return bean;
				} else if(UPDATE_MODE.equals(mode)) {
					throw new RTXException("Unable to locate the Excel file to update/evaluate");
				}				
				if(XLS_FORMAT.equals(format)) {
					workbook = WorkbookFactory.createXLSWorkbook();
				} else if(XLSX_FORMAT.equals(format)) {
					workbook = WorkbookFactory.createXLSXWorkbook();
				} else {
					throw new RTXException(new StringBuffer("Unsupported file format: '")
												.append(format).append("'").toString());
				}
			}
			
			WorkbookHelper wbHelper = new WorkbookHelper(workbook, getManager());
			boolean write = WRITE_MODE.equals(mode) || UPDATE_MODE.equals(mode);
			
			// First pass: in write or update mode this writes the context arrays into each column;
			// in read mode it reads them.
			for (Iterator iterator = cellInfos.iterator(); iterator.hasNext();) {
				Element cellInfo = (Element) iterator.next();
				processCellInfo(wbHelper, cellInfo, bean, localContext, write);
			}
			
			// Dynamic cells are written after the columns, so a dynamic code that hits a column
			// cell overrides the value written there.
			setDynamicCells(wbHelper, bean, localContext);
			
			// Update mode makes a second, read-only pass so the result arrays hold what the cells
			// contain after all writes, not the strings that were written.
			if(UPDATE_MODE.equals(mode)) {
				for (Iterator iterator = cellInfos.iterator(); iterator.hasNext();) {
					Element cellInfo = (Element) iterator.next();
					processCellInfo(wbHelper, cellInfo, bean, localContext, false);
				}
			}
			
			readDynamicCells(wbHelper, bean, localContext);		
			
			if(saveExcel && workbook != null) {
				OutputStream out = null;
				try {
					RTXBLOBService blobService = getManager().getBLOBService();
					File tempFile = blobService.createTempFile(outputFileName);
					// The temp file lives only until JVM exit; registering it as a virtual file
					// lets it be served as a BLOB through its relative path.
					tempFile.deleteOnExit();
					out = new FileOutputStream(tempFile);
					WorkbookFactory.write(workbook, out);
					out.flush();
					BLOBHelper.registerVirtualFile(localContext, tempFile);
					String relPath = blobService.getRelativePath(tempFile);
					final RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(relPath, getManager());
					
					// added a property in order to show the name of the excel file to be saved..
					String fileName = BeanHelper.asString(localContext.get(new StringBuffer(String.valueOf(getId())).append(".excelFileName").toString()));
					// A name given in the context without a dot gets the xls extension, and xlsx
					// format appends "x": "report" becomes "report.xls", then "report.xlsx".
					if(!StringUtils.isBlank(fileName)) {
						if(fileName.indexOf(".") == -1) {
							fileName = fileName + "." + XLS_FORMAT;
						}
						if(XLSX_FORMAT.equals(format)) {
							fileName = fileName + "x";
						}
						blobData.setFileName(fileName);
					}				
					
					bean.put("excel", blobData);					
				} finally {
					IOUtils.closeQuietly(out);
				}
			}
			
			// The row-oriented "data" view is skipped while an operation is in progress.
			if(!Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
				updateDataProperties(bean);
			}
			
			return bean;
		} catch (Throwable e) {		
			logError("Unable to execute the Excel unit service", e);
			// Inside an operation a failure is logged and turned into a bean constructed with
			// false instead of an exception; otherwise it is rethrown as an RTXException.
			if(Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
				return new ExtendedOperationUnitBean(false);
			} else if(e instanceof RTXException) {
				throw (RTXException) e;
			} else {
				throw new RTXException(e);
			}
	    }				
	}
	
	/**
	 * Pivots the per-column "<id>Array" results into one map per row, keyed by both the CellInfo
	 * id and its name. The row count is that of the longest column: columns a with 3 values and b
	 * with 2 give 3 maps, and the third holds only a.
	 */
	protected void updateDataProperties(ExtendedOperationUnitBean bean) {
		final List rowBeans = new ArrayList();

		for (Iterator iterator = cellInfos.iterator(); iterator.hasNext();) {
			final Element cellInfo = (Element) iterator.next();
			final String id = cellInfo.attributeValue("id", "");
			final String name = cellInfo.attributeValue("name", "");
			final Object[] values = BeanHelper.asObjectArray(bean.get(new StringBuffer(String.valueOf(id)).append("Array").toString()));

			for (int i = 0; i < values.length; i++) {
				Map rowBean = null;
				if (rowBeans.size() <= i) {
					rowBean = new HashMap();
					rowBeans.add(rowBean);
				} else {
					rowBean = (Map) rowBeans.get(i);
				}
				rowBean.put(id, values[i]);
				rowBean.put(name, values[i]);
			}
		}	
		
		bean.put("data", rowBeans.toArray());
		bean.put("dataSize", new Integer(rowBeans.size()));
	}
	
	protected void processCellInfo(final WorkbookHelper wbHelper, final Element cellInfo, final ExtendedOperationUnitBean resultBean, final Map localContext, final boolean write) throws RTXException {
		// Header names are only written, never read; in read mode the header row is skipped
		// through useHeader instead.
		final boolean useNameAsHeader = write && "true".equals(cellInfo.attributeValue("useNameAsHeader"));
		// A sheet given in the context as "<id>.<cellId>CellSheet" overrides the CellInfo "sheet"
		// attribute; blank falls back to the first sheet in getSheet.
		String cellSheet = BeanHelper.asString(localContext.get(new StringBuffer(String.valueOf(getId())).append(".").append(cellInfo.attributeValue("id", "")).append("CellSheet").toString()));
		cellSheet = StringUtils.defaultIfEmpty(cellSheet, cellInfo.attributeValue("sheet", ""));
		final Sheet sheet = getSheet(cellSheet, wbHelper);
		final int columnIndex = getColumnIndex(cellInfo, sheet, wbHelper);
		final String[] range = StringUtils.splitPreserveAllTokens(cellInfo.attributeValue("rows", ""), ":");
		// startRow and lastRow are 1-based and inclusive here; by default they span from the first
		// row to the sheet's last row.
		int startRow = 1;
		int lastRow = sheet.getLastRowNum() + 1;
		Object[] writeValues = null;
		if(useHeader) {
			startRow ++;
		}

		if (write) {
			writeValues = BeanHelper.asObjectArray(localContext.get(new StringBuffer(String.valueOf(getId())).append(".").append(cellInfo.attributeValue("id", "")).toString()));
			if(useNameAsHeader) {
				writeValues = ArrayUtils.add(writeValues, 0 , cellInfo.attributeValue("columnName", ""));
			}
			// When writing, the row span is sized to the values to write. With useHeader and 3
			// values, startRow 2 and lastRow 4 are spreadsheet rows 2 to 4.
			lastRow = writeValues != null ? writeValues.length + startRow - 1 : lastRow;
		} 
		
		// A "rows" attribute "5:10" sets rows 5 to 10, a blank side keeps the computed bound, and
		// a single "7" selects only row 7.
		if (range.length == 2) {
			if (!StringUtils.isBlank(range[0])) {
				startRow = NumberUtils.toInt(range[0]);
			}
			if (!StringUtils.isBlank(range[1])) {
				lastRow = NumberUtils.toInt(range[1]);
			}
		} else if (range.length == 1 && !StringUtils.isBlank(range[0])) {
			startRow = lastRow = NumberUtils.toInt(range[0]);
		}
		
		// Converts startRow to POI's 0-based index, while lastRow stays as an exclusive bound:
		// 5:10 loops i from 4 to 9.
		startRow--;
		
        List values = new ArrayList(Math.abs(lastRow - startRow));
        List codes = new ArrayList(Math.abs(lastRow - startRow));
		
		int index = wbHelper.wb.getSheetIndex(sheet);
		
        // Only sheets after the first get a prefix, the 1-based sheet position, e.g. "2!B3". Codes
        // therefore match what getSheet and the dynamic-cell methods parse, and they default to
        // sheet "1" when unprefixed.
        String sheetName= index>0 ? Integer.toString(index + 1) : null;
             
		for (int i = startRow; i < lastRow; i++) {
			// With useNameAsHeader the column name was prepended to writeValues, so the first row
			// of the span receives it.
			final boolean isHeader = useNameAsHeader && i == startRow;
			CellReference cellRef = new CellReference(sheetName, i, columnIndex, false, false);
			codes.add(cellRef.formatAsString());
			
			Row row = sheet.getRow(i);
			// When reading, a missing row or cell yields null, keeping values aligned one-to-one
			// with codes; when writing, the row or cell is created.
			if (row == null) {
				if (!write) {
					values.add(null);
					continue;
				}
				row = sheet.createRow(i);
			}
			
			Cell cell = row.getCell(columnIndex);
			if (cell == null) {
				if (!write) {
					values.add(null);
					continue;
				}
				cell = row.createCell(columnIndex);
				
			}
			
			if(!write){
				values.add(wbHelper.getCellValue(cell, cellInfo.attributeValue("type", "")));
			}
			else if(write){
				Object value = null;
				try {
					// Array.get fails when there are fewer values than rows or when writeValues is
					// null; value then stays null and setCellValue leaves the created cell empty.
					value = Array.get(writeValues, i - startRow);
				} catch (Throwable e) { }
				values.add(setCellValue(cell, cellInfo, value, isHeader, wbHelper));
			}	
		}
		
		// resize the column when writing column cells only if the auto size cell
		// setting is enabled.
		if(write && saveExcel && "true".equals(cellInfo.valueOf("@autoSizeColumn"))) {
			sheet.autoSizeColumn(columnIndex);
		}
		
		
		// make "adjust" the cells range in order to take into account the blank rows
		// found at the end of the sheet...
		if("true".equals(cellInfo.valueOf("@removeBlankRows"))) {
			// Walks back from the end, dropping null or empty entries until the first real value;
			// codes is then cut to the same length so both arrays stay aligned.
			for(ListIterator iter = values.listIterator(values.size()); iter.hasPrevious();){
				Object entry = iter.previous();
				if(BeanHelper.isNullOrEmptyString(entry)){
					iter.remove();
				}					
				else{
					break;
				}
			}	
			codes = codes.subList(0, values.size());
		}
		
			// Results are keyed "<id>Array" for values and "<id>_codes" for cell references, the
			// keys updateDataProperties and callers read back.
			resultBean.put(new StringBuffer(String.valueOf(cellInfo.attributeValue("id",""))).append("Array").toString(), values.toArray());
			resultBean.put(new StringBuffer(String.valueOf(cellInfo.attributeValue("id",""))).append("_codes").toString(), codes.toArray());
	}
	
    /**
     * Applies the parallel context arrays "<id>.cellCodes" and "<id>.cellValues" cell by cell. A
     * code like "B3" maps to row index 2, column index 1 on the first sheet. Either array empty
     * means nothing to do, and unequal lengths are rejected.
     */
    private void setDynamicCells(final WorkbookHelper wbHelper, final ExtendedOperationUnitBean resultBean, final Map localContext) throws RTXException {
        String[] codes = BeanHelper.asStringArray(localContext.get(new StringBuffer(String.valueOf(getId())).append(".cellCodes").toString()));
        String[] values = BeanHelper.asStringArray(localContext.get(new StringBuffer(String.valueOf(getId())).append(".cellValues").toString()));
        
        if(ArrayUtils.isEmpty(codes) || ArrayUtils.isEmpty(values)) {
        	// you have not declared to write or evaluate any dynamic cell...
        	return;
        }
        
        if(codes.length != values.length) {
            throw new RTXException("The length of the input array of cells codes differs from the length of the input cells values");        	
        }
        
		boolean write = WRITE_MODE.equals(mode) || UPDATE_MODE.equals(mode);
		CellReference cellRef; String sheetName; Sheet sheet; int rowIndex; Row row; 
		int columnIndex; Cell cell; 
		for (int i = 0; i < codes.length; i++) {
			cellRef = new CellReference(codes[i]);
			sheetName = StringUtils.defaultIfEmpty(cellRef.getSheetName(), "1");
			sheet = getSheet(sheetName, wbHelper);
			rowIndex = cellRef.getRow();
			row = sheet.getRow(rowIndex);
			// Only write and update modes create missing rows and cells; read mode reports them
			// with 1-based row and column numbers in the message.
			if (row == null) {
				if (!write) {
					throw new RTXException(new StringBuffer("Unable to locate the '").append(rowIndex + 1)
							.append("' row into the sheet '").append(sheetName).append("'").toString());
				}
				row = sheet.createRow(rowIndex);
			}
			
			columnIndex = cellRef.getCol();
			cell = row.getCell(columnIndex);
			if (cell == null) {
				if (!write) {
					throw new RTXException(new StringBuffer("Unable to locate the '").append(columnIndex + 1)
							.append("' cell at the '").append(rowIndex + 1).append("' row  into the sheet '").append(sheetName).append("'")
							.toString());
				}
				cell = row.createCell(columnIndex);
			}			
			
			// set the value for the taken cell...
			wbHelper.setCellValue(cell, values[i]);			
		}
    }    
    
	/**
	 * Reads the cells listed in "<id>.outCellCodes" into "cellValues", aligned by index with the
	 * codes stored under "cellCodes". Missing rows or cells give null instead of an error.
	 */
	private void readDynamicCells(final WorkbookHelper wbHelper, final ExtendedOperationUnitBean resultBean, final Map localContext) throws RTXException {
        String[] codes = BeanHelper.asStringArray(localContext.get(new StringBuffer(String.valueOf(getId())).append(".outCellCodes").toString()));
        
        if(ArrayUtils.isEmpty(codes)) {
        	// you have not declared to read any dynamic cell...
        	return;
        }
        
        List values = new ArrayList();
		CellReference cellRef; String sheetName; Sheet sheet; int rowIndex; Row row; 
		int columnIndex; Cell cell; 
		for (int i = 0; i < codes.length; i++) {
			cellRef = new CellReference(codes[i]);
			sheetName = StringUtils.defaultIfEmpty(cellRef.getSheetName(), "1");
			sheet = getSheet(sheetName, wbHelper);
			rowIndex = cellRef.getRow();
			row = sheet.getRow(rowIndex);
			
			if (row == null) {
                values.add(null);
                continue;
			}
			
			columnIndex = cellRef.getCol();
			cell = row.getCell(columnIndex);
			
			if (cell == null) {
                values.add(null);
                continue;
			}
			
			// get the value for the taken cell...
			values.add(wbHelper.getCellValue(cell));
		}   
		
		resultBean.put("cellValues", values.toArray());
		resultBean.put("cellCodes", codes);
    }    
	
	private int getColumnIndex(final Element cellInfo, final Sheet sheet,
	                                final WorkbookHelper wbHelper) throws RTXException {
		int columnIndex = 0;
		// In header mode the column is the first cell of row 0 whose value equals the CellInfo
		// columnName; getLastCellNum is one past the last cell, so the loop bound is exclusive.
		if (useHeader) {
			final String columnName = cellInfo.attributeValue("columnName", "");
			final Row header = sheet.getRow(0);
			
			if (header == null) {
				throw new RTXException("Unable to locate the header row");
			}
			int first = header.getFirstCellNum();
			int last = header.getLastCellNum();
			for (int i = first; i < last ; i++) {
				final Cell cell = header.getCell(i);
				if (columnName.equals(wbHelper.getCellValue(cell))) {
					return i;
				}
			}
			
			throw new RTXException(new StringBuffer("Unable to locate the header column having name: '")
									.append(columnName).append("'").toString());			
		}		
		
		final String column = cellInfo.attributeValue("column", "");		
		// A numeric "column" attribute is used directly as the 0-based index; non-numeric text
		// falls back to WorkbookHelper's letter conversion.
		columnIndex = NumberUtils.toInt(column, WorkbookHelper.convertColStringToNum(column));
		
		return columnIndex;
	}
	
	protected Workbook getWorkbook(Map localContext, Map sessionContext) throws RTXException {
		InputStream input = null;
		
		// BLOB sources come from the context entry "<id>.blob"; an empty BLOB or missing stream
		// yields null so the caller decides by mode.
		if(BLOB.equals(sourceType)) {
			try {
				String paramName = new StringBuffer(String.valueOf(getId())).append(".blob").toString();	        
	            RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(localContext.get(paramName), getManager());
	            if (BLOBHelper.isEmpty(blobData)) {
	                return null;
	            }
	            blobData.setTransaction(localContext);
	            input = blobData.openFileInputStream();
	            if(input == null) {
	            	return null;
	            }
	            return WorkbookFactory.create(input);
			} catch(Exception e) {
				throw new RTXException("Unable to create the workbook", e);
			} finally {
				IOUtils.closeQuietly(input);
			}
		}
		
		String url = null;
		
		if(STATIC_URL.equals(sourceType)) {
			url = staticUrl;
		} else if(DYNAMIC_URL.equals(sourceType)) {
			// Dynamic URLs come from "<id>.url" in the context; a blank URL returns null just like
			// a missing BLOB.
			url = BeanHelper.asString(localContext.get(new StringBuffer(String.valueOf(getId())).append(".url").toString()));
		}
		
		if(StringUtils.isBlank(url)) {
			return null;
		}
		
		GetMethod method = null;
		try {
			// http and https go through HttpClient with redirects followed; other schemes use
			// java.net.URL; anything without "://" is loaded as a resource through the manager.
			if(url.startsWith("http://") || url.startsWith("https://")) {
                HttpClient client = new HttpClient();
				method = new GetMethod(url);
				method.setFollowRedirects(true);
				client.executeMethod(method);
				input = method.getResponseBodyAsStream();
			} else if(StringUtils.contains(url, "://")) {
				input = new URL(url).openStream();
			} else {
				input = getManager().getResourceStream(url);
			}

			return WorkbookFactory.create(input);
		} catch(Exception e) {
			throw new RTXException(new StringBuffer("Unable to create the workboo from url: '")
			                                    .append(url).append("'").toString(), e);
		} finally {
			// The stream is closed only after WorkbookFactory.create has consumed it, and the HTTP
			// connection is released afterwards, ignoring any failure.
			IOUtils.closeQuietly(input);
			if(method != null) {
				try {
    			    method.releaseConnection();					
				} catch(Throwable e) {}
			}
		}
	}
	
	protected Sheet getSheet(String sheetName, WorkbookHelper wbHelper) throws RTXException {
		Sheet sheet = null;
        try {
        	// Digits or blank select by 1-based position: "2" gives index 1 and the name "Sheet2",
        	// and blank gives index 0. The name is rewritten so error messages and newly created
        	// sheets use it.
        	if(NumberUtils.isDigits(sheetName) || StringUtils.isBlank(sheetName)) {
        		int index = !StringUtils.isBlank(sheetName) ? NumberUtils.toInt(sheetName) - 1 : 0;
        		sheetName = new StringBuffer("Sheet").append(index + 1).toString();
                sheet = wbHelper.wb.getSheetAt(index);
        	} else {
        		sheet = wbHelper.wb.getSheet(sheetName);
        	}
		} catch (Exception e) {
			// A lookup error, such as a position beyond the last sheet, is fatal only in read
			// mode; write and update fall through and create the sheet.
			if(READ_MODE.equals(mode)) {
				throw new RTXException(new StringBuffer("Unable to retrieve the workbook sheet for the name or position '")
											.append(sheetName).append("'").toString(), e);
			}
		}		
		
		if(sheet == null) {
			if(WRITE_MODE.equals(mode) || UPDATE_MODE.equals(mode)) {
				return wbHelper.createSheet(sheetName);
			}
			
			throw new RTXException(new StringBuffer("Unable to retrieve the workbook sheet for the name or position '")
										.append(sheetName).append("'").toString());
		}
		
		return sheet;
	}
	
	/**
	 * Writes value into cell according to the CellInfo "type" and returns its string form for the
	 * result array; null writes nothing and returns null.
	 */
	protected Object setCellValue(Cell cell, Element cellInfo, Object value, boolean isHeader, WorkbookHelper wbHelper) {
		if (value == null) {
			return null;
		}
		
		String stringValue = value.toString();
		
		try {
			if(isHeader) {
				cell.setCellValue(wbHelper.createRichTextString(stringValue));
			} else {
				String type = cellInfo.attributeValue("type", "");
				
				if ("date".equalsIgnoreCase(type)) {
					// Date, Time and Timestamp.valueOf throw on strings not in JDBC escape form;
					// the catch below then stores the raw text instead.
					cell.setCellValue(Date.valueOf(stringValue));
				} else if ("time".equalsIgnoreCase(type)) {
					cell.setCellValue(Time.valueOf(stringValue));
				} else if ("timestamp".equalsIgnoreCase(type)) {
					cell.setCellValue(Timestamp.valueOf(stringValue));
				} else if ("image".equalsIgnoreCase(type) || "blob".equalsIgnoreCase(type)) {
					// images and blobs are written as plain text
					cell.setCellValue(wbHelper.createRichTextString(stringValue));
				} else if ("float".equalsIgnoreCase(type)) {
					cell.setCellValue(NumberUtils.toDouble(stringValue));
				} else if ("integer".equalsIgnoreCase(type)) {
					cell.setCellValue(NumberUtils.toInt(stringValue));
				} else if ("decimal".equalsIgnoreCase(type) || "number".equalsIgnoreCase(type) || "bigDecimal".equalsIgnoreCase(type)) {
					cell.setCellValue(NumberUtils.toDouble(stringValue));
				} else if ("boolean".equalsIgnoreCase(type)) {
					cell.setCellValue(LocalizationHelper.toBoolean(stringValue));
				} else {
					cell.setCellValue(wbHelper.createRichTextString(stringValue));
				}
			}	

			// The computed style replaces the cell's style unless preserveCellStyle is "true",
			// which keeps template formatting in update mode.
			if(!"true".equals(cellInfo.attributeValue("preserveCellStyle"))) {
				cell.setCellStyle(getCellStyle(isHeader, wbHelper, cellInfo));
			}
		} catch(Exception e) {
			// Any failure while typing or styling rewrites the cell as plain text; a second
			// failure is ignored so one bad cell does not abort the column.
			try {
				cell.setCellValue(wbHelper.createRichTextString(stringValue));
			} catch(Exception e1) {}
		}
		
		return stringValue;
	}
	
	public CellStyle getCellStyle(boolean isHeader, WorkbookHelper wbHelper, Element cellInfo) throws RTXException {
		// Headers use the "headerStyle" attribute and values the "valueStyle" attribute, and only
		// values get a data format.
		String stylePrefix = isHeader ? "header" : "value";
		Map styleProps = new HashMap();
		
		// set a data format when necessary....
		String type = "string";
		if(!isHeader) {
			type = cellInfo.attributeValue("type", "");
			if(ArrayUtils.contains(TYPES_WITH_DATA_FORMAT, type)) {
				String dataFormat = cellInfo.attributeValue("dataFormat", "");
				if(StringUtils.isBlank(dataFormat)) {
					// Without an explicit dataFormat, the pattern comes from the localization
					// service for subType, or for type when no subType is set.
					type = StringUtils.defaultIfEmpty(cellInfo.attributeValue("subType", ""), cellInfo.attributeValue("type", ""));
					dataFormat = getManager().getLocalizationService().getPattern(type, null);
				}
				styleProps.put("dataFormat", dataFormat);
			}
		}
		
		String style = cellInfo.attributeValue(new StringBuffer(String.valueOf(stylePrefix)).append("Style").toString());
		if (!StringUtils.isBlank(style)) {
			// The style string is split on ";" and then ":", so "k1:v1; k2 : v2" gives {k1=v1,
			// k2=v2}. An entry that does not split into exactly two parts is ignored.
			String[] props = StringUtils.split(style, ";");
			for (int i = 0; i < props.length; i++) {
				String[] prop = StringUtils.split(props[i], ":");
				if (prop != null && prop.length == 2) {
					styleProps.put(prop[0].trim(), prop[1].trim());
				}
			}
		}
		
		// Styles are looked up by their property map before a new one is created and configured,
		// so identical settings share one CellStyle.
		CellStyle cellStyle = wbHelper.getStyle(styleProps);
		if (cellStyle == null) {
			cellStyle = wbHelper.createNewStyle(styleProps);
			wbHelper.configureStyle(cellStyle, styleProps);
		}
		
		return cellStyle;
	}

	/**
	 * Nothing is held between calls; streams are closed inside getWorkbook and createUnitBean.
	 */
	public void dispose() {
	}
}
