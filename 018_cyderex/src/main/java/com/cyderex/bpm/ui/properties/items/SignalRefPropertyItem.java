/*
 * Shows a signal reference stored in one attribute of the selected model element, in a read-only
 * text field with three hyperlinks. The links pick a signal from a dialog, open the referenced
 * signal file in the signal editor, and clear the value. Every change goes through the property
 * section's valueChanged, with an undo label built from the item's label text. refresh turns the
 * reference into a readable label within the element's project and enables the clear and open
 * links from the result. It colours the field as an error when the reference matches no signal
 * file or several.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.core.operations.ClipboardUUIDSignalsRefsAttributeDescriptor;
import com.cyderex.bpm.core.signal.SignalException;
import com.cyderex.bpm.core.signal.SignalHelper;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.dialogs.SignalSelectionDialog;
import com.cyderex.bpm.ui.editors.signal.SignalEditor;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.ide.IDE;

/**
 * The SignalRefPropertyItem class.
 */
public final class SignalRefPropertyItem extends AbstractPropertyItem {

	/**
	 * The attrName attribute
	 */
	public final String attrName;
	
	/**
	 * Set only when the base class asks for the hyperlink at index 2, so refreshClearLink must
	 * allow null.
	 */
	private ImageHyperlink clearLink;
	
	/**
	 * Set for the hyperlink at index 1; refreshBrowseLink replaces its image and enabled state on
	 * each refresh.
	 */
	private ImageHyperlink browseLink;
	
	/**
	 * Constructor
	 * 
	 * @param attribute
	 * @param label
	 * @param externalEditorsCount
	 */
	public SignalRefPropertyItem(final String attribute,
			final String label,
			final int externalEditorsCount) {
		super(label, externalEditorsCount);
		// Stored without the '@' prefix; every read adds '@' to form the path passed to valueOf.
		this.attrName = attribute;
	}

