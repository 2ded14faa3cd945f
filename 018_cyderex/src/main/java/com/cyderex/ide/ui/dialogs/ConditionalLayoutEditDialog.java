/*
 * Edits one conditional layout entry: a read-only combo picks the layout name, and a script viewer
 * holds the condition. Edits go into tempInfo, a new ConditionalLayoutInfo built from the passed
 * one, and computeResult sets the selection result to that object. refresh runs after create and
 * on every combo selection or key release. It disables OK unless both a name and a non-blank
 * script are present, and it shows the name in the error text colour when it is not among the
 * combo's items.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.ui.editors.script.assistant.IProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.MethodProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.mf.ui.viewers.ScriptViewer;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.WebMLImages;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ConditionalLayoutEditDialog extends SelectionStatusDialog {
	/**
	 * Its empty message matters little, since it is only passed to updateButtonsEnableState to
	 * disable OK.
	 */
	private static final IStatus ERROR_STATUS = new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0, "", null);
	private CCombo2 combo;
	private ScriptViewer scriptViewer;
	private ConditionalLayoutInfo tempInfo;
	private List<String> layoutNames;

	public ConditionalLayoutEditDialog(Shell parent, ConditionalLayoutInfo info, List<String> layoutNames) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.setTitle("Edit Layout");

		// A null info starts with an empty name and script, so OK is disabled until both are
		// filled in.
		if (info == null) {
			tempInfo = new ConditionalLayoutInfo("", "");
		} else {
			tempInfo = new ConditionalLayoutInfo(info);
		}
		this.layoutNames = layoutNames;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		selComponent.setLayoutData(gd);

		return area;
	}

	private Composite createSelectionComponent(Composite parent) {
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.LEFT);
		label.setFont(parent.getFont());
		label.setText("Layout:");
		combo = new CCombo2(composite, SWT.BORDER | SWT.READ_ONLY);
		combo.setVisibleItemCount(10);
		combo.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		combo.setFont(parent.getFont());
		// A leading empty entry lets the user clear the choice, which refresh treats as invalid.
		List<String> items = new ArrayList<String>(layoutNames.size() + 1);
		items.add("");
		items.addAll(layoutNames);
		combo.setItems(items.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
		// The stored name may not be in layoutNames; refresh then shows it in the error text
		// colour.
		combo.setText(tempInfo.getName());
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		combo.setLayoutData(gd);
		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				tempInfo.setName(combo.getText());
				refresh();
			}

		});

		Label label2 = new Label(composite, SWT.NONE);
		label2.setText("Expression:");
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		label2.setLayoutData(gd);

		scriptViewer = new ScriptViewer(true) {
			protected IScriptProposalProvider getProposalProvider() {
				IScriptProposalProvider proposalProvider = super.getProposalProvider();
				// Adds an "element" variable and a getById function to the viewer's default
				// proposals each time a provider is requested.
				VariableProposal elementVar = new VariableProposal("element", "Element",
						"The condition context element", WebMLImages.get(WebMLImages.Key.VARIABLE));
				proposalProvider.addVariableProposal(elementVar);

				MethodProposal getByIdProposal = new MethodProposal("getById(id)", "Element",
						"Returns the element with the given id", IProposal.INHERITED);
				proposalProvider.addFunctionProposal(getByIdProposal);
				return proposalProvider;
			}
		};
		Composite scriptComp = scriptViewer.createControl(composite, SWT.BORDER);
		scriptViewer.setScript(tempInfo.getScript());
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 70);
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 15);
		scriptComp.setLayoutData(gd);
		// The script copy is refreshed on key release and again when the result is computed.
		scriptViewer.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				tempInfo.setScript(scriptViewer.getScript());
				refresh();
			}
		});

		// The help id is derived from the class name, here
		// "com.cyderex.ide.ui.ConditionalLayoutEditDialog".
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(composite, "com.cyderex.ide.ui." + getClass().getSimpleName());

		return composite;
	}

	/**
	 * refresh reads the combo, the viewer and the shell, so it can run only after super.create has
	 * built them.
	 */
	public void create() {
		super.create();
		refresh();
	}

	private void refresh() {
		// Example: name "Wide" with script "  " trims to empty, so OK stays disabled.
		if (combo.getText().equals("")) {
			updateButtonsEnableState(ERROR_STATUS);
		} else if (scriptViewer.getScript().trim().equals("")) {
			updateButtonsEnableState(ERROR_STATUS);
		} else {
			updateButtonsEnableState(Status.OK_STATUS);
		}
		// Colour depends only on membership: selecting the empty entry shows normal colour, yet
		// still disables OK above.
		Display display = this.getShell().getDisplay();
		if (!ArrayUtils.contains(combo.getItems(), combo.getText())) {
			combo.setTextForeground(JFaceColors.getErrorText(display));
		} else {
			combo.setTextForeground(display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
		}
	}

	/**
	 * Sets the result to the edited layout info.
	 */
	protected void computeResult() {
		// Copying the text again here keeps the result current even if the last change did not end
		// with a key release.
		tempInfo.setScript(scriptViewer.getScript());
		setSelectionResult(new Object[] { tempInfo });
	}

	public int open() {
		int result = super.open();
		// The viewer is disposed after closing; on OK computeResult has already stored the script
		// in tempInfo.
		scriptViewer.dispose();
		return result;
	}

}
