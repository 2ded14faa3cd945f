/*
 * Form page that edits the unit's author and version attributes on its root element, in one
 * "Version Information" section. Each text field writes its value back on key release and marks
 * the page dirty only when the helper reports a change; neither field writes anything when
 * read-only. The version field also drives an indicator label that shows an error overlay and
 * tooltip while the text fails the helper's major.minor.micro check. Fields are filled once from
 * the current attributes, and refresh does not reload them.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.ide.units.core.UnitTypeConfigurationHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class VersionPage extends UnitEditorPage {
	private Text author;
	private Text version;
	/**
	 * Image label beside the version field: blank when valid, error overlay with a tooltip when
	 * not.
	 */
	private Label validVersion;

	public VersionPage(FormEditor editor, boolean readOnly) {
		super(editor, "version", "Version", readOnly);
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		form.setText("Version");
		fillBody(managedForm, toolkit);
	}

	private void fillBody(IManagedForm managedForm, FormToolkit toolkit) {
		Composite body = managedForm.getForm().getBody();
		TableWrapLayout layout = new TableWrapLayout();
		layout.bottomMargin = 10;
		layout.topMargin = 5;
		layout.leftMargin = 10;
		layout.rightMargin = 10;
		layout.numColumns = 1;
		layout.horizontalSpacing = 10;
		body.setLayout(layout);

		createVersionSection(body, toolkit);
	}

	private void createVersionSection(Composite body, FormToolkit toolkit) {
		Section section = toolkit.createSection(body, Section.TITLE_BAR
				| Section.DESCRIPTION | Section.TWISTIE | Section.EXPANDED);
		setFillGrabTableLayoutData(section, 1);
		TableWrapData twd = (TableWrapData) section.getLayoutData();
		twd.rowspan = 2;
		section.setText("Version Information");
		// The client grid has four columns, so each row holds a coloured caption, an image label,
		// the text field and a trailing cell. The trailing cell is an empty label for author and
		// the "(e.g. 1.0.0)" hint for version.
		Composite client = createClientComposite(section, 4, toolkit);
		Label label = toolkit.createLabel(client, "Author:");
		label.setForeground(toolkit.getColors().getColor(
				IFormColors.TITLE));
		label = toolkit.createLabel(client, "");
		// The blank image keeps this column as wide as the version row's indicator, so both text
		// fields line up.
		label.setImage(MFImages.get(MFImages.Key.BLANK));

		author = toolkit.createText(client, UnitTypeConfigurationHelper
				.getAttribute(getUnitElement(), "author"), SWT.SINGLE);
		setFillGrabTableLayoutData(author, 1);
		// Read-only is enforced twice: the field is not editable, and the listener returns early.
		author.setEditable(!isReadOnly());
		author.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (isReadOnly())
					return;
				// Only a true result from setAttribute marks the page dirty.
				if (UnitTypeConfigurationHelper.setAttribute(getUnitElement(),
						"author", author.getText()))
					setDirty();
			}
		});
		// Empty fourth cell that completes the author row.
		label = toolkit.createLabel(client, "");

		label = toolkit.createLabel(client, "Version:");
		label.setForeground(toolkit.getColors().getColor(
				IFormColors.TITLE));
		validVersion = toolkit.createLabel(client, "");
		validVersion.setImage(MFImages.get(MFImages.Key.BLANK));

		String unitVersion = UnitTypeConfigurationHelper.getAttribute(
				getUnitElement(), "version");
		version = toolkit.createText(client, unitVersion, SWT.SINGLE);
		setFillGrabTableLayoutData(version, 1);
		version.setEditable(!isReadOnly());
		// The initial check runs only on editable pages, so a read-only page never shows the error
		// marker.
		if (!isReadOnly()
				&& !UnitTypeConfigurationHelper.checkVersion(unitVersion)) {
			validVersion.setImage(MFImages.get(MFImages.Key.ERROR_OVR));
			validVersion
					.setToolTipText("Invalid version. "
							+ "Required format: major.minor.micro");
		}

		version.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (isReadOnly())
					return;
				// The value is written before it is validated, so a rejected version is still
				// stored in the element; the indicator only flags it. For example, typing 1.0
				// stores 1.0 and shows the error if checkVersion rejects it.
				if (UnitTypeConfigurationHelper.setAttribute(getUnitElement(),
						"version", version.getText()))
					setDirty();
				if (!UnitTypeConfigurationHelper.checkVersion(version.getText())) {
					validVersion.setImage(MFImages.get(MFImages.Key.ERROR_OVR));
					validVersion
							.setToolTipText("Invalid version. "
									+ "Required format: major.minor.micro");
				} else {
					validVersion.setImage(MFImages.get(MFImages.Key.BLANK));
					validVersion.setToolTipText("");
				}
			}
		});
		label = toolkit.createLabel(client, "(e.g. 1.0.0)");
		// Disabled so the hint is drawn greyed out.
		label.setEnabled(false);
	}

	/**
	 * Nothing is reloaded, so attribute changes made elsewhere do not show in these fields.
	 */
	@Override
	public void refresh() {
	}

}
