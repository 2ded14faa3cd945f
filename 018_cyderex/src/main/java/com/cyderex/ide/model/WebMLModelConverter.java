/*
 * Converter for the webml model: passes its processing instruction and model id to the superclass
 * and supplies a single converter step at version 1.0.0. Two static helpers work on raw dom4j
 * documents: computeControlValue derives a Base64 value from the web model's base version,
 * database urls and site view names, and updateControlCode writes it into the WebModel's control
 * attribute. isMultiFileProject decides the storage layout by a folder test.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.AbstractMFModelConverter;
import com.cyderex.commons.startup.commons.Pair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;
import org.eclipse.core.resources.IFile;

/**
 * Converter of the web project model ("webml"): the versions of the model, whether a project is
 * stored in several files, and the control value of the web model.
 */
public class WebMLModelConverter extends AbstractMFModelConverter {

	public static final String PROCESSING_INSTRUCTION = "webml";

	/**
	 * Version {@link #PROCESSING_INSTRUCTION}.
	 */
	public static final String FIRST_CONVERTER_VERSION = "1.0.0";

	/**
	 * Protected; WebMLModelInitializer, in the same package, creates the instance it registers.
	 */
	protected WebMLModelConverter() {
		super(PROCESSING_INSTRUCTION, IWebMLElement.MODEL_ID);
	}

	protected List<SubModelConverter> createConverters() {
		List<SubModelConverter> converters = new ArrayList<SubModelConverter>();
		converters.add(new EmptyConverter(FIRST_CONVERTER_VERSION));
		return converters;
	}

	/**
	 * A project is stored in several files when its Model folder lies beside the model file.
	 */
	public boolean isMultiFileProject(IFile projectFile) {
		// A null file gives false; otherwise the answer is whether a folder named Model exists in
		// the container holding the file.
		return projectFile != null && projectFile.getParent().getFolder(new org.eclipse.core.runtime.Path("Model")).exists();
	}

	/**
	 * The control value of the web model of the document and the WebModel element that carries
	 * it (null when the document has no web model). The value joins the base version of the web
	 * model, the url of each database and the name of each site view, in document order, and
	 * encodes them in Base64, as the single-file export computes it.
	 */
	public static Pair<String, Element> computeControlValue(Document doc) {
		Element root = doc.getRootElement();
		// The root may itself be the WebModel or hold it as a direct child; a WebModel deeper down
		// is not found.
		Element webModel = root == null ? null : "WebModel".equals(root.getQualifiedName()) ? root : root.element("WebModel");
		if (webModel == null) {
			return null;
		}
		List<String> args = new ArrayList<String>();
		args.add(webModel.attributeValue("baseVersion", ""));
		// DataModel is looked up under the root, whichever element the root is.
		Element dataModel = root.element("DataModel");
		if (dataModel != null) {
			// dom4j QNames compare by namespace URI and local name, so the prefix used in the file
			// does not matter.
			for (Object db : dataModel.elements(QName.get("Database", "db", "http://www.cyderex.com/2006/WebML/Database"))) {
				args.add(((Element) db).attributeValue("url", ""));
			}
		}
		for (Object siteView : webModel.elements("SiteView")) {
			args.add(((Element) siteView).attributeValue("name", ""));
		}
		try {
			// A character outside ASCII becomes '?' here. Example: baseVersion 1, one database url
			// u and one site view sv join to 1usv, encoded as MXVzdg==.
			String value = new String(StringUtils.join(args, "").getBytes("ASCII"));
			return new Pair<String, Element>(new String(Base64.encodeBase64(value.getBytes("ISO-8859-1")), "ISO-8859-1"),
					webModel);
		} catch (UnsupportedEncodingException e) {
			// Both charsets are ones every Java platform must support.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets the control value of the web model of the document.
	 */
	public static void updateControlCode(Document doc) {
		Pair<String, Element> pair = computeControlValue(doc);
		if (pair != null) {
			// Overwrites an existing control attribute; a document without a WebModel is left
			// untouched.
			pair.second.addAttribute("control", pair.first);
		}
	}
}
