/*
 * Collects ModelDocSheet pages and writes each one to its own compact XML file in a target
 * directory, in the order the pages were added. writeToFile is also used by ModelDocAppendix.
 * getComment gathers a model's distinct non-blank comments by evaluating each comment type's XPath
 * against the model.
 */
package com.cyderex.commons.mf.modeldoc;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public final class ModelDoc {

	public final IGenerationMode mode;
	public final String projectRevision;

	private final List<ModelDocSheet> pages = new ArrayList<ModelDocSheet>();

	public static boolean ENABLE_DESCRIPTION = true;

	/**
	 * The title argument is not kept, and a null revision is stored as an empty string.
	 */
	public ModelDoc(String title, String projectRevision, IGenerationMode mode) {
		this.projectRevision = StringUtils.defaultString(projectRevision);
		this.mode = mode;
	}

	public void addModelDocSheet(ModelDocSheet page) {
		pages.add(page);
	}

	public List<File> createPages(File targetDir) {
		targetDir.mkdirs();
		List<File> tempFiles = new ArrayList<File>();
		for (ModelDocSheet page : pages) {
			Element modelDocPage = page.createElement();
			// A sheet whose createElement returns null gets no file. The file name comes from the
			// root's id attribute, so id "A1" gives ModelDoc_A1.xml, and two sheets with the same
			// id write the same file.
			if (modelDocPage != null) {
				String modelDocPageId = modelDocPage.valueOf("@id");
				File file = new File(targetDir, "ModelDoc_" + modelDocPageId + ".xml");
				// Needed when the id contains a path separator, which puts the file in a
				// subdirectory of targetDir.
				file.getParentFile().mkdirs();
				writeToFile(file, modelDocPage);
				tempFiles.add(file);
			}
		}
		return tempFiles;
	}

	/**
	 * Serialises into memory first and writes the trimmed text in one go. Any Throwable is only
	 * logged, so callers still list the file even when writing failed.
	 */
	public static final void writeToFile(File file, Element modelDocPage) {
		try {
			StringWriter stringWriter = new StringWriter();
			@SuppressWarnings("restriction")
			OutputFormat outFormat = OutputFormat.createCompactFormat();
			outFormat.setEncoding("UTF-8");
			@SuppressWarnings("restriction")
			XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
			// Characters above 127 are written as numeric character references, which keeps the
			// output pure ASCII whatever default charset writeStringToFile uses.
			xmlWriter.setMaximumAllowedCharacter(127);
			xmlWriter.write(modelDocPage);
			xmlWriter.flush();
			xmlWriter.close();
			FileUtils.writeStringToFile(file, stringWriter.toString().trim());
		} catch (Throwable th) {
			Logs.logError(th, MFPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Works through the types in list order. A whitespace-only result is dropped, and text already
	 * seen is skipped, so if types A and B both yield "Note" there is one entry, tagged A.
	 */
	public static final List<Item.ItemCommentData> getComment(IMFElement model, List<Item.ItemCommentDataType> commentDataTypes) {

		IMFRootElement rootElement = model.getRootElement();

		List<Item.ItemCommentData> dataList = new ArrayList<Item.ItemCommentData>();
		Set<String> allComments = new HashSet<>();

		for (Item.ItemCommentDataType type : commentDataTypes) {

			// Wrapping the path in string() makes it yield the text of the first match, or an
			// empty string when nothing matches, never a node list.
			String comment = StringUtils.defaultIfEmpty(model.valueOf("string(" + type.getCommentXPath(rootElement) + ")"), "");
			comment = StringUtils.isWhitespace(comment) ? "" : comment;
			if (StringUtils.isNotBlank(comment) && !allComments.contains(comment)) {
				dataList.add(new Item.ItemCommentData(comment, type));
				allComments.add(comment);
			}
		}
		return dataList;
	}

}
