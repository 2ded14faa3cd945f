/*
 * Shows an element's output path attribute in a text field that cannot be edited directly. A
 * browse link opens OutputPathDialog seeded with the current value, and a clear link sets the
 * attribute to the empty string; both write through propSection.valueChanged under a "Change" or
 * "Clear" label. refresh copies the attribute into the field and enables the clear link only when
 * there is a path to clear.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.ui.dialogs.OutputPathDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class OutputPathPropertyItem extends AbstractPropertyItem {

	private String attrName;
	/**
	 * Kept as a field because refresh toggles it; refresh relies on the index 1 link having been
	 * created.
	 */
	private ImageHyperlink clearLink;

	public OutputPathPropertyItem(String attrName, String labelText, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		this.attrName = attrName;
	}
	
	@Override
	protected final Control createPropertyControl(Composite parent, 
												  final MFPropertySection propSection) {
		Text pathText = propSection.getWidgetFactory().createText(parent, "");
		return pathText;
	}
	
	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// The argument is ignored and the field is always disabled, so the value changes only
		// through the two links.
		super.setEnabledCtrl(false);
	}
	
	@Override
	protected final ImageHyperlink createImageHyperlink(Composite parent, 
			final MFPropertySection propSection, int index) {
		// Index 1 is the clear link and index 0 the browse link; any other index gets no link.
		if (index == 1) {
			clearLink = createClearHyperlink(parent, propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					propSection.valueChanged(attrName, "", "Clear " + 
								getLabelText());
				}
			});
			return clearLink;
		} else if (index == 0) {
			final ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					IMFElement model = propSection.getSingleModel();
					if (model == null) {
						return;
					}
					OutputPathDialog dialog = new OutputPathDialog(
					editLink.getShell(), model.valueOf('@' + attrName));
					if (dialog.open() == OutputPathDialog.OK) {
						String path = (String) dialog.getFirstResult();
						propSection.valueChanged(attrName, path, "Change " + 
								getLabelText());
					}
				}
			});
			return editLink;
		} 
		return null;
	}
	
	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		String outputPath = model.valueOf('@' + attrName);
		String displayPath = outputPath;
		// A positive width shortens long paths for display, e.g. width 20 turns a 30-character
		// path into 17 characters plus "...".
		if (WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
			displayPath = StringUtils.abbreviate(displayPath,
					WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
		}
		((Text) ctrl).setText(displayPath);
		// Decided from the full attribute value, not the shortened text.
		boolean clearEnabled = !outputPath.equals("");
		clearLink.setEnabled(clearEnabled);
	}
		
}
