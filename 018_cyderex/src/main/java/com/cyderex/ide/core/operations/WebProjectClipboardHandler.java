/*
 * Limits what is copied from the web project element to a fixed list of deployment attributes,
 * built once into general descriptors when the class loads. The model documentation questions for
 * the project get constant answers: a standard sheet only, it holds other main models, and it has
 * no diagram.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.sheets.WebMLDocSheet;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Clipboard handler of the web project. A deployment configuration sets the attributes of
 * {@link #ATTRIBUTES_FOR_DEPLOYMENT_CONFIGURATION} on the web project when it is loaded. The model
 * documentation starts from the project's sheet (no diagram), which lists the views it holds.
 */
public class WebProjectClipboardHandler extends AbstractWebMLElementClipboardHandler implements ModelDocSheetProvider {

	/** The attributes a deployment configuration sets. */
	public static final List<String> ATTRIBUTES_FOR_DEPLOYMENT_CONFIGURATION = Collections.unmodifiableList(Arrays.asList(
			"serverName", "httpPort", "httpsPort", "outputPath", "sessionTimeout",
			"maxUploadFileSize", "defaultApplicationEncoding", "defaultServerEncoding", "useAbsoluteURL", "useDefaultURLEncoding",
			"enableBrowserIntegration", "enableInspectElements", "bundleStoreType", "db:bundleRefreshTimeout", "jobStoreType",
			"db:jobDatabase", "db:jobSchema", "db:jobTablePrefix", "db:clusteredJobStore", "jobGroupName",
			"threadPoolSize"));

	/**
	 * Filled only by the static block and shared by all instances; entries keep the order of the
	 * name list.
	 */
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	static {
		for (String name : ATTRIBUTES_FOR_DEPLOYMENT_CONFIGURATION) {
			// Names with a namespace prefix, such as "db:jobDatabase", are used as they stand for
			// both the attribute name and the label.
			ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(name, name, ModelDocAttributeType.GENERAL,
					GENERAL_PROPERTY_TYPE));
		}
	}

	public WebProjectClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers) {
		super(handlers, IWebProject.class);
	}

	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		// The shared list itself is returned, so every caller sees the same descriptors.
		return ATTRIBUTES_TO_COPY;
	}

	public ModelDocSheet createModelDocSheet(IMFElement model, String id, IModelDocContext context,
			DocSheetKind sheetKind) {
		// Any other sheet kind yields null, so the project gets only its standard sheet.
		if (ModelDocSheet.STANDARD_SHEET_KIND.equals(sheetKind)) {
			return new WebMLDocSheet(model, id, context);
		}
		return null;
	}

	public boolean canContainOtherMainModel() {
		// Constant, unlike the per-type flag of WebMLDocElementClipboardHandler.
		return true;
	}

	public boolean hasDiagram() {
		// No diagram is drawn for the project, so the two methods below give fixed empty answers
		// as well.
		return false;
	}

	public boolean showLinksInDiagram(IMFElement model) {
		return false;
	}

	public Collection<? extends IMFElement> getDiagramChildren(IMFElement model, IMFElement container) {
		// Immutable and empty whatever the arguments.
		return Collections.emptySet();
	}
}
