/*
 * Runs the Excel unit in write mode through a DefaultRTXManager built over a temporary folder and
 * reads the produced BLOB back with POI. Values come from request arrays keyed "xl.", then the
 * cell id. run() writes an empty model and the unit descriptor before building the manager, and
 * the field keeps the manager so @After can stop it. The second test also checks the values, row
 * count and cell codes the unit puts into its result bean.
 */
package com.cyderex.units.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerFactory;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.DefaultRTXManager;

/**
 * The Excel unit writes its column into a new .xlsx file (with saxon 6, the test class path's default JAXP
 * transformer, present), which POI reads back.
 */
public class ExcelUnitTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private DefaultRTXManager rtx;

	@After
	public void stop() throws Exception {
		if (rtx != null) {
			rtx.stop();
		}
	}

	@Test
	public void writesAnXlsxFilePoiReadsBack() throws Exception {
		// The test checks first that the default JAXP transformer on the class path is Saxon's.
		assertEquals("com.icl.saxon.TransformerFactoryImpl", TransformerFactory.newInstance().getClass().getName());
		// Column B is cell index 1. With useNameAsHeader, row 0 holds the header "Qty", and the
		// values 4 and 9 fill rows 1 and 2.
		ExtendedOperationUnitBean bean = run("<Unit class='com.cyderex.units.utility.rtx.ExcelUnitService'><Mode>write</Mode><Format>xlsx</Format>"
			+ "<SourceType>blob</SourceType><SaveExcel>true</SaveExcel><outputFileName>out.xls</outputFileName>"
			+ "<CellInfo id='qty' sheet='Stock' column='B' type='integer' useNameAsHeader='true' columnName='Qty'/></Unit>",
			new HashMap(Map.of("xl.qty", new String[] {"4", "9"})));
		RTXBLOBData excel = (RTXBLOBData) bean.get("excel");

		try (InputStream in = excel.openFileInputStream(); Workbook wb = WorkbookFactory.create(in)) {
			Sheet sheet = wb.getSheet("Stock");
			assertEquals("Qty", sheet.getRow(0).getCell(1).getStringCellValue());
			assertEquals(4, sheet.getRow(1).getCell(1).getNumericCellValue(), 0);
			assertEquals(9, sheet.getRow(2).getCell(1).getNumericCellValue(), 0);
		}
	}

	@Test
	public void writesOneRowPerValueAsNumbersWithCodesNamingTheSecondSheet() throws Exception {
		// Cell a goes to sheet One and cell n to sheet Two, with no headers, so n's first value
		// lands in row 0.
		ExtendedOperationUnitBean bean = run("<Unit class='com.cyderex.units.utility.rtx.ExcelUnitService'><Mode>write</Mode><Format>xlsx</Format>"
			+ "<SourceType>blob</SourceType><SaveExcel>true</SaveExcel><CellInfo id='a' sheet='One' column='A'/>"
			+ "<CellInfo id='n' sheet='Two' column='B' type='bigDecimal'/></Unit>",
			new HashMap(Map.of("xl.a", new String[] {"x"}, "xl.n", new String[] {"1.5", "2"})));

		try (InputStream in = ((RTXBLOBData) bean.get("excel")).openFileInputStream(); Workbook wb = WorkbookFactory.create(in)) {
			// nArray keeps the request strings as given, while the sheet holds them as numbers.
			assertArrayEquals(new Object[] {"1.5", "2"}, (Object[]) bean.get("nArray"));
			// dataSize is 2, the number of values of n, not the single value of a.
			assertEquals(2, bean.get("dataSize"));
			// Each code names its cell as a sheet reference, here sheet '2' in column B, rows 1
			// and 2.
			assertArrayEquals(new Object[] {"'2'!B1", "'2'!B2"}, (Object[]) bean.get("n_codes"));
			assertEquals(1.5, wb.getSheet("Two").getRow(0).getCell(1).getNumericCellValue(), 0);
		}
	}

	/** Writes an empty model and the unit "xl", then runs the unit on the context. */
	private ExtendedOperationUnitBean run(String unit, Map ctx) throws Exception {
		// The descriptor "_model" is an empty Model, and the unit goes under the id "xl", which is
		// why request keys start with "xl.".
		write("_model", "<Model/>");
		write("xl", unit);
		rtx = new DefaultRTXManager(new HashMap(), path -> {
			File f = new File(tmp.getRoot(), path);
			return f.isFile() ? new FileInputStream(f) : null;
		}, tmp.getRoot().getPath());
		return (ExtendedOperationUnitBean) ((RTXOperationUnitService) rtx.getService("xl")).execute(ctx, new HashMap());
	}

	private void write(String id, String text) throws Exception {
		File f = new File(tmp.getRoot(), "WEB-INF/descr/" + id + ".xml");
		// Creates WEB-INF/descr on the first write so that Files.write has a directory to write
		// into.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
