/*
 * Shows an XSD type name stored in a model attribute in a disabled text field, with one link that
 * opens a type chooser and one that clears the value. The chooser can be seeded with a schema
 * file, found by evaluating schemaExpr against the model and resolving the result under the
 * project's WebContent folder. refresh only reformats the stored value for display. The clear link
 * is enabled while the item is editable and the field is non-empty.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.ui.dialogs.XSDTypeChooser;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class XSDTypePropertyItem extends AbstractPropertyItem {

	private final String attrName;
	/**
	 * Expression evaluated on the selected model to get a schema path; when blank, the chooser
	 * gets no schema file.
	 */
	private final String schemaExpr;
	private ImageHyperlink clearLink;

	public XSDTypePropertyItem(String attrName, String label, String schemaExpr,
	        int externalEditorsCount) {
		super(label, externalEditorsCount);
		this.attrName = attrName;
		this.schemaExpr = schemaExpr;
	}

	private void browse(final MFPropertySection propSection) {
		// The schema lookup and the whole dialog run with the busy cursor on the active shell's
		// display, and any failure is shown in an error dialog.
		BusyIndicator.showWhile(Workbenches.getActiveShell().getDisplay(), new Runnable() {
			public void run() {
				try {
					IMFElement model = propSection.getSingleModel();
					if (model == null) {
						return;
					}
					IFile schemaFile = null;
					if (StringUtils.isNotBlank(schemaExpr)) {
						String schemaFilePath = model.valueOf(schemaExpr);
						IFile file = MFPlugin.getDefault().getFile(model.getRootElement());
						IProject project = file.getProject();
				    	IFolder webContentFolder = project.getFolder("WebContent");
				    	if (webContentFolder != null && webContentFolder.exists()) {
						    schemaFile = webContentFolder.getFile(schemaFilePath);
						    // A path that names no existing file falls back to null, the same as
						    // having no schema expression.
						    if (!schemaFile.exists()) {
						    	schemaFile = null;
						    }
				    	}
					}
				    String currentValue = model.valueOf("@"+attrName);
					ListSelectionDialog dialog = XSDTypeChooser.createDialog(schemaFile,currentValue);
					dialog.setHelpContextId("com.cyderex.ide.ui."
							+ XSDTypePropertyItem.this.getClass().getSimpleName()
							+ "Dialog");
					if (dialog.open() == Window.OK) {
						// Only the first selected type is used, stored in its toString form.
						Object xsdType = dialog.getFirstResult();
						if (xsdType != null) {
							propSection.valueChanged(attrName, xsdType.toString(),
							        "Change "
							                + getLabelText());
						}
					}
				}	
				catch (Throwable e) {
					ExceptionDialog.openException(Workbenches.getActiveShell(), "XSD Types Problem", "Unable to compute the XSD available types", e);
				}
			}								
		});
	}

	protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {

		// Slot 0 opens the chooser and slot 1 clears; other slots get no link.
		if (index==1) {
			clearLink = createClearHyperlink(parent, propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					propSection.valueChanged(attrName,
							"",
									"Clear " + getLabelText());
				}
			});
			return clearLink;
		} else if (index==0) {
			ImageHyperlink editLink = createEditHyperlink(parent, propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					browse(propSection);					
				}
			});
			return editLink;		
		}
		return null;
	}

	protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
		Text text = propSection.getWidgetFactory().createText(parent, "");
		text.setEnabled(false);
		return text;
	}

	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			Object data) {
		String value = model != null ? model
				.valueOf("@" + attrName) : "";
		// Display only: two spaces go before the first '[' unless it starts the value, so abc[x]
		// shows as "abc  [x]" while the attribute stays unchanged.
		int index = value.indexOf("[");
		if (index > 0) {
			value = value.substring(0, index) + "  " +
				value.substring(index);
		}
		((Text)ctrl).setText(value);
	}

	protected void setEnabledCtrl(boolean ctrlEditable) {
		super.setEnabledCtrl(false);
	}

	protected void setEnabledBtns(boolean btnEditable) {
		super.setEnabledBtns(btnEditable);
		// Clear is enabled only when the item is editable and the field shows something.
		boolean clearEnabled = btnEditable && !((Text)ctrl).getText().equals("");
		if (clearLink != null) {
			clearLink.setEnabled(clearEnabled);
		}
	}

}
