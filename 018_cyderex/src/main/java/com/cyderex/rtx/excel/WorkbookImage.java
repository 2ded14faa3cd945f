/*
 * Places one image on a sheet. addToCell resolves the stored value to a BLOB and reads all of its
 * bytes. It then registers them as a workbook picture of the type detected from the leading bytes,
 * anchors the picture's top-left corner at the given cell, and resizes it by the scale set
 * beforehand.
 */
package com.cyderex.rtx.excel;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * An image BLOB (the value of an image or blob cell) drawn over a cell of a sheet, at its own
 * size times the scale. PNG, JPEG, GIF (xlsx only) and BMP are told apart by their first bytes.
 */
public class WorkbookImage {

	private final String value;

	private final RTXManager mgr;

	/**
	 * 1.0 keeps the image's own size. setScale must be called before addToCell to take effect.
	 */
	private double scale = 1.0;

	public WorkbookImage(String value, RTXManager mgr) {
		this.value = value;
		this.mgr = mgr;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void addToCell(int columnIndex, int rowIndex, Sheet sheet, Drawing drawing) throws IOException, RTXException {
		RTXBLOBData blob = BLOBHelper.getRTXBLOBData(value, mgr);
		if (blob == null) {
			throw new RTXException("No image for the value " + value);
		}
		byte[] data;
		InputStream in = blob.openFileInputStream();
		try {
			data = IOUtils.toByteArray(in);
		} finally {
			// The stream is closed even when reading fails, and errors on closing are ignored.
			IOUtils.closeQuietly(in);
		}
		Workbook wb = sheet.getWorkbook();
		int index = wb.addPicture(data, getPictureType(data));
		ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
		anchor.setCol1(columnIndex);
		anchor.setRow1(rowIndex);
		Picture picture = drawing.createPicture(anchor, index);
		// resize scales relative to the picture's own dimensions, so 0.5 draws it at half its
		// width and height.
		picture.resize(scale);
	}

	private static int getPictureType(byte[] data) throws RTXException {
		if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
			return Workbook.PICTURE_TYPE_PNG;
		}
		if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
			return Workbook.PICTURE_TYPE_JPEG;
		}
		if (data.length > 2 && data[0] == 'B' && data[1] == 'M') {
			return Workbook.PICTURE_TYPE_DIB;
		}
		if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
			return org.apache.poi.xssf.usermodel.XSSFWorkbook.PICTURE_TYPE_GIF;
		}
		// Data matching none of the signatures, including input too short to test, is rejected.
		throw new RTXException("Unsupported image format");
	}
}
