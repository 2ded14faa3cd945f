/*
 * Builds a form section that holds a five-column table of roles: the role name, the participant
 * names, and three button columns for editing participants, project documentation and analyst
 * notes. Every edit goes through an undoable operation. A cell edit becomes a
 * ChangeElementOperation that sets changed fields on one Role. Add, remove and reorder become a
 * ChangeListOperation that replaces the whole role list in the model and the viewer through
 * setInputElements. Both kinds record the selection before running, restore it on undo and select
 * the touched roles on redo. Button states follow the selection and whether any role still has an
 * empty name.
 */
package com.cyderex.bpm.ui.editors.roles;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.roles.IRoleElement;
import com.cyderex.bpm.core.roles.Participant;
import com.cyderex.bpm.core.roles.Role;
import com.cyderex.bpm.core.roles.RolesException;
import com.cyderex.bpm.core.roles.RolesRoot;
import com.cyderex.bpm.model.IAnalystNotes;
import com.cyderex.bpm.model.IProjectDocumentation;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.dialogs.EditParticipantsDialog;
import com.cyderex.bpm.ui.dialogs.EditParticipantsHelper;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.EditableTable;
import com.cyderex.commons.mf.ui.dialogs.MultiLineInputDialog;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Section part that owns the role table viewer and its button panel. The constructor builds the
 * client composite before any widget is placed in it.
 */
public class RolesGeneralPageTable extends SectionPart {

  /**
   * Gives access to the RolesRoot that holds the role list, and to the editor whose undo context
   * is used.
   */
  private RolesGeneralPage editorPage;
  /**
   * Supplies the cell editors, cell modifier, label provider and button panel. It also turns list
   * and cell edits into operations.
   */
  private _EditableTable editableTable;
  private TableViewer viewer;

  /**
   * The four buttons are taken in order from the array returned by fillButtonPanel (add, remove,
   * up, down), and updateButtons toggles them.
   */
  private Button addButton;
  private Button removeButton;
  private Button upButton;
  private Button downButton;

  /**
   * Groups the undoable operations with the info objects that carry the new and old values for
   * them.
   */
  static final class _OperationFactory {

    /**
     * Each label starts an operation label and is followed by a space and the affected names or
     * the new value. For example, CHANGE_NAME with new name "Manager" gives "Rename Role Manager".
     */
    enum OperationType {
      CREATE_NEW_ROLE("Add Role"), //
      DELETE_ROLES("Delete Roles"), //
      REORDER_ROLES("Reorder Roles"), //
      CHANGE_NAME("Rename Role"), //
      CHANGE_PARTICIPANTLIST("Change Participants"), //
      CHANGE_ROLE_PROJECT_DOCUMENTATION("Change Role project documentation"), //
      CHANGE_ROLE_ANALYST_NOTE("Change Role analyst note"), //
      CHANGE_PARTICIPANT_PROJECT_DOCUMENTATION("Change Participant project documentation"), //
      CHANGE_PARTICIPANT_ANALYST_NOTE("Change Participant analyst note");

      public final String label;
      OperationType(String label) {
        // defaultString turns a null label into "", so label is never null.
        this.label = StringUtils.defaultString(label);
      }
    }

    /**
     * Returns null for a null label, for an info that records no change, or for any other data
     * type. Callers pass the result to executeOperation, which returns false on null, so an edit
     * that changes nothing adds no undo entry. For example, renaming "Clerk" to "Clerk" leaves the
     * ChangeElementInfo empty, and no operation is made.
     */
    public static final _AbstractOperation getOperation(String operationLabel, Object data, IUndoContext undoContext,
        TableViewer viewer) {
      // A null label comes from _EditableTable.setInputElements when the op type is none of add,
      // remove or reorder.
      if (operationLabel == null)
        return null;

      if (data instanceof ChangeElementInfo) {
        ChangeElementInfo info = (ChangeElementInfo) data;
        if (info.isEmpty())
          return null;
        return new ChangeElementOperation(operationLabel, info, undoContext, viewer);
      } else if (data instanceof ChangeListInfo) {
        ChangeListInfo info = (ChangeListInfo) data;
        if (info.isEmpty())
          return null;
        return new ChangeListOperation(operationLabel, info, undoContext, viewer);
      } else
        // no other cases now
        return null;
    }

    /**
     * Wraps doRedo and doUndo with selection handling. execute records the viewer selection once
     * and then calls redo. Redo selects the stored elements after changing the model. Undo
     * restores the selection recorded by execute.
     */
    static abstract class _AbstractOperation extends AbstractOperation {

      private final TableViewer viewer;
      /**
       * Distinct single elements to select after each redo; filled by addElementToSelect before
       * the operation runs.
       */
      private final List elementsToSelect = new ArrayList();
      /**
       * The viewer selection as it was just before execute, which undo puts back.
       */
      private final List oldSelectedElements = new ArrayList();
      {
        // enableSelection starts false, so redo leaves the selection alone until
        // addElementToSelect has stored at least one element.
        enableSelection = false;
      }
      private boolean enableSelection;

      public _AbstractOperation(String label, TableViewer viewer) {
        super(label);
        this.viewer = viewer;
      }

