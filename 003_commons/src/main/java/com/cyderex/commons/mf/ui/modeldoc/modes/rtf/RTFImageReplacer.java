/*
 * Turns image placeholders into embedded RTF pictures in two stages. getImageAnnotation builds
 * annotation content of "WRImg:", the image path and picscalex/picscaley control words joined by
 * "|". After the RTF is written, replace rereads it line by line and rewrites each line holding
 * that keyword. It cuts away the annotation wrapper, splits on backslashes and turns each keyword
 * token into a \pict group from computeNewToken: hex for the logo path, raw \bin data otherwise.
 */
package com.cyderex.commons.mf.ui.modeldoc.modes.rtf;

import com.google.common.base.Preconditions;
import com.lowagie.text.Annotation;
import com.cyderex.commons.mf.ui.modeldoc.AbstractModelDocContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

/**
 * Facility class helping to replace image "WRImg:" with actual image code
 */
public class RTFImageReplacer {

	private static final String RTF_IMG_SEP = "|";
	private static final String RTF_IMG_KEYWORD = "WRImg:";

	/**
	 * Replace image "WRImg:" with actual image code starting from the given {@link File} 
	 * 
	 * @param file
	 *            the {@link File}
	 * @throws Exception
	 *             if an exception occurs
	 */
	public static final void replace(File file, RTFCreatorContext context) throws Exception {
		// Uses the same rename-to-backup scheme. On failure the backup is renamed back, otherwise it
		// is deleted in finally.
		File backupFile = new File(file + ".bk");
		// Moving the original aside lets the rewritten content go under its name while the backup
		// is read.
		file.renameTo(backupFile);
		
		InputStream inputStream = null;
		OutputStream outputStream = null;
		
		File destFile = file;
		try {
			inputStream = new FileInputStream(backupFile);
			outputStream = new FileOutputStream(destFile);
			
			// A null encoding means the platform default charset; the iterator strips line
			// terminators, so each line gets a single \n back.
			LineIterator iterator = IOUtils.lineIterator(inputStream, (String)null);
			while (iterator.hasNext()) {
				String line = iterator.nextLine();
				line += "\n";
				
				byte[] newLine = null;
				if (line.indexOf(RTF_IMG_KEYWORD) >= 0) {
					String currentLine = line;
					// Each pass cuts from the first "{\*\atnid " marker up to the next keyword and
					// puts one backslash in its place. The marker lies before the keyword, so each
					// pass removes it and the loop ends. Example: ab{\*\atnid 1}{\*\annotation
					// WRImg:p|picscalex70} becomes ab\WRImg:p|picscalex70}.
					while (currentLine.length() > 0) {
						int index_atnid = currentLine.indexOf("{\\*\\atnid ");
						if (index_atnid < 0) {
							break;
						}
						String previousLine = currentLine.substring(0, index_atnid) + "\\";
						
						String afterNumKey = currentLine.substring(index_atnid);
						int index_ModelImg = afterNumKey.indexOf(RTF_IMG_KEYWORD);
						if (index_ModelImg < 0) {
							break;
						}
						afterNumKey = afterNumKey.substring(index_ModelImg);
						
						previousLine += afterNumKey;
						currentLine = previousLine;
					}
					
					List<Byte> newLineArray = new ArrayList<Byte>();
					// The split drops the backslashes; plain tokens get one put back, except the
					// first token of a line that did not start with one.
					String[] splitInCycle = StringUtils.split(currentLine, '\\');
					for (int i = 0; i < splitInCycle.length; i++) {
						String plainTextStr = splitInCycle[i];
						int index_ModelImg = plainTextStr.indexOf(RTF_IMG_KEYWORD);
						if (index_ModelImg < 0) {
							if (i > 0 || currentLine.startsWith(Character.toString('\\'))) {
								plainTextStr = Character.toString('\\') + plainTextStr;
							}
							byte[] newLine_sub = plainTextStr.getBytes();
							if (newLine_sub != null) {
								for (byte b : newLine_sub) {
									newLineArray.add(b);
								}
							}
						} else {
							// Text before the keyword in this token is dropped; the rest is
							// trimmed and loses one closing brace. Example:
							// WRImg:d.png|picscalex70|picscaley70} yields
							// d.png|picscalex70|picscaley70.
							String afterNumKey = StringUtils.substring(plainTextStr, index_ModelImg+RTF_IMG_KEYWORD.length());
							afterNumKey = afterNumKey.trim();
							afterNumKey = StringUtils.removeEnd(afterNumKey, "}");

							boolean isLogoKey = afterNumKey.startsWith(AbstractModelDocContext.LOGO_IMAGE_LOCAL_PATH + RTF_IMG_SEP);
							List<Byte> newLine_sub = computeNewToken(afterNumKey, context, isLogoKey);
							// A null result from a failed image read removes the placeholder
							// without adding an image.
							if (newLine_sub != null) {
								newLineArray.addAll(newLine_sub);
							}
						}
					}
					
					// Compute the newLine as byte[]
					newLine = new byte[newLineArray.size()];
					for (int i = 0; i < newLine.length; i++) {
						newLine[i] = newLineArray.get(i);
					}
				}

				if (newLine == null) {
					newLine = line.getBytes();
				}
				outputStream.write(newLine, 0, newLine.length);
			}
		} catch (Exception e) {
			// On failure the streams are closed before the partial output is deleted and the
			// backup is renamed back, then the error is rethrown.
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outputStream);
			if (backupFile.exists()) {
				file.delete();
				backupFile.renameTo(file);
			}
			throw e;
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outputStream);
			backupFile.delete();
		}
	}

	/**
	 * tokens[0] is the image path under the input folder and each later token becomes a control
	 * word. For d.png|picscalex70|picscaley70 this gives
	 * {{\pict\pngblip\picscalex70\picscaley70\bin<size> , the raw bytes and }}. The logo form puts
	 * hex text between newlines instead of \bin. Any failure, such as a missing file or an empty
	 * key, is logged and yields null.
	 */
	private static List<Byte> computeNewToken(String afterNumKey, RTFCreatorContext context, boolean isLogoKey) {
		try {
			List<Byte> newLineArray = new ArrayList<Byte>();
			if (isLogoKey) {
				StringBuffer modif = new StringBuffer("{{\\pict\\pngblip");
				
				String[] tokens = StringUtils.split(afterNumKey,RTF_IMG_SEP);
				String imgPath = tokens[0];
				
				File imgFile = new File(context.getInputFolder(), imgPath);
			
				String imgHexadecimal = readImageFileAsHex(imgFile);
				
				for (int i = 1; i < tokens.length; i++) {
					modif.append("\\"+ tokens[i]);
				}
				
				modif.append("\n");
				modif.append(imgHexadecimal);
				
				modif.append("\n");
				
				for (byte b : modif.toString().getBytes()) {
					newLineArray.add(b);
				}
				for (byte b : "}}".getBytes()) {
					newLineArray.add(b);
				}
			} else {
				StringBuffer modif = new StringBuffer("{{\\pict\\pngblip");
				
				String[] tokens = StringUtils.split(afterNumKey,RTF_IMG_SEP);
				String imgPath = tokens[0];
				File imgFile = new File(context.getInputFolder(), imgPath);
				// Read the image data as List<Byte>
				List<Byte> imgBinary = readImageFile(imgFile);
				
				int imgBinarySize = imgBinary.size();
				for (int i = 1; i < tokens.length; i++) {
					modif.append("\\"+ tokens[i]);
				}
				modif.append("\\bin" + imgBinarySize + " ");
				
				for (byte b : modif.toString().getBytes()) {
					newLineArray.add(b);
				}
				newLineArray.addAll(imgBinary);
		
				for (byte b : "}}".getBytes()) {
					newLineArray.add(b);
				}
			}
			return newLineArray;
		} catch (Throwable e) {
			context.logException(e);
			return null;
		}
	}

	/**
	 * Reads the file in 1024-byte chunks into a byte list, whose size becomes the \bin count.
	 */
	private static List<Byte> readImageFile(File imgFile) throws Exception {
		FileInputStream inputStream = null;
		try {
			List<Byte> imgBinary = new ArrayList<Byte>();
			inputStream = FileUtils.openInputStream(imgFile);
			byte[] bytesArr = new byte[1024];
			int readBytes = inputStream.read(bytesArr);
			while (readBytes != -1) {
				for (int i = 0; i < readBytes; i++) {
					imgBinary.add(bytesArr[i]);
				}
				readBytes = inputStream.read(bytesArr);
			}
	
			return imgBinary;
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
	
	/**
	 * Writes each byte as two lowercase hex digits, with a newline after every 32 bytes. read
	 * returns 0 to 255, so byte 10 gives "a", padded to "0a".
	 */
	private static String readImageFileAsHex(File imgFile) throws Exception {
		FileInputStream inputStream = null;
		try {
			StringBuilder hex = new StringBuilder();
			inputStream = FileUtils.openInputStream(imgFile);
			int c = 0;
			int b;
			while((b = inputStream.read()) != -1){
				String hexstring = Integer.toHexString(b);
				if(hexstring.length() == 1) {
					hexstring = "0" + hexstring;
				}
				c += 2;
				Preconditions.checkState(hexstring.length() == 2);
				hex.append(hexstring);
				// Wrap the hex data every 64 characters
				if(c == 64){
					c = 0;
					hex.append("\n");
				}
			}
	
			return hex.toString();
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
	
	
	/**
	 * Builds the placeholder that replace later finds: path d.png with scale 70 gives
	 * WRImg:d.png|picscalex70|picscaley70, stored as the text of an annotation with an empty
	 * title.
	 */
	public static Annotation getImageAnnotation(String localPath,
			float offsetX,
			float offsetY,
			int imageScale,
			int horizontalAlign) throws Throwable {
		String newKey = RTF_IMG_KEYWORD + localPath;
		newKey += "|" +  "picscalex" + imageScale + "|" + "picscaley" + imageScale;
		
		Annotation annotation = new Annotation("", newKey);
		
		return annotation;
	}
}
