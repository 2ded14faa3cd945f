/*
 * Shows an activity node's parameters in a resizable dialog as a tree of parameter families and
 * their children. Visible, Editable and Required checkbox columns are turned into one edit policy
 * string per row: "Read Only", "Editable", "Editable Mandatory" or blank. CellModifier writes
 * these policies into an ActivityParametersDialogModel built from the node, and the label provider
 * draws checked, partial or unchecked boxes from getState. Up/Down buttons and drag-and-drop
 * reorder siblings that share one parent, through resetInput. The dialog's result is the model
 * itself. A hyperlink opens the process parameter editor, optionally applying pending changes
 * through the command stack, and then rebuilds the model.
 */
package com.cyderex.bpm.ui.dialogs;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.operations.ClipboardActivityParametersAttributeDescriptor;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IBusinessObjectParameter;
import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.bpm.model.IPropertyParameter;
import com.cyderex.bpm.model.ISimpleParameter;
import com.cyderex.bpm.model.ISimpleParameters;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.BPMImages.Key;
import com.cyderex.bpm.ui.actions.EditProcessParametersAction;
import com.cyderex.bpm.ui.commands.ChangeActivityParametersCommand;
import com.cyderex.bpm.ui.commands.EditProcessParametersCommand;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialogModel.BusinessObjectParameterModel;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialogModel.IChild;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialogModel.IFamily;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialogModel.IModel;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialogModel.PropertyParameterModel;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialogModel.SimpleParameterModel;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialogModel.SimpleParametersModel;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.viewers.StructuredViewerDNDManager;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils.LoopFire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public final class ActivityParametersDialog extends SelectionStatusDialog {
  /**
   * Rebuilt from bpmNode by resetDialogModel; the same instance is the viewer input and the single
   * element of the dialog result, which getActivityParametersDialogModel asserts.
   */
  private ActivityParametersDialogModel dialogModel;

  private final IBPMNode bpmNode;

  private final boolean isServiceTask;

  /**
   * Assigned by createTreeViewer inside createDialogArea, which runs before resetDialogModel first
   * uses it.
   */
  private TreeViewer viewer;

  private Label statusBar;

  /**
   * Tri-state for a checkbox cell; UNKNOWN marks a family whose own policy leaves the column
   * unchecked while at least one child checks it.
   */
  private static enum State {
    CHECKED, UNCHECKED, UNKNOWN
  } // end State

  /**
   * Supplies text for the Name and Edit Policy columns and checkbox images for the others, using
   * the disabled image variant wherever the shared cell modifier refuses an edit.
   */
  private static final class ViewerLabelProvider extends LabelProvider implements ITableLabelProvider {

    /**
     * Constant order fixes each column's index, and name() gives the column property string the
     * cell modifier compares against; widths are in characters and converted to pixels from the
     * dialog font.
     */
    public static enum ColumnType {
      COLUMN_LABEL("Name", 50),
      COLUMN_VISIBLE("Visible", 14),
      COLUMN_EDITABLE("Editable", 14),
      COLUMN_REQUIRED("Required", 14),
      COLUMN_EDIT_POLICY("Edit Policy", 20);

      private final String title;
      private final int width;

      private ColumnType(String title, int width) {
        this.title = title;
        this.width = width;
      }

      /**
       * For service tasks the Visible and Required columns get width 0, which hides them; every
       * other case returns the constant's width.
       */
      public Integer getWidth(boolean isServiceTask) {
        if(isServiceTask && (this == COLUMN_VISIBLE || this == COLUMN_REQUIRED)) {
          return 0;
        }
        return width;
      }

      /**
       * For service tasks the Editable column header is left blank, while the status bar reports
       * that column's count as "selected".
       */
      public String getTitle(boolean isServiceTask) {
        if(isServiceTask && this == COLUMN_EDITABLE) {
          return "";
        }
        return title;
      }

      /**
       * Linear lookup in values(); for example COLUMN_REQUIRED gives 3 and COLUMN_EDIT_POLICY
       * gives 4.
       */
      public int getPosition() {
        return ArrayUtils.indexOf(values(), this);
      }
    } // end ColumnType

    private final CellModifier cellModifier;

    public ViewerLabelProvider(CellModifier cellModifier) {
      this.cellModifier = cellModifier;
    }

    /**
     * Checkbox columns return null text so only their image shows.
     */
    @Override
    public String getColumnText(Object element, int columnIndex) {
      IModel model = (IModel) element;
      if(columnIndex == ColumnType.COLUMN_LABEL.getPosition()) {
        return model.getLabel();
      }
      else if(columnIndex == ColumnType.COLUMN_EDIT_POLICY.getPosition()) {
        return model.getEditPolicy();
      }
      else {
        return null;
      }
    }

    /**
     * In the Name column the icon depends on the model subtype; in other columns
     * SimpleParametersModel rows and the Edit Policy column get a blank image, and every remaining
     * cell gets a checkbox image for its tri-state.
     */
    @Override
    public Image getColumnImage(Object element, int columnIndex) {
      if(columnIndex == ColumnType.COLUMN_LABEL.getPosition()) {
        if(element instanceof BusinessObjectParameterModel) {
          return BPMElementLabelProvider.INSTANCE.getGenericImage(IBusinessObjectParameter.class);
        }
        else if(element instanceof PropertyParameterModel) {
          return BPMElementLabelProvider.INSTANCE.getGenericImage(IPropertyParameter.class);
        }
        else if(element instanceof SimpleParametersModel) {
          return BPMElementLabelProvider.INSTANCE.getGenericImage(ISimpleParameters.class);
        }
        else if(element instanceof SimpleParameterModel) {
          return BPMElementLabelProvider.INSTANCE.getGenericImage(ISimpleParameter.class);
        }
      }
      else {
        if(element instanceof SimpleParametersModel) {
          return MFImages.get(MFImages.Key.BLANK);
        }
        // The column index is used as the ColumnType ordinal, so the property matches the names
        // registered with setColumnProperties.
        String property = ColumnType.values()[columnIndex].name();
        if(ColumnType.COLUMN_EDIT_POLICY.name().equals(property)) {
          return MFImages.get(MFImages.Key.BLANK);
        }
        IModel model = (IModel) element;
        boolean modifiable = cellModifier.canModify(element, property);
        if(State.CHECKED == getState(model, property)) {
          return BPMImages.get(modifiable ? Key.CHECKBOX_TRUE : Key.CHECKBOX_TRUE_DIS);
        }
        else if(State.UNKNOWN == getState(model, property)) {
          return BPMImages.get(modifiable ? Key.CHECKBOX_UNKNOWN : Key.CHECKBOX_UNKNOWN_DIS);
        }
        else {
          return BPMImages.get(modifiable ? Key.CHECKBOX_FALSE : Key.CHECKBOX_FALSE_DIS);
        }
      }
      return null;
    }
  } // end ViewerLabelProvider

  public ActivityParametersDialog(Shell shell, IBPMNode bpmNode) {
    super(shell);
    this.bpmNode = bpmNode;
    // valueOf is called on the node's "@execution" attribute, and equals is invoked on what it
    // returns.
    this.isServiceTask = bpmNode.valueOf("@execution").equals("serviceExecution");
    setTitle("Activity Parameters");
    // Adds resizing to the default shell style so the tree can grow with the window.
    setShellStyle(getShellStyle() | SWT.RESIZE);
  } // end constructor

  @Override
  protected Control createDialogArea(Composite parent) {
    // The main panel is created before resetDialogModel runs, because resetting needs both viewer
    // and statusBar to exist.
    Composite dialogArea = (Composite) super.createDialogArea(parent);
    Composite mainPanel = createMainPanel(dialogArea);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd.heightHint = 400;
    mainPanel.setLayoutData(gd);
    PlatformUI.getWorkbench().getHelpSystem().setHelp(dialogArea, "com.cyderex.bpm.ui.ActivityParametersDialog");
    resetDialogModel();

    return dialogArea;
  }

  /**
   * Called on every reset, so pressing OK always yields the current model as a one-element result.
   */
  protected void computeResult() {
    setSelectionResult(new Object[] { dialogModel });
  }

  /**
   * Any edits not yet applied are discarded, because a fresh model is read from the node; the
   * result, viewer input, expansion and status bar then follow it.
   */
  private void resetDialogModel() {
    dialogModel = new ActivityParametersDialogModel(bpmNode);

    computeResult();
    reinitTreeViewer(viewer);
    viewer.refresh();
    updateStatusBar();
  }

  /**
   * Returns null until a one-element result has been set.
   */
  public ActivityParametersDialogModel getActivityParametersDialogModel() {
    final Object[] res = getResult();
    if(res != null && res.length == 1) {
      Assert.isTrue(dialogModel == res[0]);
      return (ActivityParametersDialogModel) res[0];
    }
    return null;
  }

  /**
   * Two-column grid: a header across both columns, the tree on the left, the move buttons on the
   * right, and a footer across both with the status label and the hyperlink.
   */
  private Composite createMainPanel(Composite dialogArea) {
    Composite mainPanel = DialogUtils.createComposite(dialogArea, SWT.NONE);
    final GridLayout gridLayout = DialogUtils.createSimpleGridLayout(2, false);
    gridLayout.horizontalSpacing = 6;
    gridLayout.verticalSpacing = 4;
    mainPanel.setLayout(gridLayout);

    Composite headerPanel = createHeaderPanel(mainPanel, bpmNode);
    GridData headerPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
    headerPanelGridData.horizontalSpan = gridLayout.numColumns;
    headerPanel.setLayoutData(headerPanelGridData);

    // Assigns the viewer field, which the next line relies on.
    createTreeViewer(dialogModel, mainPanel);

    viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    Composite buttonPanel = createButtonPanel(mainPanel, viewer);
    buttonPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

    Composite footerPanel = DialogUtils.createComposite(mainPanel, SWT.NONE);
    footerPanel.setLayout(DialogUtils.createSimpleGridLayout(2, false));
    GridData footerPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
    footerPanelGridData.horizontalSpan = gridLayout.numColumns;
    footerPanel.setLayoutData(footerPanelGridData);

    statusBar = new Label(footerPanel, SWT.NONE);
    statusBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    final Hyperlink link = new Hyperlink(footerPanel, SWT.NONE);
    link.setText("Edit Process Parameters");
    link.setUnderlined(true);
    link.setForeground(new HyperlinkSettings(mainPanel.getDisplay()).getActiveForeground());
    link.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
    // Flow: ensure the process has parameters, optionally apply this dialog's pending changes,
    // open the process parameter dialog, execute its edits as a command, then rebuild the model
    // from the node.
    link.addHyperlinkListener(new HyperlinkAdapter() {
      public void linkActivated(final HyperlinkEvent e) {
        // Set once anything has been executed on the command stack, so the finally block re-reads
        // the node even when a later step returns early.
        boolean needResetDialogModel = false;
        try {
          final IProcess process = BPMHelper.getOwnerProcess(bpmNode);
          final IParameters parameters = EditProcessParametersAction.ensureParametersAdded(process);
          // Without a parameters container nothing was executed yet, so returning here skips the
          // reset.
          if(parameters == null) {
            return;
          }
          CommandStack commandStack = MFUIPlugin.getDefault().getEditDomain(bpmNode).getCommandStack();
          Assert.isNotNull(commandStack);

          final Shell shell = link.getShell();
          // The command is built from the current dialog model; when it can execute, the user is
          // asked whether to apply it first.
          ChangeActivityParametersCommand changeActivityParametersCommand = new ChangeActivityParametersCommand(bpmNode, getActivityParametersDialogModel(), null);
          if(changeActivityParametersCommand.canExecute()) {
            final String msg = new StringBuilder("One or more changes on activity parameters has been made.\n\n")
                .append("Click ").append(IDialogConstants.YES_LABEL).append(" to apply changes and edit process parameters. ")
                .append("Click ").append(IDialogConstants.NO_LABEL).append(" to discard changes and edit process parameters. ")
                .append("Click ").append(IDialogConstants.CANCEL_LABEL).append(" to continue editing the activity parameters.").toString();
            // The buttons are indexed Yes=0, No=1, Cancel=2, and the default is Yes.
            final int question = new MessageDialog(shell, "Apply Changes", null, msg, MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL }, 0).open();

            // Window.OK is 0 and so matches Yes; any code other than Yes or No, such as Cancel,
            // leaves the dialog untouched.
            if(question != Window.OK && question != 1) {
              return;
            }
            if(question == Window.OK) {
              // Applying sets the reset flag right away, so the model is reloaded from the updated
              // node even if the user then cancels the process parameter dialog.
              commandStack.execute(changeActivityParametersCommand);
              needResetDialogModel = true;
            }
          }

          EditProcessParametersDialog dialog = new EditProcessParametersDialog(shell, process);
          if(dialog.open() != Window.OK) {
            return;
          }
          // Each result element is cast to EditMFChildInfo; a failing cast lands in the catch
          // below and is logged.
          final Object[] res = dialog.getResult();
          if(res == null) {
            return;
          }
          List<AbstractEditChildrenCommand.EditMFChildInfo> editChildInfoList = new ArrayList<AbstractEditChildrenCommand.EditMFChildInfo>();
          for(Object obj : res) {
            editChildInfoList.add((AbstractEditChildrenCommand.EditMFChildInfo) obj);
          }

          Command command = new EditProcessParametersCommand(parameters, editChildInfoList);
          commandStack.execute(command);

          needResetDialogModel = true;
        }
        catch(Throwable exc) {
          WRUIStartupPlugin.logException(exc, "com.cyderex.bpm.ui");
          return;
        }
        finally {
          if(needResetDialogModel) {
            try {
              // Guarded separately so that a failing reload is logged and cannot escape from the
              // listener.
              resetDialogModel();
            }
            catch(Throwable exc) {
              WRUIStartupPlugin.logException(exc, "com.cyderex.bpm.ui");
            }
          }
        }
      } // end linkActivated
    });
    return mainPanel;
  }

  /**
   * Builds one label of the owner process's text and generic type, then " - ", then the node's
   * text and generic type; the process part is omitted when the node has no owner process.
   */
  private static Composite createHeaderPanel(Composite mainPanel, IBPMNode bpmNode) {
    Composite panel = DialogUtils.createComposite(mainPanel, SWT.NONE);
    panel.setLayout(DialogUtils.createSimpleGridLayout());
    IProcess process = BPMHelper.getOwnerProcess(bpmNode);
    StringBuffer sb = new StringBuffer();
    if(process != null) {
      sb.append(BPMElementLabelProvider.INSTANCE.getText(process));
      sb.append(" ");
      sb.append(BPMElementLabelProvider.getGenericText(process.getPublicType()) + " ");
      sb.append(" - ");
    }
    sb.append(BPMElementLabelProvider.INSTANCE.getText(bpmNode));
    sb.append(" ");
    sb.append(BPMElementLabelProvider.getGenericText(bpmNode.getPublicType()));
    DialogUtils.createLabel(panel, sb.toString(), SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    return panel;
  }

  /**
   * Counts only children, not families, by exact policy match. For example, children with "Read
   * Only", "Editable" and "" give "3 items - 1 visible  1 editable  0 required  ", with blank
   * policies counted only in the total.
   */
  private void updateStatusBar() {
    int all = 0;
    int visible = 0;
    int editable = 0;
    int required = 0;
    for(final IFamily<?> family : dialogModel.getChildren()) {
      for(final IChild child : family.getChildren()) {
        all++;
        final String policy = child.getEditPolicy();
        if("Read Only".equals(policy)) {
          ++visible;
        }
        else if("Editable".equals(policy)) {
          ++editable;
        }
        else if("Editable Mandatory".equals(policy)) {
          ++required;
        }
      }
    }

    final StringBuffer sb = new StringBuffer();
    sb.append(all + " item" + (all == 1 ? "" : "s"));
    sb.append(" - ");
    // Service tasks report just the Editable count, labelled as selected.
    if(isServiceTask) {
      sb.append(editable + " selected  ");
    }
    else {
      sb.append(visible + " visible  ");
      sb.append(editable + " editable  ");
      sb.append(required + " required  ");
    }
    statusBar.setText(sb.toString());
  }

  /**
   * Writes the new order into the model, as the root's children or as the family's order, then
   * resets the input and restores expansion and selection; a parent of any other kind only
   * refreshes.
   */
  private void resetInput(Object commonParent, List newElems, TreeViewer treeViewer) {
    ISelection oldSelection = treeViewer.getSelection();
    Object[] expandedElements = treeViewer.getExpandedElements();
    // The model is taken from the viewer input, which is the same object as the dialogModel field.
    ActivityParametersDialogModel dialogModel = (ActivityParametersDialogModel) treeViewer.getInput();
    if(commonParent == dialogModel) {
      dialogModel.setChildren(newElems);
    }
    else if(commonParent instanceof IFamily) {
      ((IFamily) commonParent).setOrder(newElems);
    }
    treeViewer.setInput(dialogModel);
    if(expandedElements != null) {
      for(Object elementToExpand : expandedElements) {
        // All levels below each previously expanded element are expanded.
        treeViewer.expandToLevel(elementToExpand, AbstractTreeViewer.ALL_LEVELS);
      }
    }
    // Restores the previous selection and reveals it, so the moved rows stay selected and the move
    // can be repeated.
    treeViewer.setSelection(oldSelection, true);
    updateStatusBar();
  }

  /**
   * Creates the Up and Down buttons and wires them, together with drag-and-drop and the selection
   * listener, to reorder siblings through resetInput.
   */
  private Composite createButtonPanel(Composite mainPanel, TreeViewer treeViewer) {
    Composite buttonComposite = DialogUtils.createComposite(mainPanel, SWT.NONE);

    final GridLayout buttonCompositeGridLayout = DialogUtils.createSimpleGridLayout();
    buttonCompositeGridLayout.verticalSpacing = 6;
    buttonComposite.setLayout(buttonCompositeGridLayout);

    GridData gd = null;

    Button upButton = DialogUtils.createButton(buttonComposite, "Up");
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.verticalAlignment = SWT.BEGINNING;
    upButton.setLayoutData(gd);
    // Both buttons start disabled and are only enabled by updateMoveButtons once a suitable
    // selection exists.
    upButton.setEnabled(false);

    // The padded label widens the button column.
    Button downButton = DialogUtils.createButton(buttonComposite, "     Down     ");
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.verticalAlignment = SWT.BEGINNING;
    downButton.setLayoutData(gd);
    downButton.setEnabled(false);

    // run reorders the selection when the button fires through LoopFire.
    LoopFire.addListener(upButton, new LoopFire() {
      @Override
      public void run() {
        final Set selection = new HashSet(((IStructuredSelection) treeViewer.getSelection()).toList());
        final Pair<Object, List<? extends IModel>> pair = getChildrenOfCommonParent(selection, treeViewer);
        final Object commonParent = pair.first;
        final List<IModel> elems = (List<IModel>) pair.second;

        final List newElems = new ArrayList(elems);
        // A single forward pass swaps each selected element with the one before it, moving a block
        // up one place. For example, [A,B,C] with {B,C} becomes [B,A,C] at i=1 and then [B,C,A] at
        // i=2.
        for(int i = 1, n = newElems.size(); i < n; i++) {
          final Object elem = newElems.get(i);
          if(selection.contains(elem)) {
            final Object elem2 = newElems.get(i - 1);
            newElems.set(i - 1, elem);
            newElems.set(i, elem2);
          }
        }

        resetInput(commonParent, newElems, treeViewer);

        updateMoveButtons(upButton, downButton, treeViewer);
      }
    });
    LoopFire.addListener(downButton, new LoopFire() {
      @Override
      public void run() {
        final Set selection = new HashSet(((IStructuredSelection) treeViewer.getSelection()).toList());
        final Pair<Object, List<? extends IModel>> pair = getChildrenOfCommonParent(selection, treeViewer);
        final Object commonParent = pair.first;
        final List<IModel> elems = (List<IModel>) pair.second;
        final List newElems = new ArrayList(elems);
        // Mirror of the Up pass, walking from the end and swapping the element at n-i-1 with the
        // one after it. For example, [A,B,C] with {A,B} becomes [A,C,B] and then [C,A,B].
        for(int i = 1, n = newElems.size(); i < n; i++) {
          final Object elem = newElems.get(n - i - 1);
          if(selection.contains(elem)) {
            final Object elem2 = newElems.get(n - i);
            newElems.set(n - i, elem);
            newElems.set(n - i - 1, elem2);
          }
        }

        resetInput(commonParent, newElems, treeViewer);

        updateMoveButtons(upButton, downButton, treeViewer);
      }
    });

    Composite spacer = DialogUtils.createComposite(buttonComposite, SWT.NONE);
    spacer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // Drag-and-drop also moves rows only among siblings, using the same common-parent rule as the
    // buttons.
    StructuredViewerDNDManager.addDNDListener(treeViewer, DND.DROP_MOVE, new StructuredViewerDNDManager.DefaultListener() {
      @Override
      protected List getViewerInputList(StructuredViewer viewer, List selData, Object targetData) {
        // Adding the drop target means the drop is only accepted when the target shares the
        // selected rows' parent; otherwise null is returned.
        selData = new ArrayList(selData);
        selData.add(targetData);
        final ViewerContentProvider contentProvider = (ViewerContentProvider) viewer.getContentProvider();
        final Object commonParent2 = getCommonParent(selData);
        return commonParent2 != null ? contentProvider.getChildrenAsList(commonParent2) : null;
      }

      @Override
      protected void setInputToViewer(List newElems, StructuredViewer viewer) {
        // The parent is derived from the reordered list itself, which holds the same siblings as
        // before the drop.
        final Object commonParent2 = getCommonParent(newElems);
        resetInput(commonParent2, newElems, treeViewer);
      }

      @Override
      public void drop(Widget targetWidget, ISelection selection, StructuredViewer viewer) {
        super.drop(targetWidget, selection, viewer);
        updateMoveButtons(upButton, downButton, treeViewer);
      }
    });
    // Recomputes the move buttons' state on every selection change.
    treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        updateMoveButtons(upButton, downButton, treeViewer);
      }
    });

    return buttonComposite;
  }

  /**
   * Returns the parent shared by identity by every element. It returns null for an empty or null
   * collection, for a non-IModel element, for an element without a parent, and for mixed parents.
   */
  private static final Object getCommonParent(final Collection<?> list) {
    if(list == null || list.isEmpty()) {
      return null;
    }
    Object commonParent = null;
    for(final Object obj : list) {
      if(!(obj instanceof IModel)) {
        return null;
      }
      final IModel model = (IModel) obj;
      final Object parent = model.getParent();
      if(parent == null) {
        return null;
      }
      if(commonParent == null) {
        commonParent = parent;
      }
      else if(commonParent != parent) {
        return null;
      }
    }
    return commonParent;
  }

  /**
   * Pairs the common parent with its current child list; both are null when the selection has no
   * single parent.
   */
  private static final Pair<Object, List<? extends IModel>> getChildrenOfCommonParent(final Collection<?> selectedElements, StructuredViewer viewer) {
    final ViewerContentProvider contentProvider = (ViewerContentProvider) viewer.getContentProvider();
    final Object commonParent = getCommonParent(selectedElements);
    final List<? extends IModel> children = commonParent != null ? contentProvider.getChildrenAsList(commonParent) : null;
    return new Pair<Object, List<? extends IModel>>(commonParent, children);
  }

  /**
   * Up is disabled when the first sibling is selected and Down when the last is. For example,
   * selecting the middle of three siblings enables both, while a selection with no common parent
   * disables both.
   */
  private static final void updateMoveButtons(Button upButton, Button downButton, final TreeViewer viewer) {
    final IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
    final Collection<?> selectedElements = selection.toList();
    final List<? extends IModel> children = getChildrenOfCommonParent(selectedElements, viewer).second;
    if(children == null || children.isEmpty()) {
      upButton.setEnabled(false);
      downButton.setEnabled(false);
    }
    else {
      upButton.setEnabled(!selectedElements.contains(children.get(0)));
      downButton.setEnabled(!selectedElements.contains(children.get(children.size() - 1)));
    }
  }

  private void createTreeViewer(ActivityParametersDialogModel dialogModel, Composite mainPanel) {
    // Multi-selection allows several siblings to be moved at once.
    viewer = new TreeViewer(mainPanel, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
    final Tree tree = viewer.getTree();

    // A temporary GC measures the dialog font so that character widths can be turned into pixels;
    // it is disposed right after.
    GC gc = new GC(tree);
    gc.setFont(JFaceResources.getDialogFont());
    FontMetrics fontMetrics = gc.getFontMetrics();
    gc.dispose();

    tree.setLinesVisible(true);
    tree.setHeaderVisible(true);

    ViewerLabelProvider.ColumnType[] columnTypes = ViewerLabelProvider.ColumnType.values();
    // properties has one entry fewer than ColumnType, so the loop creates columns and properties
    // for Name, Visible, Editable and Required only.
    String[] properties = new String[columnTypes.length - 1];
    for(int i = 0; i < properties.length; i++) {
      final ViewerLabelProvider.ColumnType columnType = columnTypes[i];
      properties[i] = columnType.name();
      final TreeColumn column = new TreeColumn(tree, SWT.LEFT, i);
      column.setText(columnType.getTitle(isServiceTask));
      Integer width = columnType.getWidth(isServiceTask);
      if(width == null) {
        width = new Integer(column.getText().length());
      }
      column.setWidth(Dialog.convertWidthInCharsToPixels(fontMetrics, width));
      // Zero-width columns are made non-resizable, so the columns hidden for service tasks cannot
      // be dragged open.
      column.setResizable(column.getWidth() > 0);
      tree.showColumn(column);
    }

    // Editor slots line up with the property indexes; null keeps the Name column read-only.
    CellEditor[] editors = new CellEditor[properties.length];
    // Label column: not editable
    editors[0] = null;
    // Visible column (checkbox)
    editors[1] = new CheckboxCellEditor(tree, SWT.CENTER);
    // Editable column (checkbox)
    editors[2] = new CheckboxCellEditor(tree, SWT.CENTER);
    // Required column (checkbox)
    editors[3] = new CheckboxCellEditor(tree, SWT.CENTER);

    viewer.setCellEditors(editors);
    // After any modification the whole tree is refreshed and redrawn, because a change to a family
    // or child alters the shown state of related rows, and the counts in the status bar change as
    // well.
    final CellModifier cellModifier = new CellModifier() {
      @Override
      protected void refresh() {
        viewer.refresh();
        viewer.getControl().redraw();
        updateStatusBar();
      }
    };
    viewer.setCellModifier(cellModifier);
    viewer.setColumnProperties(properties);
    viewer.setLabelProvider(new ViewerLabelProvider(cellModifier));
    viewer.setContentProvider(new ViewerContentProvider());
  }

  /**
   * Sets the input and reveals every family that has a policy, and every child that has one or
   * sits under SimpleParametersModel, so the tree opens on the rows already configured.
   */
  private void reinitTreeViewer(TreeViewer viewer) {
    viewer.setInput(dialogModel);
    for(IFamily<?> family : dialogModel.getChildren()) {
      if(StringUtils.isNotBlank(family.getEditPolicy())) {
        viewer.reveal(family);
      }
      for(IChild child : family.getChildren()) {
        if(StringUtils.isNotBlank(child.getEditPolicy()) || family instanceof SimpleParametersModel) {
          viewer.reveal(child);
        }
      }
    }
    viewer.reveal(dialogModel);
  }

  /**
   * Decides which checkbox cells can be toggled, turns a toggle into edit policy changes on the
   * model and its family, and leaves refreshing the view to the subclass.
   */
  private static abstract class CellModifier implements ICellModifier {
    @Override
    public boolean canModify(Object element, String property) {
      // A child other than a SimpleParameterModel can only be toggled where its family's own cell
      // can be toggled.
      if(element instanceof IChild && !(element instanceof SimpleParameterModel) && !canModify(((IChild) element).getFamily(), property)) {
        return false;
      }
      if(element instanceof SimpleParametersModel || !(element instanceof IModel)) {
        return false;
      }
      if(ViewerLabelProvider.ColumnType.COLUMN_LABEL.name().equals(property)) {
        return false;
      }
      boolean isServiceTask = ((IModel) element).isServiceTask();
      final String editPolicy = ((IModel) element).getEditPolicy();
      // Visible can only be toggled when the policy is blank or "Read Only"; for example, an
      // "Editable" row must lose Editable before Visible can be cleared.
      if(ViewerLabelProvider.ColumnType.COLUMN_VISIBLE.name().equals(property)) {
        if(isServiceTask)
          return false;
        else if("Read Only".equals(editPolicy))
          return true;
        else if(StringUtils.isBlank(editPolicy))
          return true;
        else
          return false;
      }
      // Editable can be toggled unless the policy is "Editable Mandatory", which must first be
      // lowered through Required.
      if(ViewerLabelProvider.ColumnType.COLUMN_EDITABLE.name().equals(property)) {
        if("Read Only".equals(editPolicy))
          return true;
        else if("Editable".equals(editPolicy))
          return true;
        else if(StringUtils.isBlank(editPolicy))
          return true;
        else
          return false;
      }
      // Required can be toggled for any row that is not a service task, since both remaining
      // branches return true.
      if(ViewerLabelProvider.ColumnType.COLUMN_REQUIRED.name().equals(property)) {
        if(isServiceTask)
          return false;
        else if(StringUtils.isBlank(editPolicy))
          return true;
        else
          return true;
      }
      return false;
    }

    /**
     * Priority is the policy's index in AVAILABLE_PARAMETER_EDIT_POLICIES; a blank or unknown
     * policy gives -1 from indexOf and is raised to 0.
     */
    private static final int getEditPolicyPriority(final String editPolicy) {
      return Math.max(ArrayUtils.indexOf(ClipboardActivityParametersAttributeDescriptor.AVAILABLE_PARAMETER_EDIT_POLICIES, editPolicy), 0);
    }

    /**
     * Checkbox columns get a Boolean from the tri-state, so UNKNOWN reads as false; the Edit
     * Policy property gets the policy's index.
     */
    @Override
    public Object getValue(Object element, String property) {
      if(!(element instanceof IModel)) {
        return null;
      }
      if(ViewerLabelProvider.ColumnType.COLUMN_EDIT_POLICY.name().equals(property)) {
        return getEditPolicyPriority(((IModel) element).getEditPolicy());
      }
      if(State.CHECKED == getState((IModel) element, property)) {
        return true;
      }
      return false;
    }

    /**
     * Maps a column and a check or uncheck to the new policy. Unchecking Visible gives blank,
     * unchecking Required falls back to "Editable", and unchecking Editable gives "Read Only", or
     * blank for a service task.
     */
    private static final String computeNewValue(boolean promote, String property, boolean isServiceTask) {
      if(ViewerLabelProvider.ColumnType.COLUMN_VISIBLE.name().equals(property)) {
        if(promote) {
          return "Read Only";
        }
        else {
          return "";
        }
      }
      else if(ViewerLabelProvider.ColumnType.COLUMN_EDITABLE.name().equals(property)) {
        if(isServiceTask) {
          if(promote) {
            return "Editable";
          }
          else {
            return "";
          }
        }
        if(promote) {
          return "Editable";
        }
        else {
          return "Read Only";
        }
      }
      else if(ViewerLabelProvider.ColumnType.COLUMN_REQUIRED.name().equals(property)) {
        if(promote) {
          return "Editable Mandatory";
        }
        else {
          return "Editable";
        }
      }
      else {
        return "";
      }
    }

    @Override
    public void modify(Object element, String property, Object value) {
      // The element may arrive as the tree item widget, whose data holds the model.
      IModel model = (IModel) (element instanceof IModel ? element : ((Widget) element).getData());
      try {
        if(ViewerLabelProvider.ColumnType.COLUMN_EDIT_POLICY.name().equals(property)) {
          // For the Edit Policy property the value is an index into the available policies.
          int index = (Integer) value;
          final String newEditPolicy = ClipboardActivityParametersAttributeDescriptor.AVAILABLE_PARAMETER_EDIT_POLICIES[index];
          model.setEditPolicy(newEditPolicy);
          return;
        }
        boolean isFamily = model instanceof IFamily;
        boolean checking = (Boolean) value;
        // defaultString turns a null result into an empty string.
        String newEditPolicy = StringUtils.defaultString(computeNewValue(checking, property, model.isServiceTask()));
        if(isFamily) {
          IFamily<?> family = (IFamily<?>) model;
          // Checking a family compares its children's priorities with the new policy. If no child
          // ranks higher, the children are cleared and the family takes the policy; otherwise only
          // the lower-ranked children are raised and the family keeps its own value.
          if(checking) {
            final int familyPriority = getEditPolicyPriority(newEditPolicy);
            boolean foundGreater = false;
            final Set<IChild> lowerChildren = new HashSet<IChild>();
            for(IChild child : family.getChildren()) {
              int childPriority = getEditPolicyPriority(child.getEditPolicy());
              foundGreater |= (childPriority > familyPriority);
              if(childPriority < familyPriority) {
                lowerChildren.add(child);
              }
            }
            if(!foundGreater) {
              setValueToChildren(family, "");
              model.setEditPolicy(newEditPolicy);
              return;
            }
            for(IChild child : lowerChildren) {
              child.setEditPolicy(newEditPolicy);
            }
            return;
          }
          else {
            // Unchecking a family sets its new policy; if that policy is not blank, for example
            // "Read Only" after unchecking Editable, the children are cleared so they take on the
            // family's state through getState.
            model.setEditPolicy(newEditPolicy);
            if(StringUtils.isNotBlank(newEditPolicy)) {
              setValueToChildren(family, "");
            }
          }
        }
        else {
          IFamily<?> family = ((IChild) model).getFamily();
          String parentEditPolicy = family.getEditPolicy();
          // Checking a child only changes that child.
          if(checking) {
            model.setEditPolicy(newEditPolicy);
          }
          else {
            // When a child is unchecked, the family's policy is first copied to every child and
            // the family is cleared, so siblings keep their look. For example, a family at
            // "Editable": unchecking Editable on child X leaves its siblings at "Editable", the
            // family blank and X at "Read Only".
            if(StringUtils.isNotBlank(parentEditPolicy)) {
              setValueToChildren(family, parentEditPolicy);
            }
            if(!(family instanceof SimpleParametersModel)) {
              family.setEditPolicy("");
            }
            model.setEditPolicy(newEditPolicy);
          }
        }
      }
      finally {
        // Refreshing runs in finally, so the view is redrawn even when a cast or an index lookup
        // throws.
        refresh();
      }
    }

    private final void setValueToChildren(IFamily<?> family, String editPolicy) {
      for(IChild child : family.getChildren()) {
        child.setEditPolicy(editPolicy);
      }
    }

    protected abstract void refresh();
  }

  /**
   * The dialog model is the root, families are its children, and family children are leaves
   * because any other element yields an empty list; the public dialogModel field tracks each new
   * input.
   */
  public static final class ViewerContentProvider implements ITreeContentProvider {
    public ActivityParametersDialogModel dialogModel;

    public List<? extends IModel> getChildrenAsList(Object parentElement) {
      if(parentElement instanceof ActivityParametersDialogModel) {
        return ((ActivityParametersDialogModel) parentElement).getChildren();
      }
      else if(parentElement instanceof ActivityParametersDialogModel.IFamily) {
        return ((ActivityParametersDialogModel.IFamily) parentElement).getChildren();
      }
      return Collections.emptyList();
    }

    @Override
    public Object[] getChildren(Object parentElement) {
      final List<? extends IModel> children = getChildrenAsList(parentElement);
      return children.toArray(new IModel[0]);
    }

    @Override
    public Object getParent(Object element) {
      return element instanceof IModel ? ((IModel) element).getParent() : null;
    }

    @Override
    public boolean hasChildren(Object element) {
      // An element has children exactly when getChildrenAsList finds some, so leaf rows show no
      // expand arrow.
      return !getChildrenAsList(element).isEmpty();
    }

    @Override
    public Object[] getElements(Object inputElement) {
      return getChildren(inputElement);
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      dialogModel = (ActivityParametersDialogModel) newInput;
    }
  }

  /**
   * The policies form a ladder: Visible is checked by any non-blank policy, Editable by "Editable"
   * or "Editable Mandatory", and Required only by "Editable Mandatory".
   */
  private static final boolean isChecked(IModel model, String property) {
    final String editPolicy = model.getEditPolicy();
    if(ViewerLabelProvider.ColumnType.COLUMN_VISIBLE.name().equals(property) && StringUtils.isNotBlank(editPolicy)) {
      return true;
    }
    if(ViewerLabelProvider.ColumnType.COLUMN_EDITABLE.name().equals(property) && ("Editable".equals(editPolicy) || "Editable Mandatory".equals(editPolicy))) {
      return true;
    }
    if(ViewerLabelProvider.ColumnType.COLUMN_REQUIRED.name().equals(property) && "Editable Mandatory".equals(editPolicy)) {
      return true;
    }
    return false;
  }

  /**
   * A child shows CHECKED when its family's own policy checks the column, so family policies apply
   * to all children. A family that is not checked itself shows UNKNOWN when any child is checked.
   * For example, a blank family with one "Editable" child shows a partial Editable box.
   */
  private static final State getState(IModel model, String property) {
    if(model == null) {
      return State.UNCHECKED;
    }
    if(model instanceof IChild) {
      final IFamily<?> family = ((IChild) model).getFamily();
      if(isChecked(family, property)) {
        return State.CHECKED;
      }
    }
    if(isChecked(model, property)) {
      return State.CHECKED;
    }
    if(model instanceof IFamily) {
      // a family with only some checked children is shown as partially checked
      for(final IChild child : ((IFamily<?>) model).getChildren()) {
        if(isChecked(child, property)) {
          return State.UNKNOWN;
        }
      }
      return State.UNCHECKED;
    }
    else {
      return State.UNCHECKED;
    }
  }
}