	@Override
	protected ImageHyperlink createImageHyperlink(final Composite parent,
			final MFPropertySection propSection, int index) {
		ImageHyperlink link = null;
		if (index == 0) {
			link = createEditHyperlink(parent, propSection);
			link.setToolTipText("Select Signal");
			link.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					IMFElement model = propSection.getSingleModel();
					if (model == null) {
						return;
					}
					try {
						// The dialog starts from the current reference.
						String newRef = SignalSelectionDialog.chooseBusinessObject(parent.getShell(), null, model.valueOf('@' + attrName));
						// A blank result, such as after cancelling, leaves the attribute as it was
						// instead of clearing it.
						if (!StringUtils.isBlank(newRef)) {
							propSection.valueChanged(attrName, newRef, "Change " + getLabelText());
						}
					} catch (Throwable t) {
						// Any failure in the dialog or the update is logged here and not thrown
						// out of the listener.
						WRUIStartupPlugin.logException(t, "Unable to choose signal", "com.cyderex.bpm.ui");
					}
				}
			});
		} else if (index == 1) {
			Image editEnabledImage = BPMImages.get(BPMImages.Key.OPEN_SIGNAL);
			Image editDisabledImage = BPMImages.get(BPMImages.Key.OPEN_SIGNAL_DIS);
			link = browseLink = createImageHyperlink(parent, propSection, "Edit", editEnabledImage, editDisabledImage);
			link.setToolTipText("Go to Signal");
			link.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					IMFElement model = propSection.getSingleModel();
					if (model == null) {
						return;
					}
					try {
						IFile file = SignalHelper.findSignalFile(model.valueOf('@' + attrName), true);
						// The editor opens only for an existing file; a missing file does nothing.
						if (file != null && file.exists()) {
							IDE.openEditor(MFUIPlugin.getActiveWorkbenchPage(), file, SignalEditor.class.getName());
						}
					} catch (Throwable t) {
						WRUIStartupPlugin.logException(t, "Unable to browse the referenced signal", "com.cyderex.bpm.ui");
					}
				}
			});
		} else if (index == 2) {
			link = clearLink = createClearHyperlink(parent, propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					// Clearing writes an empty string, not null; the next refresh then shows an
					// empty field and disables the clear link.
					propSection.valueChanged(attrName, "", "Clear " + getLabelText());
				}
			});
		}
		return link;
	}

	@Override
	protected Control createPropertyControl(final Composite parent,
			final MFPropertySection propSection) {
		Text text = propSection.getWidgetFactory().createText(parent, "");
		// The field is disabled so the value can change only through the hyperlinks.
		text.setEnabled(false);
		return text;
	}

	@Override
	public void refresh(final List<IMFElement> models, final IMFElement model, final IMFElement commonParent, final Object data) {
		// With no model, only the text is emptied; the links and error status keep their previous
		// state.
		if (model == null) {
			((Text) ctrl).setText("");
			return;
		}

		IFile file = null;
		IProject currProj = null;
		// If the file or project cannot be found, currProj stays null and the label is looked up
		// without a project.
		try {
			file = MFPlugin.getDefault().getFile(model.getRootElement());
			currProj = file.getProject();
		} catch (Throwable t) {
			// Ignore
		}
		
		String ref = model.valueOf("@" + attrName);
		String label = StringUtils.defaultString(ClipboardUUIDSignalsRefsAttributeDescriptor.UUID_LABEL_PROVIDER.getUserFriendlyLabel(ref, null, currProj));
		// An unresolved reference stays visible: reference "abc" with no label shows "?abc?".
		if (StringUtils.isEmpty(label) && StringUtils.isNotBlank(ref)) {
			label = "?" + ref + "?";
		}

		((Text) ctrl).setText(label);
		// Both link refreshes depend on values just set, so they must run after setText.
		refreshClearLink();
		refreshBrowseLink(model);

		String error = null;
		// Example: zero matching files gives "Signal not found", two give "Too many signals found
		// (2)"; a blank reference gives no error.
		if (StringUtils.isNotBlank(ref)) {
			Set<IFile> signalFiles = SignalHelper.findSignalFiles(ref);
			if (signalFiles == null || signalFiles.isEmpty()) {
				error = "Signal not found";
			} else if (signalFiles.size() > 1) {
				error = "Too many signals found (" + signalFiles.size() + ")";
			}
		}
		if (!StringUtils.isBlank(error)) {
			setErrorStatus(error);
			((Text) ctrl).setForeground(JFaceColors.getErrorText(ctrl.getDisplay()));
		} else {
			setErrorStatus(null);
			((Text) ctrl).setForeground(ctrl.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		}
		
	}

	@Override
	protected void setEnabledBtns(boolean btnEditable) {
		super.setEnabledBtns(btnEditable);
		// When the buttons become editable, the clear link is checked again so it stays disabled
		// for an empty field.
		if (btnEditable) refreshClearLink();
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// The text to display should always be disabled to avoid direct editing
		((Text) ctrl).setEditable(false);
	}

	protected final void refreshClearLink() {
		if (clearLink != null) {
			// This tests the displayed label, not the attribute, so an unresolved "?ref?" still
			// counts as non-empty.
			clearLink.setEnabled(!((Text) ctrl).getText().equals(""));
		}
	}

	protected final void refreshBrowseLink(IMFElement element) {
		if (browseLink == null) {
			return;
		}
		browseLink.setImage(BPMImages.get(BPMImages.Key.SIGNAL));
		boolean browseLinkEnabled = false;
		// A SignalException from the lookup leaves the link disabled; other exceptions are not
		// caught here.
		try {
			IFile file = SignalHelper.findSignalFile(element.valueOf("@" + attrName), true);
			browseLinkEnabled = file != null && file.exists();
		} catch (SignalException e) {
			// Ignore
		}
		browseLink.setEnabled(browseLinkEnabled);
	}

}
