/*
 * Builds the Documentation Properties tab of the print setup dialog, with fields for author,
 * title, company and a logo file path, plus a Browse button. Each field's listener writes its text
 * into the export data shared through the dialog. When the stored value actually changes, the
 * listener asks the dialog to notify both tabs. The dialog then calls dataChanged here. That
 * method rebuilds the logo image when its path changed, recomputes the figure offsets from the
 * logo and data, and writes the stored values back into the fields.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.ExportDiagramImageAction;
import com.cyderex.commons.mf.ui.properties.TextChangeHelper;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * One tab of the print setup dialog. createControl must run before dataChanged, because
 * dataChanged writes into the text fields that createControl creates.
 */
public class MFPrintSetProperties extends MFPrintSetupDialog.MFPrintSetupTab {
	private Text modelDocAuthorText;
	private Text modelDocTitleText;
	private Text modelDocCompanyText;
	private Text modelDocLogoText;
	/**
	 * Logo path the current logo image was built from, or null when no logo is loaded. It lets
	 * dataChanged skip rebuilding the image when the path has not changed.
	 */
	private String lastLogoFilePath;

	public MFPrintSetProperties(MFPrintSetupDialog dialog) {
		super(dialog);
	}

	public TabItem createControl(TabFolder tabFolder) {
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE, tabFolder.getTabList().length);
		tabItem.setText("Documentation Properties");

		Composite panel = new Composite(tabFolder, SWT.NONE);
		panel.setBackground(panel.getParent().getBackground());
		panel.setFont(panel.getParent().getFont());
		GridData compGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		panel.setLayoutData(compGridData);
		// The text fields below span two of the three columns. The logo field spans one, so its
		// row also fits the Browse button.
		GridLayout compGridLayout = new GridLayout(3, false);
		panel.setLayout(compGridLayout);

		modelDocAuthorText = DialogUtils.createStringField(panel, "Author: ");
		GridData modelDocAuthorTextGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		modelDocAuthorText.setLayoutData(modelDocAuthorTextGridData);
		// Copies the field into the shared data and notifies only when the stored value differs,
		// so writing back an unchanged value, as dataChanged does, starts no further round of
		// notifications. Failures are logged rather than thrown out of the listener.
		TextChangeHelper modelDocAuthorTextHelper = new TextChangeHelper() {
			@Override
			public void textChanged(Control control) {
				try {
					ExportImageDialog.Data data = getPrintSetupData().data;
					String oldValue = data.getAuthor(); 
					data.setAuthor(modelDocAuthorText.getText());
					if (!oldValue.equals(data.getAuthor())) {
						notifyDataChanged();
					}
				} catch (Throwable e1) {
					Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
				}
			}
		};
		modelDocAuthorTextHelper.startListeningForEnter(modelDocAuthorText);
		modelDocAuthorTextHelper.startListeningTo(modelDocAuthorText);
		
		modelDocTitleText = DialogUtils.createStringField(panel, "Title: ");
		GridData modelDocSubjectTextGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		modelDocTitleText.setLayoutData(modelDocSubjectTextGridData);
		TextChangeHelper modelDocTitleTextHelper = new TextChangeHelper() {
			@Override
			public void textChanged(Control control) {
				try {
					ExportImageDialog.Data data = getPrintSetupData().data;
					String oldValue = data.getTitle(); 
					data.setTitle(modelDocTitleText.getText());
					if (!oldValue.equals(data.getTitle())) {
						notifyDataChanged();
					}
				} catch (Throwable e1) {
					Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
				}
			}
		};
		modelDocTitleTextHelper.startListeningForEnter(modelDocTitleText);
		modelDocTitleTextHelper.startListeningTo(modelDocTitleText);

		modelDocCompanyText = DialogUtils.createStringField(panel, "Company: ");
		GridData modelDocCompanyTextGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		modelDocCompanyText.setLayoutData(modelDocCompanyTextGridData);
		TextChangeHelper textChangeHelper = new TextChangeHelper() {
			@Override
			public void textChanged(Control control) {
				try {
					ExportImageDialog.Data data = getPrintSetupData().data;
					String oldValue = data.getCompany();
					data.setCompany(modelDocCompanyText.getText());
					if (!oldValue.equals(data.getCompany())) {
						notifyDataChanged();
					}
				} catch (Throwable e1) {
					Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
				}
			}
		};
		textChangeHelper.startListeningForEnter(modelDocCompanyText);
		textChangeHelper.startListeningTo(modelDocCompanyText);

