/*
 * Creates POI workbooks in either Excel format. While writing them out, it switches the thread's
 * context class loader to the platform loader.
 */
package com.cyderex.rtx.excel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Creates the workbooks of the Excel units: new Excel 97 (xls) or OOXML (xlsx) workbooks, or
 * one read from a stream of either format (POI's WorkbookFactory tells them apart).
 */
public class WorkbookFactory {

	private WorkbookFactory() {
	}

	public static Workbook create(InputStream input) throws IOException, InvalidFormatException {
		// POI's factory inspects the stream's leading bytes to choose between an HSSF workbook and
		// an XSSF workbook.
		return org.apache.poi.ss.usermodel.WorkbookFactory.create(input);
	}

	public static Workbook createXLSWorkbook() {
		return new HSSFWorkbook();
	}

	public static Workbook createXLSXWorkbook() {
		return new XSSFWorkbook();
	}

	/**
	 * Writes the workbook. POI writes the xlsx package parts through the default JAXP transformer; a
	 * saxon 6 on the class path would write them empty, so while writing, the lookup sees only the
	 * JDK's modules and finds the JDK's own transformer.
	 */
	public static void write(Workbook wb, OutputStream out) throws IOException {
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(ClassLoader.getPlatformClassLoader());
		try {
			wb.write(out);
		} finally {
			// Restored in finally, so the thread gets its own loader back even when the write
			// throws, and later work on that thread is not affected.
			thread.setContextClassLoader(loader);
		}
	}
}
