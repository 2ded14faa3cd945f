/*
 * Lets the user assign log table columns to numbered groups and reorder them, then turns the edit
 * back into a list of LogGroup objects. editGroups flattens the incoming groups into one
 * LogColumnInfo per column, with group id 0 meaning none. It keeps detached copies as a baseline
 * and opens the dialog on the shown rows. The dialog puts grouped rows first; the combo and
 * checkbox cells write group ids into the row objects in place, while Up, Down and drag-and-drop
 * replace the viewer's input with a reordered list. On OK, computeResult hands back the viewer's
 * current list, and editGroups rebuilds all groups only if the order or any id differs from the
 * baseline. The static AVAILABLE_GROUPS array is shared by the combo editor, the labels and the
 * id-to-name lookup, so a group id serves as an index into it.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.editors.MFComboBoxCellEditor;
import com.cyderex.commons.mf.ui.viewers.StructuredViewerDNDManager;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.WebMLImages.Key;
import com.cyderex.ide.ui.viewers.WRLogTableGroupsPart;
import com.cyderex.ide.ui.viewers.WRLogTableGroupsPart.LogGroup;
import com.cyderex.ide.ui.viewers.WRLogTableViewer.LogColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Dialog for edit the log groups.
 */
final public class EditLogGroupsDialog extends SelectionStatusDialog {

    /**
     * Group choices indexed by group id: index 0 is the empty no-group entry and index k holds the
     * display name of group k, for k from 1 to GROUPS_COUNT. The combo editor lists them in this
     * order, so the combo index it yields is the id stored in a row, and getOwnerGroup reads the
     * name back by that id.
     */
    private static String[] AVAILABLE_GROUPS;

    static {
        List<String> groups = new ArrayList<String>();
        groups.add(""); //default - no group. Maps to constant '0' by array index.
        // Names are built for ids 1 to GROUPS_COUNT (i + 1), the same ids editGroups gives to new
        // LogGroup objects; with GROUPS_COUNT 3 the array has four entries, for ids 0 to 3.
        for (int i = 0; i < WRLogTableGroupsPart.GROUPS_COUNT; i++) {
            groups.add("Group " + LogGroup.createGroupName(i + 1));
        }
        AVAILABLE_GROUPS = groups.toArray(new String[]{});
    }

    /**
     * The cell modifier tells columns apart by comparing the property string with these entries,
     * so the third (checkbox) column is identified by the empty string. The widths are in
     * characters, one per column, and their sum (40 + 25 + 4 = 69) is the table's width hint.
     */
    private static final String[] PROPERTY_NAMES = new String[] {"Column", "Group", ""};
    private static final int[]    PROPERTY_COLUMN_WIDTH = new int[] {40, 25, 4};
    
    private TableViewer           viewer;
    
    /**
     * The list built by editGroups. The cell modifier edits its elements in place, but reordering
     * replaces the viewer input with new lists, so the order of this list itself stays as given.
     */
    private List<LogColumnInfo>   inputDialog;
    
    private Button                upButton;
    private Button                downButton;

    /**
     * Keeps the caller's list itself; the shell is made resizable so the table can grow with the
     * dialog.
     */
    public EditLogGroupsDialog(Shell parent, List<LogColumnInfo> inputDialog) {
        super(parent);
        this.setTitle("Log Groups");
        this.setShellStyle(getShellStyle() | SWT.RESIZE);

        this.inputDialog = inputDialog;
    }

    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite selComponent = createSelectionComponent(area);
        GridData gd = new GridData(GridData.FILL_BOTH);
        selComponent.setLayoutData(gd);
        
        // Must run after createSelectionComponent, because it reads the input already set on the
        // viewer and replaces it with the grouped-first ordering.
        updateTableInput();
        