		modelDocLogoText = DialogUtils.createStringField(panel, "Logo: ");
		GridData modelDocLogoTextGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		modelDocLogoText.setLayoutData(modelDocLogoTextGridData);
		// Only the path is stored here; the logo image is reloaded in dataChanged once the
		// notification comes back.
		TextChangeHelper modelDocLogoTextHelper = new TextChangeHelper() {
			@Override
			public void textChanged(Control control) {
				try {
					ExportImageDialog.Data data = getPrintSetupData().data;
					String oldValue = data.getLogoFilePath();
					data.setLogoFilePath(modelDocLogoText.getText());
					if (!oldValue.equals(data.getLogoFilePath())) {
						notifyDataChanged();
					}
				} catch (Throwable e1) {
					Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
				}
			}
		};
		modelDocLogoTextHelper.startListeningForEnter(modelDocLogoText);
		modelDocLogoTextHelper.startListeningTo(modelDocLogoText);

		Button logoBrowserBtn = DialogUtils.createButton(panel, "Browse...");
		logoBrowserBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		logoBrowserBtn.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					String oldLogoFilePath = getPrintSetupData().data.getLogoFilePath();
					// A null result leaves the current path as it is. Otherwise the chosen path is
					// stored, and the tabs are notified only if it differs from the old one. The
					// field text is refreshed later through dataChanged, not here.
					String logoFilePath = ModelDocDialog.chooseLogoPath(panel.getShell(), oldLogoFilePath);
					if (logoFilePath == null) {
						return;
					}
					getPrintSetupData().data.setLogoFilePath(logoFilePath);
					if (!logoFilePath.equals(oldLogoFilePath)) {
						notifyDataChanged();
					}
				} catch (Throwable e1) {
					Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
				}
			}

		});
		
		tabItem.setControl(panel);
		return tabItem;
	}

	/**
	 * Runs through the dialog after every change and once after the tabs are built. It clears the
	 * logo for a blank path or rebuilds it when the path differs from lastLogoFilePath, then
	 * recomputes the offsets and refreshes all four fields.
	 */
	public void dataChanged() {
		MFPrintSetupDialog.MFPrintSetupData printSetupData = getPrintSetupData(); 
		String logoFilePath = printSetupData.data.getLogoFilePath();
		// Blank covers null, empty and whitespace-only paths; passing null to setLogoImage
		// disposes any previous image.
		if (StringUtils.isBlank(logoFilePath)) {
			printSetupData.setLogoImage(null);
			lastLogoFilePath = null;
		}
		else if (!logoFilePath.equals(lastLogoFilePath)) {
			// Example: switching from a.png to b.png builds a new image, with setLogoImage
			// disposing the old one, and remembers b.png. A second call with b.png skips this
			// branch.
			printSetupData.setLogoImage(ExportDiagramImageAction.createLogoImage(printSetupData.data));
			lastLogoFilePath = logoFilePath;
		}
		// Starts from the offsets captured at construction, not the current ones, so repeated
		// calls do not pile up the adjustment.
		Point figureBoundsOffset = new Point(printSetupData.figureBoundsOffsetX0, printSetupData.figureBoundsOffsetY0);
		// The point is adjusted in place and then copied into the data; the Y setter also
		// recomputes the printable figure height.
		ExportDiagramImageAction.updateFigureBoundsOffset(figureBoundsOffset, printSetupData.data, printSetupData.getLogoImage());
		printSetupData.setFigureBoundsOffsetX(figureBoundsOffset.x);
		printSetupData.setFigureBoundsOffsetY(figureBoundsOffset.y);
		// Rewrites the fields from the data so they show values set elsewhere, such as a path
		// picked with Browse.
		modelDocAuthorText.setText(printSetupData.data.getAuthor());
		modelDocTitleText.setText(printSetupData.data.getTitle());
		modelDocCompanyText.setText(printSetupData.data.getCompany());
		modelDocLogoText.setText(printSetupData.data.getLogoFilePath());
	}
	
}
