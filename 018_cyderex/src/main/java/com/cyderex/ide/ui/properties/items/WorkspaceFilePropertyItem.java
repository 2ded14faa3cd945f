/*
 * Shows a model attribute holding a path under the project's WebContent folder, with links to pick
 * a file, open it and clear it. The text field is always disabled, so the value changes only
 * through the browse and clear links. refresh flags a path whose file does not exist, and the
 * clear link stays enabled only while the field is non-empty. Browse and edit resolve files
 * through the project that owns the model's root element.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFImages.Key;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.TextChangeHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.dialogs.WorkspaceFileSelectionDialog;
import com.cyderex.ide.ui.dialogs.WorkspaceFileSelectionDialog.DialogResult;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class WorkspaceFilePropertyItem extends AbstractPropertyItem {

	private String attrName;
	private String extension;
	/**
	 * Created for slots 2 and 1; the browse handler uses editLink's display, so it expects slot 1
	 * to have been built.
	 */
	private ImageHyperlink clearLink;
	private ImageHyperlink editLink;

	public WorkspaceFilePropertyItem(String label, String attrName, String extension,
	        int externalEditorsCount) {
		super(label, externalEditorsCount);
		setAttrName(attrName);
		setExtension(extension);
	}

	protected final void setAttrName(String attrName) {
      	this.attrName = attrName;    
	}
	protected final void setExtension(String extension) {
      	this.extension = extension;    
	}
	
	public final String getAttributeName() {
		return attrName;
	}

	protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		if (index==0) {
			final ImageHyperlink browseLink = createBrowseHyperlink(parent, propSection);
			browseLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					IMFElement model = propSection.getSingleModel();
					if (model == null) {
						return;
					}
					// The dialog gets the attribute and the extension filter; a null result or a
					// result without a path leaves the model unchanged.
					DialogResult dialogResult = WorkspaceFileSelectionDialog.chooseFile(
							model, attrName, 
				               extension,
				               browseLink.getShell(), 
				               "Select a file for '"+
				               WebMLElementLabelProvider.INSTANCE.getText(model)+
				               "':", null);
			        IPath path = dialogResult !=null ? dialogResult.path : null;
				    if (path != null) {
					    propSection.valueChanged(attrName,
                                path,
                                "Change " + getLabelText());
					}
				    // A file the dialog reports as newly created is also opened in an editor.
				    if(dialogResult!=null && dialogResult.fileCreatedFlag) {
				    	MFUIPlugin.openFile(dialogResult.file, false, editLink.getDisplay());
				    }
				}
			});
			return browseLink;
		}
		if (index==1) {
			editLink = createImageHyperlink(parent, propSection, "Edit", MFImages.get(Key.EDIT), MFImages.get(Key.EDIT_DIS));
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					IMFElement model = propSection.getSingleModel();
					if (model == null) {
						return;
					}
					IFile file = MFPlugin.getDefault().getFile(model.getRootElement());
					if (file != null){
						IProject project = file.getProject();
						// The stored value is relative to WebContent: with css/site.css on a
						// system whose separator is '/', the file looked up is
						// WebContent/css/site.css; nothing opens when it is missing.
						file = project.getFile("WebContent" 
							+ File.separatorChar 
							+ model.valueOf("@" + attrName));
						if (file != null && file.exists()) {
							MFUIPlugin.openFile(file, false, editLink.getDisplay());
						}
					}
				}
			});
			return editLink;
		}
		if (index==2) {
			clearLink = createClearHyperlink(parent, propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					// Clearing writes an empty string as the new value.
					propSection.valueChanged(attrName,
							"",
							"Clear " + getLabelText());
				}
			});
			return clearLink;
		}
		
		return null;
	}

	protected Control createPropertyControl(Composite parent, final MFPropertySection propSection) {
		final Text text = propSection.getWidgetFactory().createText(parent, "");
		TextChangeHelper textListener = new TextChangeHelper() {
			public void textChanged(Control control) {
				propSection.valueChanged(attrName, text
						.getText(), "Change " + getLabelText());
			}
		};
		// Edits would be pushed on Enter and through the helper's change tracking, but
		// setEnabledCtrl keeps the field disabled.
		textListener.startListeningForEnter(text);
		textListener.startListeningTo(text);
		return text;
	}

	protected void setEnabledCtrl(boolean ctrlEditable) {
		// Ignores the argument, so the path is only set through the links.
		super.setEnabledCtrl(false);
	}

	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			Object data) {
		String attrValue = model  != null ? model 
			.valueOf("@" + attrName) : null;
		// Resetting first lets an old "File not found" disappear once the value is fixed or
		// emptied; blank values are not checked.
		setErrorStatus(null);
		try {
			if(StringUtils.isNotBlank(attrValue)){
				IFile file = MFPlugin.getDefault().getFile(model.getRootElement());
				if(file!=null){
					IProject project = file.getProject();
					file = project.getFile("WebContent" 
						+ File.separatorChar 
						+ attrValue);
					if(file==null || !file.exists())
					setErrorStatus("File not found");
			}
				}
		} catch (Throwable e) {
			// Lookup failures are only logged; the field is still updated below.
			WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
		}	
		((Text)ctrl).setText(StringUtils.defaultString(attrValue));
		refreshClearLink();
	}

	protected void setEnabledBtns(boolean btnEditable) {
		super.setEnabledBtns(btnEditable);
		// The clear link is re-evaluated only when buttons become editable; otherwise it is left
		// to the base class call above.
		if (btnEditable) refreshClearLink();
	}

	protected final void refreshClearLink() {
		if(clearLink!=null){
			// Enabled only when the field, as set by refresh from the attribute, is non-empty.
			boolean clearEnabled = !((Text)ctrl).getText().equals("");
			clearLink.setEnabled(clearEnabled);
		}
	}

}
