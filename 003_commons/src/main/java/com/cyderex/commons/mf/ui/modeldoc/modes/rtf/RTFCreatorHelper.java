package com.cyderex.commons.mf.ui.modeldoc.modes.rtf;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Section;
import com.lowagie.text.rtf.style.RtfParagraphStyle;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreatorHelper;

import java.io.File;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Facility class providing constant and methods to create an RTF file
 */
public class RTFCreatorHelper {

	/**
	 * Each constant's value is written as a single character in 17-point Helvetica. decimalText
	 * holds the same value as decimal digits.
	 */
	public static enum FooChars {
		FOO_CHAR_01(9025),
		FOO_CHAR_02(9026),
		FOO_CHAR_03(9027),
		FOO_CHAR_04(9028),
		FOO_CHAR_05(9029),
		FOO_CHAR_06(9030),
		FOO_CHAR_07(9031),
		;
		
		public final int decimalValue;
		
		public final String decimalText;

		private FooChars(int decimalValue) {
			this.decimalValue = decimalValue;
			this.decimalText = Integer.toString(decimalValue);
		}
		
		public final Chunk createFooChunk(){
			// The char cast keeps the value unchanged because every constant is below 65536.
			return new Chunk(new String(new char[]{(char)decimalValue}), FontFactory.getFont(FontFactory.HELVETICA, 17, Font.NORMAL));
		}
	}

	/**
	 * Utility method which creates the RTF file from the given {@link Element}
	 * 
	 * @param inputFolder
	 *            the {@link File} locating the RTF file destination folder
	 * @param outputFile
	 *            the destination {@link File}
	 * @param rootElement
	 *            the {@link Element} to convert
	 * @param diagramExtension
	 *            the diagram extension
	 * @param maxDiagramFileWidth
	 *            the diagram maximum file width
	 * @param generationDocInfo
	 *            the documentation information
	 * @param monitor
	 *            the {@link IProgressMonitor}
	 * @throws Exception
	 *             if an exception occurs
	 */
	public static final void createRTF(File inputFolder, File outputFile, Element rootElement, String diagramExtension, int maxDiagramFileWidth, String projectVersion, String creationDate, String companyName, GenerationDocInfo generationDocInfo, String creatorValue, String modelId, String modelDocXMLFolderName, String modelDocStyleFolderName, Map<String, Item.ItemCommentDataType> commentDataTypesMap, IProgressMonitor monitor, Writer log, Class<? extends RTFCreator> creatorClass) throws Exception {
		
		// Create the RTF Creator
		Constructor<RTFCreator> ctr = (Constructor<RTFCreator>) creatorClass.getConstructor(Writer.class);
		// creatorClass must declare a public constructor taking a Writer. Otherwise getConstructor
		// throws NoSuchMethodException.
		RTFCreator creator = ctr.newInstance(log);

		// Dump the original root element
		if (PDFCreatorHelper.WRITE_TEMP_XML_FILE) {
			// Dump failures are only printed, so debug output never stops generation. The file
			// uses the platform default encoding.
			try {
				File rootElementRealXMLFile = new File(inputFolder, "output/RootElementOriginal.xml");
				rootElementRealXMLFile.getParentFile().mkdirs();
				FileUtils.writeStringToFile(rootElementRealXMLFile, PDFCreatorHelper.serializeXML(rootElement, true, null));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		// Customize creator
		creator.setCommentDataTypesMap(commentDataTypesMap);
		
		// Build the unique Document to create
		creator.modifyRootElement(rootElement);
		
		// This second dump runs after modifyRootElement, so it shows the tree as changed by the
		// creator. The comment data types map is set before that call so the modification can use
		// it.
		if (PDFCreatorHelper.WRITE_TEMP_XML_FILE) {
			try {
				File rootElementNodesFixedXMLFile = new File(inputFolder, "output/RootElement.xml");
				rootElementNodesFixedXMLFile.getParentFile().mkdirs();
				FileUtils.writeStringToFile(rootElementNodesFixedXMLFile, PDFCreatorHelper.serializeXML(rootElement, true, null));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		// Create the RTF Document
		creator.createRTF(inputFolder, outputFile, rootElement, diagramExtension, maxDiagramFileWidth, generationDocInfo.getTitle(), projectVersion, creationDate, companyName, generationDocInfo, creatorValue, modelId, modelDocXMLFolderName,  modelDocStyleFolderName, monitor);
	}
	
	/**
	 * Maps depth 0, 1 and 2 to the heading 1, 2 and 3 styles. Any deeper section uses 8-point
	 * Helvetica.
	 */
	public static final Font computeFontFor(Section section) {
		int numberDepth = section.getDepth();
		switch (numberDepth) {
		case 0:
			return FONT_14;
		case 1:
			return FONT_12;
		case 2:
			return FONT_10;
		default:
			return FONT_8;
		}
	}

		
	/**
	 * FONT_HIDDEN is Helvetica at size 1.
	 */
	public static final Font FONT_HIDDEN = FontFactory.getFont(FontFactory.HELVETICA, 1, Font.NORMAL);
	public static final Font FONT_8 = FontFactory.getFont(FontFactory.HELVETICA, 8, Font.NORMAL);
	public static final Font FONT_9 = FontFactory.getFont(FontFactory.HELVETICA, 9, Font.NORMAL);
	/**
	 * These three are RtfParagraphStyle instances, so text set in them carries the RTF heading
	 * styles rather than a plain font.
	 */
	public static final Font FONT_10 = RtfParagraphStyle.STYLE_HEADING_3;
	public static final Font FONT_12 = RtfParagraphStyle.STYLE_HEADING_2;
	public static final Font FONT_14 = RtfParagraphStyle.STYLE_HEADING_1;
	public static final Font FONT_8_ITALIC = FontFactory.getFont(FontFactory.HELVETICA, 8, Font.ITALIC);
	public static final Font FONT_8_BOLD = FontFactory.getFont(FontFactory.HELVETICA, 8, Font.BOLD);

	/**
	 * This is the same object as FONT_8, not a copy.
	 */
	public static final Font COMMENT_FONT = FONT_8;
}