        return area;
    }

    /**
     * Moves the checked columns to top
     */
    private void updateTableInput() {
        List<LogColumnInfo> checkedElems = new ArrayList<LogColumnInfo>();
        List<LogColumnInfo> noCheckedElems = new ArrayList<LogColumnInfo>();
        
        // Stable partition: rows with a group id above 0 come first and the rest follow, each part
        // in its current order. For example, [A(0), B(2), C(0), D(1)] becomes [B, D, A, C].
        for (LogColumnInfo info : getInputElements()) {
            if (info.getOwnerGroupId() > 0) {
                checkedElems.add(info);
            } else {
                noCheckedElems.add(info);
            }
        }
        checkedElems.addAll(noCheckedElems);
        viewer.setInput(checkedElems);
    }

    private Composite createSelectionComponent(Composite parent) {
        Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        selComponent.setLayout(layout);

        Label headerLabel = new Label(selComponent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false, layout.numColumns,
            1);
        headerLabel.setLayoutData(gd);
        headerLabel.setText("Choose the columns to groups:");

        // SWT.MULTI lets several rows be selected and moved together by Up and Down.
        final Table table = DialogUtils.createTable(selComponent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        TableColumn column = null;
        // Sums the per-column character widths so the table's width hint fits all three columns.
        int widthChars = 0;
        for (int c = 0; c < PROPERTY_NAMES.length; c++) {
            column = new TableColumn(table, SWT.LEFT, c);
            column.setText(PROPERTY_NAMES[c]);
            widthChars += PROPERTY_COLUMN_WIDTH[c];
            column.setWidth(convertWidthInCharsToPixels(PROPERTY_COLUMN_WIDTH[c]));
        }
        gd = new GridData(GridData.FILL_BOTH);
        gd.verticalIndent = 2;
        gd.grabExcessHorizontalSpace = true;
        gd.widthHint = convertWidthInCharsToPixels(widthChars);
        gd.heightHint = convertHeightInCharsToPixels(20);
        table.setLayoutData(gd);

        viewer = new TableViewer(table);

        // Editors are indexed like PROPERTY_NAMES: a text editor for the name, which canModify
        // never lets open, a read-only combo over AVAILABLE_GROUPS for the group, and a checkbox
        // for removing the group.
        final CellEditor[] editors = new CellEditor[PROPERTY_NAMES.length];
        editors[0] = new TextCellEditor(table);
        editors[1] = new MFComboBoxCellEditor(table, AVAILABLE_GROUPS, SWT.READ_ONLY);
        editors[2] = new CheckboxCellEditor(table);
        viewer.setColumnProperties(PROPERTY_NAMES);
        viewer.setCellEditors(editors);
        viewer.setCellModifier(new ICellModifier() {

            public boolean canModify(Object element, String property) {
                // Only the column name is read-only; the group and checkbox cells are editable on
                // every row.
                return !PROPERTY_NAMES[0].equals(property);
            }

            public Object getValue(Object element, String property) {
                if (element instanceof LogColumnInfo) {
                    LogColumnInfo info = (LogColumnInfo) element;
                    
                    //value for combo editor
                    if (PROPERTY_NAMES[1].equals(property)) {
                        // The combo works on indexes and the id is the index into
                        // AVAILABLE_GROUPS, so the current group is preselected; id 0 selects the
                        // empty entry.
                        return info.getOwnerGroupId();
                    }
                    
                    //value for check editor
                    if (PROPERTY_NAMES[2].equals(property)) {
                        // True when the row has no group. The checkbox editor hands back the
                        // flipped value, so a grouped row (false) comes back true and is ungrouped
                        // in modify. An ungrouped row comes back false and is left unchanged.
                        return StringUtils.isBlank(info.getOwnerGroup());
                    }
                }
               
                // Fallback for unknown elements or properties; the name column never gets here
                // because canModify rejects it.
                return "";
            }

            public void modify(final Object element, String property, Object value) {
                // The modifier receives the table item rather than the model element, so the
                // LogColumnInfo is taken from the item's data.
                TableItem tableItem = (TableItem) element;
                Object data = tableItem.getData();
                if (data instanceof LogColumnInfo) {
                    LogColumnInfo info = (LogColumnInfo) data;
                    
                    //value from combo editor
                    if (PROPERTY_NAMES[1].equals(property)) {
                        // The combo's selected index becomes the new group id: picking index 2
                        // puts the column into group 2, and picking the empty first entry (index
                        // 0) removes it from its group.
                        Integer newValue = (Integer) value;
                        info.setOwnerGroupId(newValue);
                    }

                    //value from check editor
                    else if (PROPERTY_NAMES[2].equals(property)) {
                        if ((Boolean)value) {
                            info.setOwnerGroupId(0); //when true, remove the owner group of column
                        }
                    }
                }
                // The element changed in place, so only its row is relabelled and the row order
                // stays as it is; the grouped-first ordering is applied only when the dialog area
                // is created.
                viewer.refresh(data);
            }
        });
        viewer.setLabelProvider(new TableLabelProvider());
        viewer.setContentProvider(new ArrayContentProvider());
        // Temporary input; createDialogArea replaces it right after with the reordered list from
        // updateTableInput.
        viewer.setInput(inputDialog);
        
        //up-down buttons composite
        Composite buttonComposite = DialogUtils.createComposite(selComponent, SWT.NONE);
        gd = new GridData(GridData.FILL_VERTICAL);
        buttonComposite.setLayoutData(gd);
        layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        buttonComposite.setLayout(layout);

        upButton = DialogUtils.createButton(buttonComposite, "Up");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = SWT.BEGINNING;
        upButton.setLayoutData(gd);
        // Both move buttons start disabled because nothing is selected yet; updateMoveButtons
        // enables them as the selection changes.
        upButton.setEnabled(false);
        
        downButton = DialogUtils.createButton(buttonComposite, " Down ");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = SWT.BEGINNING;
        downButton.setLayoutData(gd);
        downButton.setEnabled(false);
        DialogUtils.LoopFire.addListener(upButton, new DialogUtils.LoopFire() {
            public void run() {
                // Works on a copy because getInputElements returns an unmodifiable view. Scanning
                // down from index 1, each selected row swaps with the one above it, so a block of
                // selected rows moves up as one: [A, B*, C*] becomes [B, A, C] at i = 1 and then
                // [B, C, A] at i = 2.
                List<LogColumnInfo> elems = getInputElements();
                List<LogColumnInfo> newElems = new ArrayList<LogColumnInfo>(elems);
                Set<LogColumnInfo> selection = new HashSet<LogColumnInfo>(getSelectedElements());
                // Index 0 is never moved up; the button is disabled while the first row is
                // selected.
                for (int i = 1, n = table.getItemCount(); i < n; i++) {
                    LogColumnInfo elem = newElems.get(i);
                    if (selection.contains(elem)) {
                        LogColumnInfo elem2 = newElems.get(i - 1);
                        newElems.set(i - 1, elem);
                        newElems.set(i, elem2);
                    }
                }
                // The new list replaces the viewer input and the buttons are re-evaluated, so a
                // row that reaches the top disables Up.
                setInputElements(newElems);
                updateMoveButtons(upButton, downButton, table);
            }
        });
        DialogUtils.LoopFire.addListener(downButton, new DialogUtils.LoopFire() {
            public void run() {
                // Mirror of the Up action: index n - i - 1 runs from n - 2 down to 0, and each
                // selected row swaps with the one below it. With n = 3, [A, B*, C] becomes [A, C,
                // B] at i = 1.
                List<LogColumnInfo> elems = getInputElements();
                List<LogColumnInfo> newElems = new ArrayList<LogColumnInfo>(elems);
                Set<LogColumnInfo> selection = new HashSet<LogColumnInfo>(getSelectedElements());
                for (int i = 1, n = table.getItemCount(); i < n; i++) {
                    LogColumnInfo elem = newElems.get(n - i - 1);
                    if (selection.contains(elem)) {
                        LogColumnInfo elem2 = newElems.get(n - i);
                        newElems.set(n - i, elem);
                        newElems.set(n - i - 1, elem2);
                    }
                }
                setInputElements(newElems);
                updateMoveButtons(upButton, downButton, table);
            }
        });

        // Rows can also be reordered by dragging; after the default drop handling the move buttons
        // are re-evaluated for the new positions.
        StructuredViewerDNDManager.addDNDListener(viewer, DND.DROP_MOVE, new StructuredViewerDNDManager.DefaultListener(){
            @Override
            public void drop(Widget targetWidget, ISelection selection, StructuredViewer viewer) {
                super.drop(targetWidget, selection, viewer);
                updateMoveButtons(upButton, downButton, table);
            }});
        
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                updateMoveButtons(upButton, downButton, table);
            }
        });

        table.getVerticalBar().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
               //close the combo editor while scrolling
                try {
                    // Any Throwable from deactivating the combo is swallowed, so scrolling goes on
                    // regardless.
                    editors[1].deactivate();
                }catch(Throwable e1){}
            }
        });

        setHelpAvailable(false);
        return selComponent;
    }

    
    /**
     * Up is enabled unless the selection includes the first row, and Down unless it includes the
     * last, so a move never pushes a selected row past either end. With rows [A, B, C], selecting
     * B enables both buttons; selecting A and B leaves only Down; selecting nothing disables both.
     */
    private void updateMoveButtons(Button upButton, Button downButton, Table table) {
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        if (selection.size() > 0) {
            upButton.setEnabled(!selection.toList().contains(viewer.getElementAt(0)));
            downButton.setEnabled(!selection.toList().contains(
                viewer.getElementAt(table.getItemCount() - 1)));
        } else {
            upButton.setEnabled(false);
            downButton.setEnabled(false);
        }
    }

    protected void computeResult() {
        // The base dialog calls this when OK is pressed. The result is the viewer's current list,
        // in displayed order and with the group ids as edited, which editGroups then copies and
        // compares.
        setSelectionResult(getInputElements().toArray());
    }

    private void setInputElements(List<LogColumnInfo> newElems) {
        // A null list becomes empty so the viewer never gets a null input; before the table exists
        // there is no viewer and nothing happens.
        if (newElems == null) {
            newElems = Collections.emptyList();
        }
        if (viewer != null) {
            viewer.setInput(newElems);
        }
    }

    
    @SuppressWarnings("unchecked")
    private List<LogColumnInfo> getInputElements() {
        // Unmodifiable view of the current input, which the move actions copy before rearranging.
        // It assumes the input is a List of LogColumnInfo, as set by updateTableInput and
        // setInputElements.
        return Collections.unmodifiableList((List<LogColumnInfo>) viewer.getInput());
    }

    private List<LogColumnInfo> getSelectedElements() {
        return Collections.unmodifiableList(((IStructuredSelection) viewer
            .getSelection()).toList());
    }

    /**
     * Column 0 shows the column label with an icon and column 1 the group name (empty for id 0).
     * Column 2 shows only a delete icon, and only on grouped rows, marking where the checkbox
     * removes the group.
     */
    private static final class TableLabelProvider extends LabelProvider implements
            ITableLabelProvider {

        public TableLabelProvider() {
        }

        public String getColumnText(Object element, int columnIndex) {
            LogColumnInfo info = (LogColumnInfo) element;
            if (columnIndex == 0) {
                return info.logColumn.label;
            } else if (columnIndex == 1) {
                return StringUtils.defaultString(info.getOwnerGroup());
            }
            return null;
        }

        public Image getColumnImage(Object element, int columnIndex) {
            LogColumnInfo info = (LogColumnInfo) element;
            if (columnIndex == 0) {
                return WebMLImages.get(Key.COLUMN);
            } else if (columnIndex == 2 && ! StringUtils.isBlank(info.getOwnerGroup())) {
                return PlatformUI.getWorkbench().getSharedImages()
                        .getImage("IMG_TOOL_DELETE");
            }
            return null;
        }
    }

    /**
     * One row of the dialog: a log column and the id of its group, with 0 meaning none. The id
     * indexes AVAILABLE_GROUPS directly, so it has to stay between 0 and GROUPS_COUNT.
     */
    private static final class LogColumnInfo {

        public final LogColumn logColumn;

        private int ownerGroupId;

        private LogColumnInfo(LogColumn logColumn) {
            this.logColumn = logColumn;
            assert this.logColumn != null;
        }
        
        public void setOwnerGroupId(int ownerGroupId) {
            this.ownerGroupId = ownerGroupId;
        }

        public String getOwnerGroup() {
            return AVAILABLE_GROUPS[ownerGroupId];
        }

        public int getOwnerGroupId() {
            return ownerGroupId;
        }

        /**
         * Two rows are equal when they wrap the same LogColumn instance and have the same group
         * id. editGroups relies on this to compare the edited rows with the baseline element by
         * element.
         */
        @Override
        public boolean equals(Object obj) {
            if (! (obj instanceof LogColumnInfo)) {
                return false;
            }
            LogColumnInfo info = (LogColumnInfo) obj;
            if (this.logColumn != info.logColumn) {
                return false;
            }
            if (this.ownerGroupId != info.ownerGroupId) {
                return false;
            }
            return true;
        }

        public LogColumnInfo copy() {
            // Separate object with the same column and id, used for the baseline and the result so
            // that later edits to the shown rows do not reach them.
            LogColumnInfo clone = new LogColumnInfo(this.logColumn);
            clone.ownerGroupId = this.ownerGroupId;
            return clone;
        }
    }

    /**
     * Edit the log groups that has been passed.
     * 
     * @param groups the list of original log groups (user inputs)
     * @return the new result log groups or null if the user set no change (cancel
     *         or user was set the same configuration)
     */
    public static final List<LogGroup> editGroups(List<LogGroup> groups) {
        List<LogGroup> newGroups = null;
        
        List<LogColumnInfo> dialogInput = new ArrayList<LogColumnInfo>();
        List<LogColumnInfo> oldDialogInput = new ArrayList<LogColumnInfo>();
        List<LogColumn> columns = new ArrayList<LogColumn>();
        Map<LogColumn, LogGroup> map = new HashMap<LogColumn, LogGroup>(); 
        // Flattens the groups in their given order, each group's columns in their order, and
        // records which group each column came from.
        for (LogGroup group : groups) {
            for (LogColumn logColumn : group.getColumns()) {
                columns.add(logColumn);
                map.put(logColumn, group);
            }
        }
        
        //put at the end the remains
        for (LogColumn logColumn : LogColumn.values()) {
            // LogColumn values in no group follow in enum order with id 0, so every value gets a
            // row object, though only groupFlag columns are shown.
            if (! columns.contains(logColumn)) {
                columns.add(logColumn);
            }
        }
        
        //Create the info
        LogGroup ownerLogGroup = null; 
        for (LogColumn logColumn : columns) {
            LogColumnInfo info = new LogColumnInfo(logColumn);
            ownerLogGroup = map.get(logColumn);
            if (ownerLogGroup != null) {
                // The group's id becomes the row's id; columns outside every group keep the
                // default 0.
                info.setOwnerGroupId(ownerLogGroup.id);
            }
            // Only columns with groupFlag are shown in the dialog, and the baseline records the
            // same columns. It holds copies, because the dialog edits the shown objects in place.
            if (info.logColumn.groupFlag) {
                dialogInput.add(info);
                oldDialogInput.add(info.copy());
            }
        }
        
        final EditLogGroupsDialog selDialog = new EditLogGroupsDialog(Workbenches.getActiveShell(), dialogInput);
        // Only OK can lead to a change; on Cancel newGroups stays null.
        if (selDialog.open() == IDialogConstants.OK_ID) {
           List<LogColumnInfo> result = new ArrayList<LogColumnInfo>();
           for (Object obj : selDialog.getResult()) {
               // Copies of the result are compared with the baseline copies. List.equals checks
               // size, order and each row's equals, so moving a column or changing its group both
               // count as a change; [A(1), B(0)] against a baseline of [B(0), A(1)] differs by
               // order alone.
               result.add(((LogColumnInfo)obj).copy());
           }
           if (!result.equals(oldDialogInput)) {
               newGroups = new ArrayList<LogGroup>();
               Map<Integer, LogGroup> logGroups = new HashMap<Integer, LogGroup>();
               
               //Create the empty groups
               for (int i = 0; i < WRLogTableGroupsPart.GROUPS_COUNT; i++) {
                   // Every group from 1 to GROUPS_COUNT is created, including those that end up
                   // empty.
                   LogGroup logGroup = new LogGroup(i+1);
                   newGroups.add(logGroup);
                   logGroups.put(logGroup.id, logGroup);
               }
               //populate the groups
               for (LogColumnInfo info : result) {
                   // Rows are added in displayed order, so each group's column order follows the
                   // table. Id 0 has no entry in the map, so ungrouped columns land in no group.
                   // Columns hidden from the dialog (groupFlag false) are not in the result, so
                   // they are in none of the new groups either.
                   LogGroup logGroup = logGroups.get(info.getOwnerGroupId());
                   if (logGroup != null) {
                       logGroup.addColumn(info.logColumn);
                   }
               }
               return newGroups;
           }
        }

        return newGroups;
    }
}
