/*
 * Edits a working copy of a project's scenarios in an SWT list with Add, Remove and a name field.
 * The constructor takes a snapshot of the scenarios and fills content with one child per scenario,
 * in the same order. The buttons and the text field change only content and then rebuild or patch
 * the list, while updateSelection keeps the buttons and the field in step with the selected row.
 * isChanged compares content against the snapshot; callers read getScenariosManagementContent
 * after the dialog closes.
 */
package com.cyderex.bpm.ui.dialogs;

import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IScenario;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Manages the scenarios of the edited process: adds, renames and removes them. Nothing is changed
 * in the model here; the scenarios manager turns the result (the children left in the list, new
 * ones without element id) into one command.
 */
public class ScenariosManagementDialog extends Dialog {

	/** One scenario of the list: an existing one (its element id) or a new one (null id). */
	public static final class ScenariosManagementChildContent {
		public final String scenarioElementId;
		/**
		 * Kept to compare with name; for an added scenario it is the generated name, so isChanged
		 * on the child is true only after a rename.
		 */
		private final String originalName;
		private String name;

		ScenariosManagementChildContent(String scenarioElementId, String name) {
			this.scenarioElementId = scenarioElementId;
			this.originalName = name;
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/** Whether the name was edited. */
		public boolean isChanged() {
			return !StringUtils.equals(originalName, name);
		}

		@Override
		public String toString() {
			// defaultString turns a null name into an empty list row instead of the text "null".
			return StringUtils.defaultString(name);
		}
	}

	/** The scenarios as the dialog leaves them. */
	public static final class ScenariosManagementContent {
		private final List<ScenariosManagementChildContent> children = new ArrayList<ScenariosManagementChildContent>();

		public List<ScenariosManagementChildContent> getChildren() {
			return children;
		}
	}

	private final List<IScenario> scenarios;
	private final ScenariosManagementContent content = new ScenariosManagementContent();
	private org.eclipse.swt.widgets.List list;
	private Text nameText;
	private Button removeButton;

	public ScenariosManagementDialog(MFMultiEditor multiEditor) {
		// Casts the editor's input to IBPMProject, so this constructor needs an editor whose input
		// is a project.
		this(multiEditor.getSite().getShell(), ((IBPMProject) multiEditor.getInputModel()).getScenarioList());
	}

	ScenariosManagementDialog(Shell shell, List<IScenario> scenarios) {
		super(shell);
		// Adds resizing to the default shell style; the list takes the extra space.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		// A copy wrapped as unmodifiable, so later changes to the project's list do not shift the
		// snapshot that isChanged compares against.
		this.scenarios = Collections.unmodifiableList(new ArrayList<IScenario>(scenarios));
		for (IScenario scenario : this.scenarios) {
			content.children.add(new ScenariosManagementChildContent(scenario.valueOf("@id"), scenario.valueOf("@name")));
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Manage Scenarios");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// Two columns: the list spans three rows of the first column, and Add, Remove and a filler
		// label fill the second; the name label and text each span both columns below.
		area.setLayout(new GridLayout(2, false));

		list = new org.eclipse.swt.widgets.List(area, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3);
		listData.heightHint = 200;
		listData.widthHint = 250;
		list.setLayoutData(listData);

		Button addButton = new Button(area, SWT.PUSH);
		addButton.setText("Add");
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A new entry has a null element id, which marks it as new, and the first free
				// "Scenario n" name; it is appended and selected.
				content.children.add(new ScenariosManagementChildContent(null, computeNewName()));
				refreshList(content.children.size() - 1);
			}
		});
		removeButton = new Button(area, SWT.PUSH);
		removeButton.setText("Remove");
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int index = list.getSelectionIndex();
				if (index >= 0) {
					content.children.remove(index);
					// Keeps the same row selected, or the new last row when the last one was
					// removed: with 3 rows, removing index 2 selects min(2, 1) = 1. Removing the
					// only row gives -1, so nothing is selected and the field is disabled.
					refreshList(Math.min(index, content.children.size() - 1));
				}
			}
		});
		// Empty filler cell so the name label starts on a new row.
		new Label(area, SWT.NONE);

		Label nameLabel = new Label(area, SWT.NONE);
		nameLabel.setText("Name:");
		nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		nameText = new Text(area, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				int index = list.getSelectionIndex();
				// The equality test matters: updateSelection sets the text programmatically, which
				// also fires this listener, and that must not count as an edit. setItem patches
				// the one row instead of rebuilding the list.
				if (index >= 0 && !nameText.getText().equals(content.children.get(index).name)) {
					content.children.get(index).name = nameText.getText();
					list.setItem(index, nameText.getText());
				}
			}
		});
		list.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateSelection();
			}
		});
		// Selects the first scenario when there is one, so the name field starts filled.
		refreshList(content.children.isEmpty() ? -1 : 0);
		return area;
	}

	/**
	 * Rebuilds every row from content, selects the given index (a negative one selects nothing)
	 * and then syncs the buttons and the name field.
	 */
	private void refreshList(int selectionIndex) {
		list.removeAll();
		for (ScenariosManagementChildContent child : content.children) {
			list.add(child.toString());
		}
		if (selectionIndex >= 0) {
			list.select(selectionIndex);
		}
		updateSelection();
	}

	private void updateSelection() {
		int index = list.getSelectionIndex();
		removeButton.setEnabled(index >= 0);
		nameText.setEnabled(index >= 0);
		// Setting "" with no selection fires the modify listener, which ignores it because the
		// index is -1.
		nameText.setText(index >= 0 ? content.children.get(index).getName() : "");
	}

	/** "Scenario n" with the first n no scenario of the list is named. */
	private String computeNewName() {
		// The loop ends because a finite list cannot use every n. With "Scenario 1" and "Scenario
		// 3" in the list, n = 1 is taken and n = 2 is returned.
		for (int n = 1;; n++) {
			String name = "Scenario " + n;
			boolean used = false;
			for (ScenariosManagementChildContent child : content.children) {
				used |= name.equals(child.getName());
			}
			if (!used) {
				return name;
			}
		}
	}

	/** The scenarios of the process when the dialog opened. */
	public List<IScenario> getScenarios() {
		return scenarios;
	}

	public ScenariosManagementContent getScenariosManagementContent() {
		return content;
	}

	/** Whether a scenario was added, removed or renamed. */
	public boolean isChanged() {
		// Any add or remove that changes the count is caught here. With equal counts, the ids must
		// still line up by position: removing A from [A, B] and adding one gives [B, new], and
		// slot 0's id B differs from A. A renamed child also counts.
		if (content.children.size() != scenarios.size()) {
			return true;
		}
		for (int i = 0; i < scenarios.size(); i++) {
			ScenariosManagementChildContent child = content.children.get(i);
			if (!scenarios.get(i).valueOf("@id").equals(child.scenarioElementId) || child.isChanged()) {
				return true;
			}
		}
		return false;
	}
}
