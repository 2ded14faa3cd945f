/*
 * Lets the user map each key attribute of a table to one of the table's columns, in one group or
 * in a source and a target group. Each group is built by fillComposite as rows of warning icon,
 * name, column combo, and a remove toggle shown only on invalid rows. The widgets are kept in
 * parallel arrays indexed by group and row. Combo selections write straight into the
 * JoinColumnInfo objects. The remove toggles take entries out of or put them back into the
 * caller's lists. Those lists are edited in place and read back through getSourceJoinColumns and
 * getTargetJoinColumns, which is why computeResult does nothing.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class JoinColumnSelectionDialog extends SelectionStatusDialog {

	private List<JoinColumnInfo> sourceInfos;
	private List<JoinColumnInfo> targetInfos;

	private String tableName;
	private String[] colNames;
	private Label nameLabels[][];
	private Label imageLabels[][];
	private CCombo combos[][];
	private Button removeButtons[][];
	private String sourceTitle;
	private String targetTitle;
	private boolean dbRefreshed;

	public JoinColumnSelectionDialog (
		Shell parent, 
		List<JoinColumnInfo> sourceInfos,
		List<JoinColumnInfo> targetInfos,
		String tableName,
		String colNames[],
		String sourceTitle,
		String targetTitle,
		boolean dbRefreshed) {

		super (parent);
		setTitle("Join Criteria");
		setShellStyle(getShellStyle() | SWT.RESIZE);

		this.dbRefreshed = dbRefreshed;
		this.sourceInfos = sourceInfos;
		this.targetInfos = targetInfos;
		this.tableName = tableName;
		this.colNames = colNames;
		this.sourceTitle = sourceTitle;
		this.targetTitle = targetTitle;

		// One row of widget arrays per group: a size of 1 when there is no target list (index 0
		// only), 2 when there is one (0 = source, 1 = target).
		int size = 1 + (targetInfos != null ? 1 : 0);
		nameLabels = new Label[size][];
		imageLabels = new Label[size][];
		combos = new CCombo[size][];
		removeButtons = new Button[size][];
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

		GridLayout layout = new GridLayout(2, false);
		composite.setLayout(layout);

		Composite tableComposite = DialogUtils.createComposite(composite, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		tableComposite.setLayoutData(gd);
		GridLayout gridLayout = new GridLayout(2, false);
		tableComposite.setLayout(gridLayout);

		Text tableText = DialogUtils.createStringField(tableComposite, "Table: ");
		((GridData) tableText.getLayoutData()).minimumWidth = convertWidthInCharsToPixels(20);
		// The table name is shown for reference only and cannot be edited.
		tableText.setEnabled(false);
		tableText.setText(tableName);

		// A null target list means there is a single group titled "Key Attributes". In that case
		// the given titles are not used.
		if (targetInfos == null) {
			Group sourceGroup = createGroup(composite, "Key Attributes");
			fillComposite (sourceGroup, sourceInfos, 0);
		} else {
			Group sourceGroup = createGroup(composite, sourceTitle);
			fillComposite (sourceGroup, sourceInfos, 0);
			Group targetGroup = createGroup(composite, targetTitle);
			fillComposite (targetGroup, targetInfos, 1);
		}
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui."+getClass().getSimpleName());
		return composite;
	}

	private Group createGroup(Composite parent, String title) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		group.setLayoutData(gd);

		return group;
	}

	private void fillComposite (Composite composite, List<JoinColumnInfo> infos, int index) {

		// Four columns per row: status icon, attribute name, column combo, and a remove toggle or
		// an empty filler label that keeps the rows aligned.
		GridLayout layout = new GridLayout(4, false);
		composite.setLayout(layout);

		nameLabels[index] = new Label[infos.size()];
		imageLabels[index] = new Label[infos.size()];
		combos[index] = new CCombo[infos.size()];
		removeButtons[index] = new Button[infos.size()];

		for (int i = 0; i < infos.size(); i++) {
			final JoinColumnInfo info = infos.get(i);
			
			imageLabels[index][i] = DialogUtils.createLabel(composite, "", SWT.NONE);
			if (!info.isValid()) {
				imageLabels[index][i].setImage(PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJS_WARN_TSK"));
				imageLabels[index][i].setToolTipText("Invalid key attribute");
			}

			nameLabels[index][i] = DialogUtils.createLabel(composite, info.getAttributeName(), SWT.LEFT);

			final CCombo combo = DialogUtils.createCCombo(composite, colNames);
			combo.setEditable(false);
			// Column choices and removal are locked until the database has been refreshed.
			combo.setEnabled(dbRefreshed);
			String text = info.getColumn();
			// When the entry has no column, the predefined map is checked for the attribute id.
			// For example, a blank column with a map entry of id "A1" mapped to "CUST_ID" shows
			// "CUST_ID" and also writes it back into the entry.
			if (StringUtils.isBlank(info.getColumn())) {
				// nella pagina precedente info era vuota perche' non valida, controllo se tra i valori di default il mapping esiste:
				String column = info.getColumns().get(info.getAttributeId());
				if (!StringUtils.isBlank(column)) {
					text = column;
					info.setColumn(column);
				}
			}
			combo.setText(text);

			// Each selection updates the entry itself, so no separate result needs collecting on
			// OK.
			combo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					info.setColumn(combo.getText());
				}
			});
			combos[index][i] = combo;
			// Only invalid rows get a remove toggle. Valid rows leave a null slot in
			// removeButtons.
			if (!info.isValid()) {
				Button removeButton = new Button(composite, SWT.TOGGLE);
				removeButton.setEnabled(dbRefreshed);
				removeButton.setImage(PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_DELETE"));
				removeButton.setToolTipText("Remove");
				removeButtons[index][i] = removeButton;
				removeButton.addSelectionListener(new BrowseButtonListener(infos.get(i), index));
			} else {
				DialogUtils.createLabel(composite, "", SWT.NONE);
			}
		}
	}

	/**
	 * The chosen columns and removals are already applied to sourceInfos and targetInfos, so there
	 * is nothing to compute here.
	 */
	protected void computeResult() {
	}

	public List<JoinColumnInfo> getSourceJoinColumns() {
		return sourceInfos;
	}

	public List<JoinColumnInfo> getTargetJoinColumns() {
		return targetInfos;
	}

	@Override
	protected void okPressed() {
		computeResult();
		super.okPressed();
	}

	/**
	 * Handles a remove toggle for one entry in the group given by index. It finds its row by
	 * searching removeButtons for the pressed button.
	 */
	private final class BrowseButtonListener extends SelectionAdapter {

		private JoinColumnInfo currentInfo;
		private int index;

		public BrowseButtonListener(JoinColumnInfo current, int index) {
			currentInfo = current;
			this.index = index;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			Button button = (Button) e.widget;
			boolean selected = button.getSelection();
			// Pressed means removed: the icon dims and the tooltip offers "Restore".
			button.setImage(selected ?
				PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_DELETE_DISABLED") :
				PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_DELETE"));
			button.setToolTipText(selected ? "Restore" : "Remove");
			int i = ArrayUtils.indexOf(removeButtons[index], button);
			// The row's widgets are greyed while removed. The toggle is only enabled when
			// dbRefreshed is true, so re-enabling the combo on restore matches its starting state.
			nameLabels[index][i].setEnabled(!selected);
			imageLabels[index][i].setEnabled(!selected);
			combos[index][i].setEnabled(!selected);
			List<JoinColumnInfo> infos = index == 0 ? sourceInfos : targetInfos;
			if (selected) {
				// Removal is matched by equals, that is, by attribute id and current column.
				infos.remove(currentInfo);
			} else {
				// Restored entries are appended and then re-sorted by attribute name, ignoring
				// case, so they return to name order rather than staying at the end.
				infos.add(currentInfo);
				Collections.sort(infos, JoinColumnInfo.JOIN_COL_INFO_COMPARATOR);
			}
		}
	}
}
