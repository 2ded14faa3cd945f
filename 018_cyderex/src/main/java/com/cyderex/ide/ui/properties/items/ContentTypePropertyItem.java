/*
 * Backs a combo box for an element's content-type attribute, whose choices depend on the element's
 * type attribute. refresh reads the type shared by the selected models and fills the combo from
 * newline-separated MIME lists in the plugin preferences, enabling it only when that list is not
 * empty. A "Browse MIME Types" hyperlink offers the mime-mapping entries of the project's web.xml
 * in a selection dialog and writes the chosen type back through the property section.
 * updateHyperLinksStatus must run before the link is used, because it locates web.xml and stores
 * it in webXml, which performExtLink reads.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WRVariablesUtils;
import com.cyderex.ide.ui.properties.AbstractWebMLPropertySection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.xml.sax.SAXException;

public class ContentTypePropertyItem extends ComboPropertyItem {

	/**
	 * List entry for the browse dialog; equality, hash code and ordering use only value, so an
	 * item built with null extensions matches the listed item of the same type, while compareTo
	 * ignores case and equals does not.
	 */
	public static class MIMETypeItem implements Comparable<MIMETypeItem> {

		private String value;

		private String extensions;

		public MIMETypeItem(String value, String extensions) {
			this.value = value;
			this.extensions = extensions;
		}

		@Override
		public String toString() {
			// Gives the dialog label, e.g. value "image/png" with extensions "[*.png]" shows as
			// "image/png   [*.png]".
			return value + "   " + extensions;
		}

		@Override
		public int hashCode() {
			return value.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof MIMETypeItem)) {
				return false;
			}
			return value.equals(((MIMETypeItem) obj).value);
		}

		@Override
		public int compareTo(MIMETypeItem o) {
			return value.compareToIgnoreCase(o.value);
		}

	}

	private String attrName;

	private String typeAttrName;

	/**
	 * When false the combo is never editable and an error icon and tooltip are registered for
	 * invalid values.
	 */
	private boolean accectCustomValues;

	protected ImageHyperlink extLink;

	/**
	 * Set by updateHyperLinksStatus and read by performExtLink; null means no web.xml was found.
	 */
	private File webXml;

	public ContentTypePropertyItem(String attrName, String typeAttrName,
			String labelText, int externalEditorsCount,
			boolean accectCustomValues) {
		super(attrName, labelText, externalEditorsCount, false);
		this.accectCustomValues = accectCustomValues;
		this.attrName = attrName;
		this.typeAttrName = typeAttrName;
		// The error icon is only registered for fixed-choice items; a label "Content Type" gives
		// the tooltip "Invalid content type".
		if (!accectCustomValues) {
			registerIconImage(Status.ERROR,
					MFImages.get(MFImages.Key.ERROR_OVR));
			registerIconToolTipText(Status.ERROR,
					"Invalid " + labelText.toLowerCase());
		}
	}

	/**
	 * Only blob, url, string and text carry content types; null and any other type return false.
	 */
	public static boolean supportContentTypes(String type) {
		if (type == null) {
			return false;
		} else if (!type.equals("blob") && !type.equals("url")
				&& !type.equals("string") && !type.equals("text")) {
			return false;
		}
		return true;
	}

	/**
	 * The first entry is always the blank choice; e.g. a blob preference "image/png\nimage/gif"
	 * gives {"", "image/png", "image/gif"}, and text shares the string preference key through the
	 * final else branch.
	 */
	public final static String[] getAvailableContentTypes(String currentType) {
		String[] items = { "" };
		if (currentType != null && supportContentTypes(currentType)) {
			String mimeTypes = "";
			if (currentType.equals("blob")) {

				mimeTypes = WRUIPlugin
						.getDefault()
						.getPreferenceStore()
						.getString(
								"MODELING_BLOB_MIME_TYPES");
			} else if (currentType.equals("url")) {
				mimeTypes = WRUIPlugin
						.getDefault()
						.getPreferenceStore()
						.getString(
								"MODELING_URL_MIME_TYPES");

			} else {
				mimeTypes = WRUIPlugin
						.getDefault()
						.getPreferenceStore()
						.getString(
								"MODELING_STRING_MIME_TYPES");

			}
			// commons-lang split treats adjacent separators as one, so blank lines add no empty
			// entries and an empty preference yields only the blank choice.
			String[] types = StringUtils.split(mimeTypes, "\n");
			String[] values = new String[types.length + 1];
			values[0] = "";
			for (int i = 0; i < types.length; ++i) {
				values[i + 1] = types[i];
			}
			items = values;
		} else {
			items = new String[] { "" };
		}
		return items;
	}

	public final String getCommonType(List<IMFElement> models) {
		return AbstractWebMLPropertySection
				.getCommonValue(models, typeAttrName);
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		CCombo2 combo = (CCombo2) ctrl;
		String currentType = getCommonType(models);
		String currentContentType = "";
		String[] items = getAvailableContentTypes(currentType);
		// More than one entry means the type supports content types and has configured choices;
		// otherwise the combo is disabled and read-only.
		if (items.length > 1) {
			setEnabled(true);
			combo.setEditable(accectCustomValues);
			currentContentType = AbstractWebMLPropertySection.getCommonValue(
					models, attrName);
			setItems(items, currentContentType, "", "");
		} else {
			setEnabled(false);
			combo.setEditable(false);
			// The last argument is "<Different Values>" only when both model and common type are
			// null, otherwise the type name or "".
			setItems(
					items,
					currentContentType,
					"",
					model == null && currentType == null ? "<Different Values>"
							: Strings.nullToEmpty(currentType));
		}
		// Free-text combos accept any value, so their text colour and error status are reset on
		// each refresh.
		if (accectCustomValues) {
			combo.setTextForeground(combo.getForeground());
			setErrorStatus((String) null);
		}
	}

	public void updateHyperLinksStatus(IMFRootElement rootElement) {
		// Cleared first so a web.xml from an earlier root element is never reused; no lookup
		// happens when the link was not created.
		webXml = null;
		if (extLink != null) {
			webXml = getWebXml(rootElement);
			extLink.setEnabled(webXml != null);
		}
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		// Only index 0 gets the browse link; other indexes get a blank hyperlink from the
		// superclass.
		if (index == 0) {
			extLink = createImageHyperlink(parent, propSection,
					"Browse MIME Types",
					MFImages.get(MFImages.Key.BROWSE),
					MFImages.get(MFImages.Key.BROWSE_DIS));
			extLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					List<IMFElement> models = propSection.getModels();
					performExtLink(models, propSection);
				}
			});
			return extLink;
		}
		return super.createBlankImageHyperlink(parent, propSection);
	}

	private void performExtLink(final List<IMFElement> models,
			final MFPropertySection propSection) {
		// With no web.xml located, clicking the link does nothing.
		if (webXml == null) {
			return;
		}
		final Document doc;
		try {
			SAXReader reader = new SAXReader();
			// external entities and DTDs are not resolved while reading web.xml
			try {
				reader.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				reader.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
				reader.setFeature(
						"http://apache.org/xml/features/nonvalidating/load-external-dtd",
						false);
			} catch (SAXException e) {
				// the parser does not know the feature: read with its defaults
			}
			doc = reader.read(webXml);
		} catch (DocumentException e) {
			// A parse failure is logged and no dialog is shown.
			WRUIStartupPlugin.logException(e,
					"Unable to parse the file: " + webXml.getAbsolutePath(),
					"com.cyderex.commons.db");
			return;
		}
		// Matching by local-name() finds entries whether or not web.xml declares a namespace.
		List<Element> mimeMappings = doc
				.selectNodes("//*[local-name() = 'mime-mapping']");
		MultiValueMap multiMap = new MultiValueMap();
		List<String> valueList = new ArrayList<String>();
		// Only the first mapping of each MIME type is kept, so every type lists exactly one
		// extension; with text/html mapped to htm and then html, only "*.htm" appears.
		for (Element mimeMapping : mimeMappings) {
			String mimeType = mimeMapping.valueOf("*[local-name() = 'mime-type']");
			if (valueList.contains(mimeType)) {
				continue;
			}
			String extension = mimeMapping
					.valueOf("*[local-name() = 'extension']");
			multiMap.put(mimeType, "*." + extension);
			valueList.add(mimeType);
		}
		final List<MIMETypeItem> mimeTypes = new ArrayList<MIMETypeItem>();
		for (int i = 0; i < valueList.size(); i++) {
			String mimeType = valueList.get(i);
			@SuppressWarnings("unchecked")
			List<String> exts = (List<String>) multiMap.get(mimeType);
			Collections.sort(exts, String.CASE_INSENSITIVE_ORDER);
			MIMETypeItem item = new MIMETypeItem(mimeType, "["
					+ StringUtils.join(exts, ", ") + "]");
			mimeTypes.add(item);
		}
		// Sorted case-insensitively by MIME type, independent of document order.
		Collections.sort(mimeTypes);

		Display display = Workbenches.getActiveShell().getDisplay();
		// The dialog is opened later on the UI thread, after the hyperlink event has returned.
		display.asyncExec(new Runnable() {

			@Override
			public void run() {
				ListSelectionDialog dialog = new ListSelectionDialog(
						Workbenches.getActiveShell(), mimeTypes, true);
				dialog.setLabelProvider(new LabelProvider());
				dialog.setTitle("MIME Type Selection");
				dialog.setDescription("Select one of the available MIME types:");
				// The current value is read when the dialog opens; preselection works because
				// MIMETypeItem equality ignores the extensions.
				String currentSelection = AbstractWebMLPropertySection
						.getCommonValue(models, attrName);
				if (!StringUtils.isBlank(currentSelection)) {
					dialog.setInitialSelections(new Object[] { new MIMETypeItem(
							currentSelection, null) });
				}
				if (dialog.open() == Window.OK) {
					MIMETypeItem selectedMimeType = (MIMETypeItem) dialog
							.getFirstResult();
					// The chosen type is written to attrName with an undo label of "Change " plus
					// the item label.
					if (selectedMimeType != null) {
						propSection.valueChanged(attrName,
								selectedMimeType.value, "Change "
										+ getLabelText());
					}
				}

			}
		});
	}

	private File getWebXml(IMFRootElement rootElement) {
		if (rootElement == null) {
			return null;
		}
		String relPath = "WEB-INF" + SystemUtils.FILE_SEPARATOR + "web.xml";
		IProject wsProject = MFPlugin.getDefault().getFile(rootElement)
				.getProject();
		File webXml = new File(wsProject.getLocation().toFile(), "WebContent"
				+ SystemUtils.FILE_SEPARATOR + relPath);
		if (webXml.exists()) {
			return webXml;
		}
		String outputPath = rootElement.valueOf("@outputPath");
		File deployFolder = new File(WRVariablesUtils.resolveVariables(
				outputPath, (IWebProject) rootElement));
		webXml = new File(deployFolder, relPath);
		if (webXml.exists()) {
			return webXml;
		}
		return null;
	}

}
