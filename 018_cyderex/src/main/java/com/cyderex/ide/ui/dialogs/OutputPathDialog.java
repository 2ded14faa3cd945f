/*
 * Asks for an output directory through a text field that starts with the given path. The user can
 * type a path, reset it to a variable-based default, fill it from a folder browser, or open the
 * variables preference page. computeResult returns the field's text as the single result entry.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.Collections;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class OutputPathDialog extends SelectionStatusDialog {
	private String outputPath;
	private Text text;

	public OutputPathDialog(Shell parent, String outputPath) {
		super(parent);
		setTitle("Output Path");
		// SWT.RESIZE is added so the user can widen the dialog for long paths.
		setShellStyle(getShellStyle() | SWT.RESIZE);
        setMessage("Select the output path");
        this.outputPath = outputPath;
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		area.setLayout(layout);
		// Dialog units must be initialized from the area's font before createSelectionComponent
		// runs, or convertWidthInCharsToPixels yields 0 and the 80-character minimum width is
		// lost.
		initializeDialogUnits(area);
		
		createSelectionComponent(area);
		return area;
	}
	
	private void createSelectionComponent(Composite parent) {
		Composite textComp = DialogUtils.createComposite(parent, SWT.NONE);
		textComp.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false));
		textComp.setLayout(new GridLayout(2, false));

		DialogUtils.createLabel(textComp, "Path:", SWT.NONE);

		text = DialogUtils.createText(textComp);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.minimumWidth = convertWidthInCharsToPixels(80);
		text.setLayoutData(gd);
		// outputPath must not be null, since Text.setText rejects null.
		text.setText(outputPath);
		
		Composite buttonsComp = DialogUtils.createComposite(parent, SWT.NONE);
		buttonsComp.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false));
		// Four columns: the empty label below takes all spare width, which pushes the three
		// buttons to the right edge.
		buttonsComp.setLayout(new GridLayout(4, false));
		
		Label fillLabel = DialogUtils.createLabel(buttonsComp, "", SWT.NONE);
		fillLabel.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false));
		
		Button defaultButton = new Button(buttonsComp, SWT.PUSH);
		defaultButton.setText("Restore Defaults");
		defaultButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The default is stored as the literal variable template; no variables are
				// expanded here.
				text.setText("${webapps_loc}/${project_name}");
			}
		});
		Button browseButton = new Button(buttonsComp, SWT.PUSH);
		browseButton.setText("Browse File System...");
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
				dialog.setMessage("Select the output path");
				dialog.setFilterPath(text.getText());
				// open returns null when the user cancels, and in that case the field is left as
				// it was.
				String dir = dialog.open();
				if (dir != null) {
					text.setText(dir);
				}
			}
		});
		Button varButton = new Button(buttonsComp, SWT.PUSH);
		varButton.setText("Variables...");
		varButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Opens only the preference page with this id; nothing in the path field is
				// updated after it closes.
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(getShell(),
						"com.cyderex.ide.ui.preferences.VariablesPreferencePage", null, null);
				dialog.open();
			}
		});

		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.cyderex.ide.ui." + getClass().getSimpleName());
	}
	
	@SuppressWarnings("unchecked")
	protected void computeResult() {
		// The text is returned as typed, untrimmed and with any variables unresolved.
		setResult(Collections.singletonList(text.getText()));
	}

}
