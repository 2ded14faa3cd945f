/*
 * Edits a single conditional visibility entry: a read-only combo picks the condition by name and a
 * script viewer holds its expression. The constructor works on a copy, or on a new blank entry, so
 * the caller's entry stays unchanged until the caller takes the result. Combo selections and key
 * releases write into that copy and call refresh, which enables OK only when a condition name is
 * shown and the script is not blank. OK returns the copy as the only element of the result.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.MethodProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;
import com.cyderex.commons.mf.ui.viewers.ScriptViewer;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.ui.WebMLImages;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ConditionalVisibilityEditDialog extends SelectionStatusDialog {

	/**
	 * An error severity with an empty message, used only to disable the OK button.
	 */
	private static final IStatus ERROR_STATUS = new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0, "", null);
	private CCombo combo;
	private ScriptViewer scriptViewer;
	private ConditionalVisibilityInfo tempInfo;
	/**
	 * Id and name arrays at matching indexes, converted from the caller's parallel lists.
	 */
	private Pair<String[], String[]> conds;
	
	public ConditionalVisibilityEditDialog(Shell parent, ConditionalVisibilityInfo info, Pair<List<String>, List<String>> conds, IMFRootElement rootElem, VisibilityConditionTypes.Type type) {
		super(parent);
		setShellStyle(getShellStyle()|SWT.RESIZE);
		setTitle("Edit Conditional "+type.state);
		// A null info means a new entry with an empty condition id and an empty script.
		if (info == null) {
			tempInfo = new ConditionalVisibilityInfo("", "", rootElem); //$NON-NLS-1$
		} else {
			tempInfo = new ConditionalVisibilityInfo(info);
		}
		// Arrays suit both combo.setItems and ArrayUtils.indexOf.
		this.conds = new Pair<String[], String[]>(conds.first.toArray(ArrayUtils.EMPTY_STRING_ARRAY), conds.second.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
	}
	
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite)super.createDialogArea(parent);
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

		Label label = new Label(composite,SWT.LEFT);
		label.setFont(parent.getFont());
		label.setText("Condition:");
		combo = new CCombo(composite, SWT.BORDER | SWT.READ_ONLY);
		combo.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		combo.setFont(parent.getFont());
		combo.setItems(conds.second);
		// Maps the entry's id to a name. When the id is not in the list (for example, the empty id
		// of a new entry), indexOf returns -1, the combo stays blank and refresh keeps OK
		// disabled.
		int index = ArrayUtils.indexOf((Object[])conds.first, tempInfo.getCondId());
		combo.setText(index>=0?conds.second[index]:""); //$NON-NLS-1$
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		combo.setLayoutData(gd);
		
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String name = combo.getText();
				// Reverse lookup from name to id takes the first match, so two conditions with the
				// same name both resolve to the first one's id.
				int index = ArrayUtils.indexOf((Object[])conds.second,name);
				String condId = index>=0?conds.first[index]:""; //$NON-NLS-1$
				tempInfo.setCondId(condId);
				refresh();
			}
		});

		label = new Label(composite, SWT.NONE);
        label.setText("Expression:");
        gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
        label.setLayoutData(gd);

        // Extends the script assistant with an "element" variable and a getById(id) function
        // proposal.
        scriptViewer = new ScriptViewer(true) {

			@Override
			protected IScriptProposalProvider getProposalProvider() {
				IScriptProposalProvider proposalProvider = super.getProposalProvider();
				VariableProposal elementVar = new VariableProposal("element", "Element"
		        		, "The condition context element", WebMLImages.get(WebMLImages.Key.VARIABLE));
		        proposalProvider.addVariableProposal(elementVar);
				MethodProposal getByIdProposal = new MethodProposal("getById(id)", "Element"
						, "Returns the element with the given id", 0);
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
        // Copies the script into the entry and rechecks validity after every key release.
        scriptViewer.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				tempInfo.setScript(scriptViewer.getScript());
				refresh();
			}
		});
        // Uses the list dialog's help context id rather than one of its own.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui."+ConditionalVisibilityDialog.class.getSimpleName());
		return composite;
	}
	
	@Override
	public void create() {
		// refresh must run after super.create because the OK button exists only then; a new blank
		// entry therefore opens with OK disabled.
		super.create();
		refresh();
	}
	
	/**
	 * The combo is checked first, then the trimmed script; for example, a script of only spaces
	 * leaves OK disabled.
	 */
	private void refresh() {
		if (combo.getText().equals("")) { //$NON-NLS-1$
			updateButtonsEnableState(ERROR_STATUS);
		} else if (scriptViewer.getScript().trim().equals("")) { //$NON-NLS-1$
			updateButtonsEnableState(ERROR_STATUS);
		} else {
			updateButtonsEnableState(Status.OK_STATUS);
		}
	}

	@Override
	protected void computeResult() {
		// Reads the script again so that changes made without a key release are still captured.
		tempInfo.setScript(scriptViewer.getScript());
		setSelectionResult(new Object[]{tempInfo});
	}
	
	@Override
	public int open() {
		// The dialog blocks until it is closed, so the script viewer is disposed only after the
		// user has finished.
		int result = super.open();
		scriptViewer.dispose();
		return result;
	}

}
