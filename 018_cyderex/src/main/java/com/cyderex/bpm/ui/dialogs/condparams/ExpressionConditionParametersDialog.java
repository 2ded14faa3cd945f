/*
 * Shows a resizable dialog with a table of the model's rows: target label and image, expression
 * label, and a browse-icon column. Editing the browse column goes through CellModifier.modify,
 * which opens an expression editor for that row, writes back a changed expression and then
 * refreshes the table and the status bar. createDialogArea builds the table, stores the model as
 * the single selection result, starts the model and only then feeds its rows to the viewer.
 * getDialogModel hands back that same model instance from the result.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.ui.properties.items.ScriptPropertyItem;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ScriptDialog;
import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * A Dialog to manage the target connector values
 *
 */
public class ExpressionConditionParametersDialog extends SelectionStatusDialog {

  /**
   * Help context that createDialogArea attaches to the dialog area.
   */
  private final String       helpId            = "com.cyderex.bpm.ui.ConditionValuesDialog";
  /**
   * Built from the BPM node in the constructor and used as the dialog's only selection result.
   */
  private final ExpressionConditionParametersDialogModel     dialogModel       ;

  /**
   * Created in createMainPanel; the refresh paths assume it already exists.
   */
  private TableViewer viewer;
  
  static final class ViewerLabelProvider extends LabelProvider implements ITableLabelProvider {
    /**
     * The order of the constants is the column index. Column creation, the cell-editor array and
     * the label provider all rely on getPosition, so a reorder moves all of them together.
     */
    public static enum ColumnType {
      COLUMN_TARGET_CONNECTOR       ("Target"      , 50),
      COLUMN_EXPRESSION        ("Expression", 50),
      COLUMN_EDIT_EXPRESSION   (""           , 4),
      ;
      
      public final String title;
      /**
       * A width in average characters of the dialog font, converted to pixels in createMainPanel.
       */
      public final int width;
      
      private ColumnType(String title, int width) {
        this.title = title;
        this.width = width;
      }
      
      /**
       * Linear search of values(), so it equals the declaration index: COLUMN_EDIT_EXPRESSION
       * gives 2.
       */
      public int getPosition() {
        return ArrayUtils.indexOf(values(), this);
      }
    }
    
    @Override
    public String getColumnText(Object element, int columnIndex) {
      ExpressionConditionParametersDialogModel.Row model = (ExpressionConditionParametersDialogModel.Row) element;

      if(columnIndex == ColumnType.COLUMN_TARGET_CONNECTOR.getPosition()) {
        return model.targetNodeLabel;
      } else if(columnIndex == ColumnType.COLUMN_EXPRESSION.getPosition()) {
        return model.getExpressionLabel();
      }
      // The edit column has no text, so only its browse image shows.
      return null;
    }

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
      ExpressionConditionParametersDialogModel.Row model = (ExpressionConditionParametersDialogModel.Row) element;