      /**
       * Null is ignored. A Collection fails the assertion, so a list is never stored as one
       * element. A duplicate is skipped by the contains check.
       */
      void addElementToSelect(Object element) {
        if (element == null)
          return;
        Assert.isTrue(!(element instanceof Collection),
            new StringBuilder("Invalid type '").append(element.getClass()).append("'").toString());
        if (elementsToSelect.contains(element))
          return;
        elementsToSelect.add(element);
        enableSelection = true;
      }

      void addElementsToSelect(Collection elements) {
        if (elements == null)
          return;
        for (Object element : elements)
          addElementToSelect(element);
      }

      /**
       * The first run records the prior selection and then goes through redo, so the first run and
       * later redos share one code path.
       */
      public final IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        oldSelectedElements.addAll(((IStructuredSelection) this.viewer.getSelection()).toList());
        return redo(monitor, info);
      }

      /**
       * A null list means the selection is left as it is. Any error from setSelection is logged
       * and swallowed, so a failed selection does not turn a finished model change into a failed
       * operation.
       */
      private void updateSelection(List selection) {
        try {
          if (selection == null)
            return;
          // A copy is handed to the viewer so the stored list is not shared. Reveal is true so the
          // selected rows are scrolled into view.
          this.viewer.setSelection(new StructuredSelection(new ArrayList(selection)), true);
        } catch (Throwable e) {
          WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
        }
      }

      /**
       * The model change runs first, so elements added by a list change are already in the viewer
       * input when they are selected.
       */
      public final IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        IStatus res = doRedo();
        updateSelection(enableSelection ? elementsToSelect : null);
        return res;
      }

      protected abstract IStatus doRedo() throws ExecutionException;

