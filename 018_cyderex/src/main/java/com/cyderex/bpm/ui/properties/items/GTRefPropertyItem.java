/*
 * Property item for an attribute that holds a Global Task reference, shown in a disabled text
 * field. Link 0 opens GTSelectionDialog with the current reference and stores any non-blank
 * choice. Link 1 opens the referenced file in GTEditor. Link 2 writes an empty value. refresh
 * shows a user-friendly label, or "?ref?" when none is found, then updates the clear and browse
 * links. It flags an error when the reference resolves to no file or to several. The clear and
 * browse link fields are filled when those links are created and used on every refresh.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.core.gt.GTException;
import com.cyderex.bpm.core.gt.GTHelper;
import com.cyderex.bpm.core.operations.ClipboardUUIDGTsRefsAttributeDescriptor;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.dialogs.GTSelectionDialog;
import com.cyderex.bpm.ui.editors.gt.GTEditor;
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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.ide.IDE;

public final class GTRefPropertyItem extends AbstractPropertyItem {

	/**
	 * Attribute read and written by all three links and by refresh.
	 */
	public final String attrName;

	/**
	 * Both links stay null until their slot is created, and the refresh helpers check for that.
	 */
	private ImageHyperlink clearLink;
	private ImageHyperlink browseLink;

	public GTRefPropertyItem(String attribute, String label,
			int externalEditorsCount) {
		super(label, externalEditorsCount);

		attrName = attribute;
	}

	protected ImageHyperlink createImageHyperlink(final Composite parent,
			final MFPropertySection propSection, final int index) {

		ImageHyperlink link = null;
		if (index == 0) {
			link = createEditHyperlink(parent, propSection);
			link.setToolTipText("Select Global Task");
			link.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					IMFElement model = propSection.getSingleModel();
					if (model == null) {
						return;
					}
					try {
						final String newRef = GTSelectionDialog
								.chooseGlobalTask(parent.getShell(), null, model.valueOf('@' + attrName));
						// A blank selection leaves the attribute unchanged.
						if (!StringUtils.isBlank(newRef)) {
							propSection.valueChanged(attrName, newRef, "Change " + getLabelText());
						}
					} catch (final Throwable exc) {
						WRUIStartupPlugin.logException(exc, "Unable to choose Global Task",
								"com.cyderex.bpm.ui");
					}
				}
			});
		} else if (index == 1) {
			link = browseLink = createImageHyperlink(parent, propSection, "Edit",
					BPMImages.get(BPMImages.Key.OPEN_GLOBAL_TASK),
					BPMImages.get(BPMImages.Key.OPEN_GLOBAL_TASK_DIS));
			link.setToolTipText("Go to Global Task");
			link.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(final HyperlinkEvent e) {
					IMFElement model = propSection.getSingleModel();
					if (model == null) {
						return;
					}
					try {
						IFile file = GTHelper.findGTFile(model.valueOf('@' + attrName), true);
						// Opens the editor only for a found, existing file; otherwise the click
						// does nothing.
						if (file != null && file.exists()) {
							IDE.openEditor(MFUIPlugin.getActiveWorkbenchPage(),
									file, GTEditor.class.getName());
						}
					} catch (final Throwable exc) {
						WRUIStartupPlugin.logException(exc,
								"Unable to browse the referenced Global Task",
								"com.cyderex.bpm.ui");
					}
				}
			});
		} else if (index == 2) {
			link = clearLink = createClearHyperlink(parent, propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					// Clearing writes an empty string through the section rather than removing the
					// attribute.
					propSection.valueChanged(attrName, "", "Clear " + getLabelText());
				}
			});
		}
		return link;
	}

	protected Control createPropertyControl(final Composite parent, final MFPropertySection propSection) {
		final Text text = propSection.getWidgetFactory().createText(parent, "");
		text.setEnabled(false);
		return text;
	}

	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {

		if (model == null) {
			((Text) ctrl).setText("");
			return;
		}

		IProject currentProject = null;
		// Any failure to find the project is ignored; the label lookup then runs with a null
		// project.
		try {
			currentProject = MFPlugin.getDefault().getFile(model.getRootElement()).getProject();
		} catch (Throwable e) {
		}

		String ref = model.valueOf("@" + attrName);
		String label = StringUtils
				.defaultString(ClipboardUUIDGTsRefsAttributeDescriptor.UUID_LABEL_PROVIDER.getUserFriendlyLabel(ref, null,
						currentProject));
		// Applies only when a reference exists but has no label, so "abc" shows "?abc?" while a
		// blank reference shows empty text.
		if (StringUtils.isEmpty(label) && StringUtils.isNotBlank(ref)) {
			label = "?" + ref + "?";
		}

		((Text) ctrl).setText(label);

		// Must follow setText, because refreshClearLink decides from the displayed text.
		refreshClearLink();
		refreshBrowseLink(model);

		String error = null;
		// A blank reference is never an error. Two matching files give "Too many Global Task found
		// (2)".
		if (StringUtils.isNotBlank(ref)) {
			Set<IFile> files = GTHelper.findGTFiles(ref);
			if (files == null || files.isEmpty()) {
				error = "Global Task not found";
			} else if (files.size() > 1) {
				error = "Too many Global Task found (" + files.size() + ")";
			}
		}

		if (!StringUtils.isBlank(error)) {
			setErrorStatus(error);
			((Text) ctrl).setForeground(JFaceColors.getErrorText(ctrl.getDisplay()));
		} else {
			setErrorStatus(null);
			// A valid reference is drawn in gray, matching the disabled text field.
			Color color = ctrl.getDisplay().getSystemColor(SWT.COLOR_GRAY);
			((Text) ctrl).setForeground(color);
		}
	}

	/**
	 * @see {@link AbstractPropertyItem#setEnabledBtns(boolean)}
	 */
	@Override
	protected void setEnabledBtns(boolean btnEditable) {
		super.setEnabledBtns(btnEditable);
		// Applies the clear-link rule again after the base enable, so clear stays disabled while
		// the text is empty.
		if (btnEditable) refreshClearLink();
	}

	/**
	 * @see {@link AbstractPropertyItem#setEnabledCtrl(boolean)}
	 */
	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		((Text) ctrl).setEditable(false);
	}

	protected final void refreshClearLink() {
		// Enabled only when the displayed label is non-empty.
		if (clearLink != null)
			clearLink.setEnabled(!((Text) ctrl).getText().equals(""));
	}

	protected final void refreshBrowseLink(IMFElement element) {
		if (browseLink == null) {
			return;
		}
		// Resets the image on each refresh before deciding enablement.
		browseLink.setImage(BPMImages.get(BPMImages.Key.OPEN_GLOBAL_TASK));
		boolean browseLinkEnabled = false;
		try {
			IFile file = GTHelper.findGTFile(element.valueOf("@" + attrName),
					true);
			browseLinkEnabled = file != null && file.exists();
		} catch (GTException e) {
		}
		browseLink.setEnabled(browseLinkEnabled);
	}

}