      if(columnIndex == ColumnType.COLUMN_TARGET_CONNECTOR.getPosition()) {
        return model.targetNodeImage;
      } else if(columnIndex == ColumnType.COLUMN_EDIT_EXPRESSION.getPosition()) {
        return MFImages.get(MFImages.Key.BROWSE);
      }
      return null;
    }
  }
  
  
  /**
   * Abstract so the dialog can supply a refresh that reaches its own viewer and status bar.
   */
  private abstract class CellModifier implements ICellModifier {
    /**
     * Property names are the enum names set through setColumnProperties. Only the edit column is
     * editable, so the text editors on the other columns never open.
     */
    public boolean canModify(Object element, String property) {
      if(ViewerLabelProvider.ColumnType.COLUMN_EDIT_EXPRESSION.name().equals(property))
        return true;
      return false;
    }

    public Object getValue(Object element, String property) {
      if(ViewerLabelProvider.ColumnType.COLUMN_EDIT_EXPRESSION.name().equals(property))
        return Boolean.TRUE;
      
      return null;
    }

    public void modify(Object element, String property, Object value) {
      // The viewer may pass the TableItem widget rather than the row, so the row is then read from
      // the widget's data.
      ExpressionConditionParametersDialogModel.Row row = (ExpressionConditionParametersDialogModel.Row) (element instanceof ExpressionConditionParametersDialogModel.Row ? element : ((Widget) element).getData());
      try {
        if(ViewerLabelProvider.ColumnType.COLUMN_EDIT_EXPRESSION.name().equals(property)) {
          String newExpression = editExpression(row);
          // Null means the edit was cancelled or left the expression unchanged, so the row is not
          // touched.
          if(newExpression!=null) {
            row.setExpressionValue(newExpression);
          }
        }
      } finally {
        // Runs in finally, so the table is refreshed even when the editor or setExpressionValue
        // throws.
        refresh();
      }
    }
    
    protected abstract void refresh();

    /**
     * Returns the edited expression, or null when the edit is cancelled or the text equals the old
     * one.
     */
    private String editExpression(final ExpressionConditionParametersDialogModel.Row row) {
      Shell shell = getShell();
      final String oldExpression = row.getExpressionValue();
      String newExpression = oldExpression;
      
      if("".equals("2")) {
        //this code is used if you want to use the Script custom dialog
        MFDebugHelper.printOutTraceLine();
        ScriptDialog dialog = new ScriptDialog(shell, "Edit Script", "Script:", oldExpression) {
          @Override
          protected IClasspathInfo getClasspathInfo() {
            return MFUIPlugin.createClasspathInfo(row.connector.getRootElement());
          }
          
          @Override
          protected IScriptProposalProvider getProposalProvider() {
            return ScriptPropertyItem.createScriptProposalProvider(row.connector);
          }
        };
        
        dialog.setHelpContextId("com.cyderex.commons.mf.ui.ScriptPropertyItemDialog");
        
        if (dialog.open() != Dialog.OK) {
          return null; // cancelled
        }

        newExpression = StringUtils.defaultString(dialog.getScript());
      } else {
        // The editor works on this row. Only OK yields its expression; any other close yields
        // null.
        EditConditionExpressionDialog dialog = new EditConditionExpressionDialog(shell, row);
        newExpression = dialog.open() == Dialog.OK ? dialog.getExpression() : null;
        if(newExpression==null) {
          return null;//the editor has been canceled 
        }
      }

      // ObjectUtils.equals accepts null on either side: an old null and a new "" count as a change
      // and are returned.
      if (ObjectUtils.equals(oldExpression, newExpression)) {
        return null; // no changes
      }
      
      return newExpression;
      
    }
  }
  
  
  /**
   * Creates a dialog with the given shell, to manage the condition parameters
   */
  public ExpressionConditionParametersDialog(Shell shell, IBPMNode bpmNode) {
    super(shell);
    
    dialogModel = new ExpressionConditionParametersDialogModel(bpmNode);
    
    setTitle("Condition Values");
    // Keeps the default shell style and adds resizing.
    setShellStyle(getShellStyle() | SWT.RESIZE);    
  }

  private void refreshViewer() {
    // Any Throwable from the refresh is logged rather than passed up into the UI event loop.
    try {
      viewer.refresh();
      updateStatusBar();
    } catch (Throwable e) {
      WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
    }
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite dialogArea = (Composite) super.createDialogArea(parent);
    Composite mainPanel = createMainPanel(dialogArea);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    // Asks for an initial table height of 400 pixels; the grid data still lets it grow.
    gd.heightHint = 400;
    mainPanel.setLayoutData(gd);
    PlatformUI.getWorkbench().getHelpSystem().setHelp(dialogArea, helpId);

    // refresh result 
    computeResult();
    
    // update the table
    dialogModel.start();
    // By this point the model has been set as the result. The rows are read only after start(), so
    // the viewer gets the started model's rows.
    viewer.setInput(dialogModel.getRows());
    refreshViewer();
    
    return dialogArea;
  }

  @Override
  protected void computeResult() {
    // The result is always the same one-element array holding the model, whatever was edited.
    setSelectionResult(new Object[] {dialogModel});
  }

  /**
   * Returns the dialog model.
   */
  public ExpressionConditionParametersDialogModel getDialogModel() {
    // Returns null when no single-element result is present.
    Object[] res = getResult();
    if(res!=null && res.length==1) {
      // The result must be the very model instance this dialog created.
      Assert.isTrue(dialogModel==res[0]);
      return (ExpressionConditionParametersDialogModel)res[0];
    }
    return null;
  }
  
  private Composite createMainPanel(Composite dialogArea) {
    Composite mainPanel = DialogUtils.createComposite(dialogArea, SWT.NONE);

    GridLayout gridLayout = DialogUtils.createSimpleGridLayout();
    gridLayout.verticalSpacing = 6;
    mainPanel.setLayout(gridLayout);

    viewer = new TableViewer(mainPanel, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
    Table table = viewer.getTable();
    table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // The GC exists only to read the dialog font's metrics. It holds a native resource, so it is
    // disposed right away.
    GC gc = new GC( table );
    gc.setFont( JFaceResources.getDialogFont() );
    FontMetrics fontMetrics = gc.getFontMetrics();
    gc.dispose();
    
    table.setLinesVisible(true);
    table.setHeaderVisible(true);
    
    ViewerLabelProvider.ColumnType[] columnTypes = ViewerLabelProvider.ColumnType.values();
    String[] properties = new String[columnTypes.length];
    for (int i = 0; i < properties.length; i++) {
      ViewerLabelProvider.ColumnType columnType = columnTypes[i];
      // Column properties are the enum names that CellModifier compares against.
      properties[i] = columnType.name();
      
      TableColumn column = new TableColumn(table, SWT.LEFT, i);
      column.setText(columnType.title);
      Integer width = columnType.width;
      if(width == null) {
        width = new Integer( column.getText().length() );
      }
      // Turns the width in characters into pixels, so 50 becomes 50 average character widths of
      // the dialog font.
      column.setWidth(Dialog.convertWidthInCharsToPixels( fontMetrics, width ));
      table.showColumn( column );
    }
    
    // Besides refreshing the viewer, it forces a redraw and updates the status bar after each
    // edit.
    CellModifier cellModifier = new CellModifier() {
      @Override
      protected void refresh() {
        viewer.refresh();
        viewer.getControl().redraw();
        
        updateStatusBar();
      }
    };

    viewer.setCellModifier(cellModifier);
    CellEditor[] editors= new CellEditor[properties.length];    
    
    // Editors are indexed by column position. Only the checkbox editor is used, because canModify
    // rejects the other columns.
    editors[ViewerLabelProvider.ColumnType.COLUMN_TARGET_CONNECTOR.getPosition()]     = new TextCellEditor(table, SWT.LEFT);
    editors[ViewerLabelProvider.ColumnType.COLUMN_EXPRESSION.getPosition()]      = new TextCellEditor(table, SWT.LEFT);
    editors[ViewerLabelProvider.ColumnType.COLUMN_EDIT_EXPRESSION.getPosition()] = new CheckboxCellEditor(table);
    viewer.setCellEditors(editors);
    viewer.setColumnProperties(properties);
    
    
    viewer.setLabelProvider(new ViewerLabelProvider());
    // Takes the rows from getRows as an array or collection, one table row per element.
    viewer.setContentProvider(new ArrayContentProvider());
    
    return mainPanel;
  }
  
  /**
   * Empty hook that runs after every refresh; a subclass can override it to show status.
   */
  protected void updateStatusBar() {
  }
}