      /**
       * The prior selection is restored after the model change is reverted, so the selected
       * elements exist again in the input.
       */
      public final IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        IStatus res = doUndo();
        updateSelection(oldSelectedElements);
        return res;
      }

      protected abstract IStatus doUndo() throws ExecutionException;

    }

    /**
     * Records a pending change to one Role. Each Pair holds (new value, old value), and a null
     * field means that attribute is unchanged. The setters read the old value from the role when
     * called, so they must run before the operation is executed.
     */
    static final class ChangeElementInfo {

      public final Role element;
      public Pair<String, String> nameInfo;
      public Pair<List<Participant>, List<Participant>> participantListInfo;
      public Pair<String, String> analystNoteInfo;
      public Pair<String, String> projectDocumentationInfo;

      private ChangeElementInfo(Role element) {
        this.element = element;
      }

      /**
       * Null and "" count as the same value. With old null and new "", both become "" and no
       * change is made (null). With old "A" and new "B", the result is Pair("B", "A").
       */
      private Pair<String, String> createChange(String newValue, String oldValue) {
        oldValue = StringUtils.defaultString(oldValue);
        newValue = StringUtils.defaultString(newValue);
        if (oldValue.equals(newValue))
          return null;
        return new Pair<String, String>(newValue, oldValue);
      }

      public void setNameChange(String newValue) {
        nameInfo = createChange(newValue, element.getName());
      }

      /**
       * Null lists count as empty. Lists are compared with List.equals, which checks elements in
       * order using Participant.equals.
       */
      private Pair<List<Participant>, List<Participant>> createParticipantListChange(List<Participant> newValue,
          List<Participant> oldValue) {
        if (oldValue == null)
          oldValue = Collections.emptyList();
        if (newValue == null)
          newValue = Collections.emptyList();
        if (oldValue.equals(newValue))
          return null;
        return new Pair<List<Participant>, List<Participant>>(newValue, oldValue);
      }

      public void setParticipantListChange(List<Participant> newParticipantList) {
        participantListInfo = createParticipantListChange(newParticipantList, element.getParticipantList());
      }

      public void setAnalystNoteChange(String newValue) {
        analystNoteInfo = createChange(newValue, element.getAnalystNote());
      }

      public void setProjectDocumentationChange(String newValue) {
        projectDocumentationInfo = createChange(newValue, element.getProjectDocumentation());
      }

      /**
       * True when no attribute changed; getOperation then returns no operation.
       */
      public boolean isEmpty() {
        if (nameInfo == null && participantListInfo == null && analystNoteInfo == null && projectDocumentationInfo == null)
          return true;
        return false;
      }

    }

    /**
     * Redo writes the first value of each recorded pair to the role, and undo writes the second.
     * If a setter throws, the error is wrapped in ExecutionException, and attributes already set
     * in that pass stay set.
     */
    static final class ChangeElementOperation extends _AbstractOperation {

      public final ChangeElementInfo info;

      public ChangeElementOperation(String operationLabel, ChangeElementInfo info, IUndoContext undoContext,
          TableViewer viewer) {
        super(operationLabel, viewer);
        addContext(undoContext);
        this.info = info;
      }

      @Override
      public IStatus doRedo() throws ExecutionException {
        try {
          Pair<String, String> change = null;
          change = info.nameInfo;
          if (change != null)
            info.element.setName(change.first);
          change = info.analystNoteInfo;
          if (change != null)
            info.element.setAnalystNote(change.first);
          change = info.projectDocumentationInfo;
          if (change != null)
            info.element.setProjectDocumentation(change.first);
          if (info.participantListInfo != null)
            info.element.setParticipantList(info.participantListInfo.first);
        } catch (Throwable e) {
          throw new ExecutionException(e.getLocalizedMessage(), e);
        }
        return Status.OK_STATUS;
      }

      @Override
      public IStatus doUndo() throws ExecutionException {
        try {
          Pair<String, String> change = null;
          change = info.nameInfo;
          if (change != null)
            info.element.setName(change.second);
          change = info.analystNoteInfo;
          if (change != null)
            info.element.setAnalystNote(change.second);
          change = info.projectDocumentationInfo;
          if (change != null)
            info.element.setProjectDocumentation(change.second);
          if (info.participantListInfo != null)
            info.element.setParticipantList(info.participantListInfo.second);
        } catch (Throwable e) {
          throw new ExecutionException(e.getLocalizedMessage(), e);
        }
        return Status.OK_STATUS;
      }

    }

    /**
     * Snapshot of the row list before and after a list edit. Both are copied into unmodifiable
     * lists, so later changes to the lists passed in cannot alter what redo and undo restore. A
     * null list becomes empty.
     */
    static final class ChangeListInfo {

      public final RolesGeneralPageTable generalPageTable;
      public final List<Object> newList;
      public final List<Object> oldList;

      private ChangeListInfo(RolesGeneralPageTable generalPageTable, List newList, List oldList) {
        this.generalPageTable = generalPageTable;
        this.newList = newList != null ? Collections.unmodifiableList(new ArrayList<Object>(newList))
            : Collections.emptyList();
        this.oldList = oldList != null ? Collections.unmodifiableList(new ArrayList<Object>(oldList))
            : Collections.emptyList();
      }

      /**
       * Equal size, order and elements means there is nothing to do. So a reorder that leaves
       * every role at its old index produces no operation.
       */
      public boolean isEmpty() {
        return oldList.equals(newList);
      }

    }

    /**
     * Both directions replace the whole list through setInputElements, which updates the RolesRoot
     * first and then the viewer input.
     */
    static final class ChangeListOperation extends _AbstractOperation {

      public final ChangeListInfo info;

      public ChangeListOperation(String operationLabel, ChangeListInfo info, IUndoContext undoContext, TableViewer viewer) {
        super(operationLabel, viewer);
        addContext(undoContext);
        this.info = info;
      }

      @Override
      public IStatus doRedo() throws ExecutionException {
        try {
          // When the model rejects the list, setInputElements throws IllegalArgumentException, and
          // it surfaces here as ExecutionException.
          info.generalPageTable.setInputElements(info.newList);
        } catch (Throwable e) {
          throw new ExecutionException(e.getLocalizedMessage(), e);
        }
        return Status.OK_STATUS;
      }

      @Override
      public IStatus doUndo() throws ExecutionException {
        try {
          info.generalPageTable.setInputElements(info.oldList);
        } catch (Throwable e) {
          throw new ExecutionException(e.getLocalizedMessage(), e);
        }
        return Status.OK_STATUS;
      }

    }

  }

  /**
   * Steps run in this order: client composite, table, columns, viewer, cell editors, modifier,
   * label provider, content provider, selection forwarding, buttons, then initial button states.
   * No input is set here; the first refresh loads it.
   */
  public RolesGeneralPageTable(final Composite parent, FormToolkit toolkit, RolesGeneralPage editorPage) {
    super(parent, toolkit, Section.NO_TITLE | Section.EXPANDED);

    this.editorPage = editorPage;

    // Two grid columns: the table on the left and the button composite on the right.
    client = createClientComposite(getSection(), 2, toolkit);

    Table table = toolkit.createTable(client, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL
        | SWT.MULTI);

    table.setFont(JFaceResources.getDialogFont());

    table.setLinesVisible(true);
    table.setHeaderVisible(true);
    // Return or Tab with no modifier starts editing the first editable column instead of moving
    // focus out of the table. Setting detail to TRAVERSE_NONE cancels the focus traversal.
    table.addTraverseListener(new TraverseListener() {
      public void keyTraversed(TraverseEvent e) {
        if ((e.detail != SWT.TRAVERSE_RETURN && e.detail != SWT.TRAVERSE_TAB_NEXT) || e.stateMask != SWT.NONE)
          return;
        editableTable.editFirstColumnOrNextPossible(0);
        e.detail = SWT.TRAVERSE_NONE;
      }
    });

    // F2 edits and Delete removes the selected rows through EditableTable. doit is set to false so
    // the key gets no other handling.
    table.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.keyCode == SWT.F2 && e.stateMask == SWT.NONE) {
          editableTable.editFirstColumnOrNextPossible(0);
          e.doit = false;
        } else if (e.keyCode == SWT.DEL && e.stateMask == SWT.NONE) {
          editableTable.removeRows();
          e.doit = false;
        }
      }
    });
    table.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

    // Column positions must match the indexes in PROPERTIES. Widths are in characters of the table
    // font: 35 for the name and 55 for the participants.
    TableColumn roleNameTableColumn = new TableColumn(table, SWT.LEFT, 0);
    roleNameTableColumn.setWidth(DialogUtils.convertWidthInCharsToPixels(table, 35));
    roleNameTableColumn.setText("Role Name");

    TableColumn participantsTableColumn = new TableColumn(table, SWT.LEFT, 1);
    participantsTableColumn.setWidth(DialogUtils.convertWidthInCharsToPixels(table, 55));
    participantsTableColumn.setText("Participants");

    // Columns 2 to 4 have no title and are only 4 characters wide; they show the action button
    // images.
    TableColumn defineParticipantsTableColumn = new TableColumn(table, SWT.LEFT, 2);
    defineParticipantsTableColumn.setWidth(DialogUtils.convertWidthInCharsToPixels(table, 4));
    defineParticipantsTableColumn.setText("");

    TableColumn projectDocumentationTableColumn = new TableColumn(table, SWT.LEFT, 3);
    projectDocumentationTableColumn.setWidth(DialogUtils.convertWidthInCharsToPixels(table, 4));
    projectDocumentationTableColumn.setText("");

    TableColumn analystNoteTableColumn = new TableColumn(table, SWT.LEFT, 4);
    analystNoteTableColumn.setWidth(DialogUtils.convertWidthInCharsToPixels(table, 4));
    analystNoteTableColumn.setText("");

    viewer = new TableViewer(table);
    viewer.setColumnProperties(PROPERTIES);

    // The assertion ties the five columns to the five PROPERTIES entries that the cell modifier
    // and label provider index by.
    int columnsCount = viewer.getTable().getColumnCount();
    Assert.isTrue(columnsCount == PROPERTIES.length, "Columns and properties don't match (Columns=" + columnsCount
        + " Properties=" + PROPERTIES.length);

    editableTable = new _EditableTable(viewer, toolkit);

    // Any null slot gets a read-only text editor, so every column has an editor. _EditableTable
    // fills all five slots itself.
    CellEditor cellEditors[] = editableTable.createCellEditors();
    for (int i = 0; cellEditors != null && i < cellEditors.length; i++)
      if (cellEditors[i] == null)
        cellEditors[i] = new TextCellEditor(table, SWT.READ_ONLY);
    if (cellEditors != null)
      viewer.setCellEditors(cellEditors);

    viewer.setCellModifier(editableTable.createTableCellModifier());
    viewer.setLabelProvider(editableTable.createTableLabelProvider());

    viewer.setContentProvider(new ArrayContentProvider());

    // Forwards each viewer selection change to the managed form so other parts of the form can
    // react.
    viewer.addSelectionChangedListener(new ISelectionChangedListener() {

      public void selectionChanged(SelectionChangedEvent event) {
        getManagedForm().fireSelectionChanged(RolesGeneralPageTable.this, event.getSelection());
      }
    });

    Composite buttonComposite = toolkit.createComposite(client);

    // Relies on fillButtonPanel returning at least four buttons in the order add, remove, up,
    // down.
    Button buttons[] = editableTable.fillButtonPanel(buttonComposite);
    addButton = buttons[0];
    removeButton = buttons[1];
    upButton = buttons[2];
    downButton = buttons[3];

    // At this point there is no input and no selection, so add is enabled and remove, up and down
    // are disabled.
    updateGUI();
  }

  /**
   * Refuses to create a row while add is disabled, that is, while some role has an empty name.
   * Otherwise it asks the roles root for a new role with a fresh UUID.
   */
  private Object createNewRowElement() {
    if (!addButton.isEnabled())
      return null;
    return editorPage.getRolesRoot().createRole(BPMHelper.computeUUID());
  }

  private final void updateGUI() {
    updateButtons();
  }

  /**
   * Up is disabled when the selection includes the first row, and down when it includes the last;
   * remove follows whether anything is selected. For example, with rows A, B, C and B and C
   * selected, up is enabled and down is disabled. Add is disabled while any input role has an
   * empty or null name.
   */
  private final void updateButtons() {
    // update up/down buttons
    IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
    if (selection.size() > 0) {
      Table table = viewer.getTable();
      @SuppressWarnings("unchecked")
      List<?> selectionList = selection.toList();
      Object firstElement = viewer.getElementAt(0);
      // The selection is non-empty here, so the item count is at least one and the last index is
      // valid.
      Object lastElement = viewer.getElementAt(table.getItemCount() - 1);
      upButton.setEnabled(!selectionList.contains(firstElement));
      downButton.setEnabled(!selectionList.contains(lastElement));
      removeButton.setEnabled(true);
    } else {
      upButton.setEnabled(false);
      downButton.setEnabled(false);
      removeButton.setEnabled(false);
    }
    // update add button
    Object input = viewer.getInput();
    if (input != null) {
      @SuppressWarnings("unchecked")
      List<Object> inputList = (List<Object>) input;
      for (Object rowElement : inputList)
        if (StringUtils.isEmpty(((Role) rowElement).getName())) {
          addButton.setEnabled(false);
          return;
        }
      addButton.setEnabled(true);
    } else
      addButton.setEnabled(true);
  }

  /**
   * Splits the string on '$' and selects, in role-list order, the roles whose location is in the
   * set. Each location is matched once, and the loop stops early when all are found. For example,
   * "a$b" with roles at a, c, b selects the roles at a and b. An empty string selects nothing and
   * keeps the current selection.
   */
  public void selectLocations(String locationsAsString) {
    // select locations
    Set<String> locSet = new HashSet<String>(Arrays.asList(StringUtils.split(locationsAsString, "$")));
    List<Role> roleList = new ArrayList<Role>();
    for (Role role : editorPage.getRolesRoot().getRoleList()) {
      if (locSet.isEmpty())
        break;
      String loc = role.getLocation();
      if (locSet.contains(loc)) {
        roleList.add(role);
        locSet.remove(loc);
      }
    }
    if (!roleList.isEmpty())
      viewer.setSelection(new StructuredSelection(roleList), true);
  }

  // will be managed by the SectionPart.
  public final Composite client;

  /**
   * Creates the section client with a GridLayout of 4-pixel margins and numCols columns. It
   * registers the composite as the section's client and has the toolkit paint borders for its
   * children.
   */
  protected final Composite createClientComposite(Section section, int numCols, FormToolkit toolkit) {
    Composite client = toolkit.createComposite(section);
    GridLayout layout = new GridLayout();
    layout.marginWidth = 4;
    layout.marginHeight = 4;
    layout.numColumns = numCols;
    client.setLayout(layout);
    section.setClient(client);
    toolkit.paintBordersFor(client);
    return client;
  }

  /**
   * A null list counts as empty. The model is updated before the viewer. If the model rejects the
   * list, this throws and the viewer keeps its input, so the operation doing or undoing the change
   * fails. Every element must be a Role.
   */
  protected final void setInputElements(List<Object> rowElementList) {
    if (rowElementList == null)
      rowElementList = Collections.emptyList();
    if (viewer == null)
      return;
    RolesRoot root = editorPage.getRolesRoot();
    List<Role> newRoleList = new ArrayList<Role>();
    // A non-Role element fails this cast before the model is touched, so neither the model nor the
    // viewer changes.
    for (Object rowElement : rowElementList)
      newRoleList.add((Role) rowElement);
    try {
      root.setRoleList(newRoleList);
    } catch (RolesException e) {
      throw new IllegalArgumentException(e.getLocalizedMessage(), e);
    }
    // The viewer keeps this very list as its input; updateButtons reads it back later.
    viewer.setInput(rowElementList);
  }

  /**
   * Stays true until the first refresh has loaded the role list into the viewer.
   */
  private boolean firstRefresh = true;

  /**
   * The first call loads the roles from the roles root and selects the first one. Later calls only
   * redraw the rows with the input kept, because list edits set the input themselves through
   * setInputElements.
   */
  @Override
  public void refresh() {
    super.refresh();
    if (firstRefresh) {
      List roleList = editorPage.getRolesRoot().getRoleList();
      setInputElements(roleList);
      if (!roleList.isEmpty())
        viewer.setSelection(new StructuredSelection(roleList.get(0)), true);
      firstRefresh = false;
      return;
    }
    viewer.refresh();
  }

  /**
   * Reloads or redraws through refresh, which follows the firstRefresh rule.
   */
  public void adjustValues() {
    refresh();
  }

  /**
   * Recomputes only the button states from the current selection and names.
   */
  public void adjustEnabledStates() {
    updateButtons();
  }

  /**
   * Column property ids. Each index is the column index that the cell editors, canModify,
   * getValueToModify, modify and the label methods compare against.
   */
  public static final String PROPERTIES[] = { "NAME", //
      "PARTICIPANTS", //
      "DEFINE_PARTICIPANTS", //
      "PROJECT_DOCUMENTATION", //
      "ANALYST_NOTE" };

  /**
   * Connects the generic EditableTable to roles. It creates rows, turns list edits into
   * ChangeListOperations and cell edits into ChangeElementOperations, and supplies the labels and
   * images.
   */
  private final class _EditableTable extends EditableTable {

    private final FormToolkit toolkit;

    public _EditableTable(TableViewer viewer, FormToolkit toolkit) {
      super(viewer);
      this.toolkit = toolkit;
    }

    public boolean isDirectEditable(String property) {
      return true;
    }

    public Object createNewRowElement() {
      return RolesGeneralPageTable.this.createNewRowElement();
    }

    /**
     * Builds the label from the op type. Add lists the new roles, remove lists the removed roles,
     * and reorder lists the roles whose index changed. For example, old [A, B, C] and new [B, A,
     * C] give "Reorder Roles B A". Added and removed roles go into the selection set; a reorder
     * keeps the current selection.
     */
    public void setInputElements(List newElements, List oldElements, EditableTableOperationType opType) {
      String operationLabel = null;
      Set elementsToSelect = new HashSet();
      // create operation
      _OperationFactory.ChangeListInfo info = new _OperationFactory.ChangeListInfo(RolesGeneralPageTable.this,
          newElements, oldElements);
      if (EditableTableOperationType.OP_TYPE_ADD == opType) {
        List<String> names = new ArrayList<String>();
        for (Object object : newElements)
          if (!oldElements.contains(object)) {
            names.add(((Role) object).getName());
            elementsToSelect.add(object);
          }
        operationLabel = new StringBuilder(_OperationFactory.OperationType.CREATE_NEW_ROLE.label).append(" ")
            .append(StringUtils.join(names, ' ')).toString();
      } else if (EditableTableOperationType.OP_TYPE_REMOVE == opType) {
        List<String> names = new ArrayList<String>();
        for (Object object : oldElements)
          if (!(newElements.contains(object))) {
            names.add(((Role) object).getName());
            elementsToSelect.add(object);
          }
        operationLabel = new StringBuilder(_OperationFactory.OperationType.DELETE_ROLES.label).append(" ")
            .append(StringUtils.join(names, ' ')).toString();
      } else if (EditableTableOperationType.OP_TYPE_REORDER == opType) {
        List<String> names = new ArrayList<String>();
        // A role's position in the new list is compared with its index in the old list; roles not
        // in the old list (index -1) are named too.
        int index = 0;
        for (Object object : newElements) {
          if (oldElements.indexOf(object) != index)
            names.add(((Role) object).getName());
          index++;
        }
        // select elements
        elementsToSelect.addAll(((IStructuredSelection) RolesGeneralPageTable.this.viewer.getSelection()).toList());
        operationLabel = new StringBuilder(_OperationFactory.OperationType.REORDER_ROLES.label).append(" ")
            .append(StringUtils.join(names, ' ')).toString();
      }
      // No operation results when both lists are equal or when the label is null. executeOperation
      // then returns false and nothing changes.
      _OperationFactory._AbstractOperation op = _OperationFactory.getOperation(operationLabel, info,
          RolesGeneralPageTable.this.getUndoContext(), RolesGeneralPageTable.this.viewer);
      if (op != null)
      // add elements to select to operation
        op.addElementsToSelect(elementsToSelect);
      // execute operation
      RolesGeneralPageTable.executeOperation(op);
    }

    public void updateGUI() {
      RolesGeneralPageTable.this.updateGUI();
    }

    /**
     * We use {@link #setInputElements(List, List, EditableTableOperationType)}.
     */
    public void changed() {
    }

    /**
     * Uses the form toolkit so the buttons match the form's style.
     */
    public Button createButton(Composite buttonComposite, String label) {
      return this.toolkit.createButton(buttonComposite, label, SWT.PUSH);
    }

    /**
     * Slot 1 also gets a name editor, but canModify blocks column 1. Slot 2 opens the participants
     * dialog, and slots 3 and 4 open multi-line text dialogs.
     */
    public CellEditor[] createCellEditors() {
      CellEditor[] editors = new CellEditor[5];
      editors[0] = new NameCellEditor(RolesGeneralPageTable.this.viewer.getTable());
      editors[1] = new NameCellEditor(RolesGeneralPageTable.this.viewer.getTable());
      editors[2] = new RefCellEditor(RolesGeneralPageTable.this.viewer);
      editors[3] = new ProjectDocumentationEditor(RolesGeneralPageTable.this.viewer);
      editors[4] = new AnalystNoteEditor(RolesGeneralPageTable.this.viewer);
      Assert.isTrue(PROPERTIES.length == editors.length, "Invalid length (Properties vs CellEditors)");
      return editors;
    }

    /**
     * The value is a Pair of the role and its participant list. Cancelling the dialog returns the
     * current list, so modify sees equal lists and makes no operation.
     */
    public class RefCellEditor extends AbstractActionButtonCellEditor {

      public RefCellEditor(TableViewer viewer, Image imageEnabled, Image imageDisabled) {
        super(viewer, imageEnabled, imageDisabled);
      }

      public RefCellEditor(TableViewer viewer) {
        super(viewer, MFImages.get(MFImages.Key.BROWSE));
      }

      protected final Object getOldValue(Object rowElement) {
        Role role = (Role) rowElement;
        return new Pair<Role, List<Participant>>(role, role.getParticipantList());
      }

      @SuppressWarnings("unchecked")
      protected Object getNewValue(Object oldValue) {
        Pair<Role, List<Participant>> pair = (Pair<Role, List<Participant>>) oldValue;
        if (pair == null)
          return pair;
        Role role = pair.first;
        List<Participant> currentParticipantList = pair.second;
        List<Participant> newParticipantList = editParticipants(role, currentParticipantList);
        return new Pair<Role, List<Participant>>(role, newParticipantList);
      }

      /**
       * On OK the list is rebuilt: each dialog result item must be an EditParticipantInfo and
       * becomes a new Participant created by the role. A null result gives an empty list, which
       * clears the participants.
       */
      private final List<Participant> editParticipants(Role role, List<Participant> currentParticipantList) {
        EditParticipantsDialog dialog = new EditParticipantsDialog(MFUIPlugin.getActiveWorkbenchShell(),
            role);
        if (dialog.open() != Window.OK)
          return currentParticipantList;
        List<Participant> participantList = new ArrayList<Participant>();
        Object[] result = dialog.getResult();
        if (result != null)
          for (Object item : result) {
            EditParticipantsHelper.EditParticipantInfo info = (EditParticipantsHelper.EditParticipantInfo) item;
            participantList.add(role.createParticipant(info.getName(), info.getPassword(), info.getEmail(), info.getComment(),
                info.getProjectDocumentation()));
          }
        return participantList;
      }

      protected final Object doGetValue() {
        return this.currentValue;
      }

      /**
       * Holds the pair set by doSetValue, and doGetValue returns it unchanged.
       */
      private Pair<Role, List<Participant>> currentValue;

      @SuppressWarnings("unchecked")
      protected final void doSetValue(Object value) {
        currentValue = (Pair<Role, List<Participant>>) value;
      }

    }

    /**
     * Edits project documentation in a multi-line dialog. A non-String old value starts the dialog
     * empty. OK returns the dialog text, and cancel returns null.
     */
    public class ProjectDocumentationEditor extends AbstractActionButtonCellEditor {

      public ProjectDocumentationEditor(TableViewer viewer) {
        super(viewer);
      }

      protected final Object getOldValue(Object rowElement) {
        return ((IRoleElement) rowElement).getProjectDocumentation();
      }

      protected Object getNewValue(Object oldValue) {
        if (!(oldValue instanceof String))
          oldValue = "";
        if (this.projectDocumentationEditDialog.open((String) oldValue) == Window.OK)
          return this.projectDocumentationEditDialog.getValue();
        return null;
      }

      private String value;

      /**
       * A null value reads back as "".
       */
      protected Object doGetValue() {
        return StringUtils.defaultString(this.value);
      }

      protected void doSetValue(Object value) {
        Assert.isTrue(value instanceof String || value == null);
        this.value = StringUtils.defaultString((String) value);
      }

      /**
       * Created once per editor using the workbench shell at that time. The help context is
       * attached when the shell is configured, and the preferred width is 100 characters.
       */
      private final MultiLineInputDialog projectDocumentationEditDialog = new MultiLineInputDialog(
          MFUIPlugin.getActiveWorkbenchShell(), BPMElementLabelProvider.getGenericText(IProjectDocumentation.class),
          null) {

        @Override
        protected void configureShell(Shell shell) {
          super.configureShell(shell);
          PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, "com.cyderex.bpm.ui.ProjectDocumentationDialog");
        }

        protected int getPreferredWidthInChars() {
          return 100;
        }
      };

      /**
       * The icon shows whether the role's project documentation is empty or filled;
       * candidatedImage and enabled are not used.
       */
      protected Image computeButtonImage(Object element, Image candidatedImage, boolean enabled) {
        IRoleElement roleElement = (IRoleElement) element;
        if (StringUtils.isEmpty(roleElement.getProjectDocumentation())) {
          return BPMImages.get(BPMImages.Key.PROJECT_DOCUMENTATIONS_EMPTY);
        } else {
          return BPMImages.get(BPMImages.Key.PROJECT_DOCUMENTATIONS_FULL);
        }
      }

    }

    /**
     * Same pattern as ProjectDocumentationEditor, but for the analyst note, with its own dialog,
     * help id and icons.
     */
    public class AnalystNoteEditor extends AbstractActionButtonCellEditor {

      public AnalystNoteEditor(TableViewer viewer) {
        super(viewer);
      }

      protected final Object getOldValue(Object rowElement) {
        return ((IRoleElement) rowElement).getAnalystNote();
      }

      protected Object getNewValue(Object oldValue) {
        if (!(oldValue instanceof String))
          oldValue = "";
        if (this.analystNoteEditDialog.open((String) oldValue) == Window.OK)
          return this.analystNoteEditDialog.getValue();
        return null;
      }

      private String value;

      protected Object doGetValue() {
        return StringUtils.defaultString(this.value);
      }

      protected void doSetValue(Object value) {
        Assert.isTrue(value instanceof String || value == null);
        this.value = StringUtils.defaultString((String) value);
      }

      private final MultiLineInputDialog analystNoteEditDialog = new MultiLineInputDialog(
          MFUIPlugin.getActiveWorkbenchShell(), BPMElementLabelProvider.getGenericText(IAnalystNotes.class),
          null) {

        @Override
        protected void configureShell(Shell shell) {
          super.configureShell(shell);
          PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, "com.cyderex.bpm.ui.AnalystNotesDialog");
        }

        protected int getPreferredWidthInChars() {
          return 100;
        }
      };

      /**
       * Uses the dimmed comment icon when the note is empty or null and the normal one otherwise.
       */
      protected Image computeButtonImage(Object element, Image candidatedImage, boolean enabled) {
        IRoleElement roleElement = (IRoleElement) element;
        if (StringUtils.isEmpty(roleElement.getAnalystNote())) {
          return MFImages.get(MFImages.Key.COMMENT_VALUE_DIS);
        } else {
          return MFImages.get(MFImages.Key.COMMENT_VALUE);
        }
      }

    }

    /**
     * Every column but the participants text column can be edited; participants change through
     * column 2 instead.
     */
    public boolean canModify(Object element, String property) {
      return !PROPERTIES[1].equals(property);
    }

    /**
     * The name column gives the current name, and column 2 gives the Pair that RefCellEditor
     * expects. Every other column gives null.
     */
    public Object getValueToModify(Object element, String property) {
      Role role = (Role) element;
      if (PROPERTIES[0].equals(property))
        return getColumnText(role, property);
      if (PROPERTIES[2].equals(property))
        return new Pair<Role, List<Participant>>(role, role.getParticipantList());
      if (PROPERTIES[3].equals(property) || PROPERTIES[4].equals(property))
        return null;
      return null;
    }

    /**
     * Records a change to one attribute and builds an operation labelled with the type and the new
     * value. When the value equals the current one, no operation is made and false is returned.
     * Otherwise the edited role is selected after redo.
     */
    public boolean modify(Object element, String property, Object value) {
      _OperationFactory._AbstractOperation op = null;
      Role role = (Role) element;
      _OperationFactory.ChangeElementInfo info = new _OperationFactory.ChangeElementInfo(role);
      if (PROPERTIES[0].equals(property)) {
        String newName = (String) value;
        info.setNameChange(newName);
        op = _OperationFactory.getOperation(
            new StringBuilder(_OperationFactory.OperationType.CHANGE_NAME.label).append(" ").append(newName)
                .toString(), info, RolesGeneralPageTable.this.getUndoContext(), RolesGeneralPageTable.this.viewer);
      } else if (PROPERTIES[2].equals(property)) {
        @SuppressWarnings("unchecked")
        Pair<Role, List<Participant>> pair = (Pair) value;
        List<Participant> newParticipantList = pair != null ? pair.second : null;
        info.setParticipantListChange(newParticipantList);
        op = _OperationFactory.getOperation(new StringBuilder(
            _OperationFactory.OperationType.CHANGE_PARTICIPANTLIST.label).append(" of Role ").append(role.getName())
            .toString(), info, RolesGeneralPageTable.this.getUndoContext(), RolesGeneralPageTable.this.viewer);
      } else if (PROPERTIES[3].equals(property)) {
        String newProjectDocumentation = (String) value;
        info.setProjectDocumentationChange(newProjectDocumentation);
        op = _OperationFactory.getOperation(
            new StringBuilder(_OperationFactory.OperationType.CHANGE_ROLE_PROJECT_DOCUMENTATION.label)
                .append(" ").append(newProjectDocumentation).toString(), info, RolesGeneralPageTable.this
                .getUndoContext(), RolesGeneralPageTable.this.viewer);
      } else if (PROPERTIES[4].equals(property)) {
        String newAnalystNote = (String) value;
        info.setAnalystNoteChange(newAnalystNote);
        op = _OperationFactory.getOperation(
            new StringBuilder(_OperationFactory.OperationType.CHANGE_ROLE_ANALYST_NOTE.label).append(" ").append(
                newAnalystNote).toString(), info, RolesGeneralPageTable.this.getUndoContext(),
            RolesGeneralPageTable.this.viewer);
      }
      if (op != null)
      // add element to select
        op.addElementToSelect(info.element);

      // execute operation
      return RolesGeneralPageTable.executeOperation(op);
    }

    /**
     * Only the name column shows the role icon.
     */
    public Image getColumnImage(Object element, String property) {
      if (PROPERTIES[0].equals(property))
        return BPMImages.get(BPMImages.Key.ROLE);
      return null;
    }

    /**
     * Participant names are joined by single spaces; the button columns return no text.
     */
    public String getColumnText(Object element, String property) {
      Role role = (Role) element;
      if (PROPERTIES[0].equals(property))
        return role.getName();
      if (PROPERTIES[1].equals(property)) {
        List<String> participantNames = new ArrayList<String>();
        for (Participant participant : role.getParticipantList())
          participantNames.add(participant.getName());
        return StringUtils.join(participantNames, " ");
      }
      return null;
    }

    /**
     * The participants column, which canModify keeps from direct editing, is drawn light gray.
     */
    @Override
    public Color getForegroundColor(Object element, String property) {
      if (PROPERTIES[1].equals(property))
        return ColorConstants.lightGray;
      return super.getForegroundColor(element, property);
    }

  }

  /**
   * Null means the edit changed nothing, so it returns false without touching the undo history;
   * any other operation is passed to RolesEditor.
   */
  private static final boolean executeOperation(IUndoableOperation op) {
    if (op == null)
      return false;
    return RolesEditor.executeOperation(op);
  }

  /**
   * Reads the undo context from the page's editor, which must be a RolesEditor.
   */
  private final IUndoContext getUndoContext() {
    return RolesGeneralPageTable.getUndoContext((RolesEditor) this.editorPage.getEditor());
  }

  /**
   * The editor must supply an IUndoContext adapter; otherwise the assertion fails before any
   * operation is built.
   */
  private static final IUndoContext getUndoContext(RolesEditor editor) {
    IUndoContext undoContext = (IUndoContext) editor.getAdapter(IUndoContext.class);
    Assert.isNotNull(undoContext, "Missing " + IUndoContext.class.getSimpleName());
    return undoContext;
  }

}
