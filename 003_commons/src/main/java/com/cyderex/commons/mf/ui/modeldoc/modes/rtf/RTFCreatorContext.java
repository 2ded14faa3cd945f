package com.cyderex.commons.mf.ui.modeldoc.modes.rtf;

import com.lowagie.text.Annotation;
import com.lowagie.text.Document;
import com.lowagie.text.Element;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Provides contextual data to improve the RTF creation
 */
public class RTFCreatorContext {

	public static final float BASE_INDENT = 5;
	
	/**
	 * The {@link File} object locating the root folder of the project, in which the model doc document and the relative enabled media resources are stored
	 */
	protected final File inputFolder;
	
	/**
	 * The folder containing the model doc XML files
	 */
	private final File modelDocXMLFolder;

	/**
	 * The diagram exporting format extension
	 */
	protected final String diagramExtension;
	
	/**
	 * The creator object, used to log exceptions
	 */
	protected final RTFCreator creator;

	/**
	 * The maximum diagram image width
	 */
	protected final int maxDiagramFileWidth;
	
	private final String sourceFileName;

	/**
	 * The constructor of the RTFCreatorContext. Initializes the attributes with the given objects
	 *
	 * @param inputFolder the {@link File} locating the project
	 * @param diagramExtension the diagram exporting format extension
	 * @param maxDiagramFileWidth the maximum image width
	 * @param creator the creator object, used to log exceptions
	 * @param modelDocXMLFolderName the name of the model doc XML folder, relative to the input folder
	 * @param sourceFileName the source file name
	 */
	public RTFCreatorContext(
			File inputFolder, 
			String diagramExtension, 
			int maxDiagramFileWidth, 
			RTFCreator creator, 
			String modelDocXMLFolderName,
			String sourceFileName) {
		this.creator = creator;
		this.inputFolder = inputFolder;
		// The XML folder is resolved once, relative to the input folder.
		this.modelDocXMLFolder = new File(inputFolder, modelDocXMLFolderName);
		this.diagramExtension = diagramExtension;
		this.maxDiagramFileWidth = maxDiagramFileWidth;
		this.sourceFileName = sourceFileName;
	}
	
	/**
	 * Gets the input folder
	 * 
	 * @return the input folder {@link File}
	 */
	public File getInputFolder() {
		return inputFolder;
	}

	/**
	 * Returns the image annotation of the diagram with the given id
	 * 
	 * @param id
	 *            the diagram id
	 * @param document
	 *            the {@link Document}
	 * @return the diagram annotation, or <code>null</code> if the diagram file does not exist
	 */
	public Element getDiagram(String id, Document document) {
		try {
			// The path is relative to the input folder. It is both checked here and embedded in
			// the placeholder, and RTFImageReplacer resolves it against the same folder.
			String localPath = "diagram/" + id + "." + diagramExtension;
			File imgFile = new File(inputFolder, localPath);
			// A missing diagram yields null rather than an error, so callers must accept null.
			if (!imgFile.isFile()) {
				return null;
			}
			float pageWidth = document.getPageSize().getWidth();
			pageWidth -= document.leftMargin() + document.rightMargin();

			// Scale the diagram to the printable page width, at most 70%
			float imgWidth = maxDiagramFileWidth;
			// Example: a 595-point page with 36-point margins on each side leaves 523; with a
			// maximum width of 1000 that gives 52.3%. The result is capped at 70 and later
			// truncated to 52. If the width is 0, the float division gives Infinity, so the cap of
			// 70 applies.
			float percent = pageWidth * 100 / imgWidth;
			
			Annotation annotation = getImageAnnotation(localPath, 0, 0, Math.min(70, percent), 1);
			
			return annotation;
		} catch (Throwable e) {
			// Any Throwable is logged and turned into null, so one failing diagram does not abort
			// the whole document.
			creator.logException(e);
			return null;
		}
	}

	/**
	 * Returns the image annotation of the icon referenced by the "img" attribute
	 * 
	 * @param element
	 *            the element holding the "img" attribute
	 * @return the icon annotation, or <code>null</code> if the attribute is blank
	 */
	public Annotation getIcon(org.dom4j.Element element) {
		try {
			String imgAttrValue = element.valueOf("@img");
			if (StringUtils.isBlank(imgAttrValue)) {
				return null;
			}

			// The img value is used as a path relative to the input folder. Only the 70% scale
			// ends up in the placeholder key.
			return getImageAnnotation(imgAttrValue, 0, -2, 70, 0);
		} catch (Throwable e) {
			creator.logException(e);
			return null;
		}
	}

	/**
	 * The percent is truncated to an int, so 52.9 becomes 52. Failures are logged and return null.
	 */
	protected final Annotation getImageAnnotation(String localPath, float offsetX, float offsetY, float percent, int alignment) {
		try {
			return RTFImageReplacer.getImageAnnotation(localPath, offsetX, offsetY, (int) percent, alignment);
		} catch (Throwable e) {
			creator.logException(e);
			return null;
		}
	}

	public File getModelDocXMLFolder() {
		return modelDocXMLFolder;
	}

	public String getSourceFileName() {
		return sourceFileName;
	}
	
	public final void logException(Throwable exception){
		creator.logException(exception);
	}
}
