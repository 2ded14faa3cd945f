/*
 * Shows a cell editor whose control is a ProcessParametersDropDown built by the row's parameter
 * descriptor. doSetValue calls updateSettings, which disposes any current control and stores the
 * new row's descriptor. activate then creates the control lazily on the viewer's table. It
 * positions the control at the cell bounds recorded by activate(event) and opens the drop-down
 * asynchronously. Default selection, Tab or focus loss commits, and Esc cancels. Hiding the
 * drop-down after it has been shown disposes the editor, and doGetValue always returns null.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public final class ConditionParameterComboBoxCellEditor
    extends CellEditor {

  /**
   * Package-private so the anonymous listeners and the async runnable can reach them.
   */
  final TableViewer viewer;

  /**
   * A new control replaces this after each dispose and createControl.
   */
  ProcessParametersDropDown comboBox;

  private ParameterDescriptor descriptor;

  /**
   * Recorded by activate(event) and read both in createControl and in the deferred runnable.
   */
  private Rectangle viewerCellBounds;

  public ConditionParameterComboBoxCellEditor(TableViewer viewer, int style) {
    this.viewer = viewer;
    this.setStyle(style);
  }

  /**
   * Only the wrapper's model is used; its value part is ignored.
   */
  protected final void doSetValue(Object value) {
    if (value == null) {
      return;
    }
    Assert.isTrue(value instanceof AbstractConditionComboBoxCellEditor.ConditionComboBoxCellEditorValue);

    ConditionParameterModel conditionParameterModel = ((AbstractConditionComboBoxCellEditor.ConditionComboBoxCellEditorValue) value).conditionParameterModel;

    this.updateSettings(conditionParameterModel);
  }

  public void dispose() {
    // The base dispose releases the control; clearing descriptor then lets the assertion in
    // updateSettings hold.
    super.dispose();

    this.descriptor = null;
  }

  protected Control createControl(Composite parent) {
    // Needs descriptor to be set already by doSetValue; otherwise this dereferences null.
    this.comboBox = this.descriptor.createControl(parent);
    this.comboBox.setPreferredParentBounds(this.viewerCellBounds);
    this.comboBox.setFont(parent.getFont());
    this.comboBox.setInitialSelection(this.descriptor.getParameter(), this.descriptor.getBOProperty());

    this.comboBox.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        // Key presses are routed to keyReleaseOccured, so Esc and Tab act on press.
        keyReleaseOccured(e);
      }
    });

    this.comboBox.addSelectionListener(new SelectionAdapter() {
      public void widgetDefaultSelected(SelectionEvent event) {
        applyEditorValueAndDeactivate();
      }

      // A plain selection change neither commits nor closes the editor.
      public void widgetSelected(SelectionEvent event) {
      }
    });

    this.comboBox.addTraverseListener(new TraverseListener() {
      public void keyTraversed(TraverseEvent e) {
        if (e.detail == SWT.TRAVERSE_ESCAPE
            || e.detail == SWT.TRAVERSE_RETURN) {
          // Setting doit to false stops SWT from treating Esc and Return as focus traversal, so
          // the key listener handles them instead.
          e.doit = false;
        }
      }
    });

    this.comboBox.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        ConditionParameterComboBoxCellEditor.this.focusLost();
      }
    });

    // Disposes the editor once the drop down, after being shown, gets hidden
    Listener showHideListener = new Listener() {

      // Each listener instance tracks its own state, so a Hide event before any Show does nothing.
      private boolean shown;

      public void handleEvent(Event event) {
        if (SWT.Show == event.type) {
          shown = true;
        } else if (SWT.Hide == event.type && shown) {
          try {
            // This calls the enclosing editor's dispose, which drops the control and the
            // descriptor. Errors are logged so event handling goes on.
            dispose();
          } catch (Throwable e) {
            WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
          }
        }
      }
    };

    this.comboBox.addListener(SWT.Show, showHideListener);
    this.comboBox.addListener(SWT.Hide, showHideListener);

    return this.comboBox;
  }

  protected void doSetFocus() {
    this.comboBox.setFocus();
  }

  public LayoutData getLayoutData() {
    LayoutData layoutData = super.getLayoutData();
    if ((this.comboBox == null) || this.comboBox.isDisposed()) {
      // A fixed 60-pixel minimum is used until the control exists.
      layoutData.minimumWidth = 60;
    } else {
      GC gc = new GC(this.comboBox);
      // Ten average characters plus 10 pixels, so an average width of 7 gives 80.
      layoutData.minimumWidth = gc.getFontMetrics().getAverageCharWidth() * 10 + 10;
      // The GC is a native resource and is released right after the measurement.
      gc.dispose();
    }
    return layoutData;
  }

  void applyEditorValueAndDeactivate() {
    Object newValue = doGetValue();

    // The standard CellEditor sequence runs here: mark dirty, validate, fire apply, then
    // deactivate.
    markDirty();
    boolean isValid = isCorrect(newValue);
    setValueValid(isValid);

    fireApplyEditorValue();

    deactivate();
  }

  protected void focusLost() {
    // Only an active editor commits, so focus lost after deactivation does not apply the value a
    // second time.
    if (isActivated()) {
      applyEditorValueAndDeactivate();
    }
  }

  protected void keyReleaseOccured(KeyEvent keyEvent) {
    if (keyEvent.character == SWT.ESC) {
      fireCancelEditor();
    } else if (keyEvent.character == SWT.TAB) {
      applyEditorValueAndDeactivate();
    }
  }

  protected int getDoubleClickTimeout() {
    return 0;
  }

  @Override
  public void activate(ColumnViewerEditorActivationEvent activationEvent) {
    // Assumes the event source is a ViewerCell, which holds for activations raised by a column
    // viewer editor.
    ViewerCell cell = (ViewerCell) activationEvent.getSource();

    this.viewerCellBounds = cell.getBounds();

    super.activate(activationEvent);
  }

  @Override
  public void activate() {

    // The control is built on first activation and again after each dispose, using the descriptor
    // of the current row.
    if (this.getControl() == null) {
      this.create(this.viewer.getTable());
    }

    super.activate();

    // Positioning and dropping down are deferred through asyncExec until pending UI events are
    // handled. Failures are logged, not thrown.
    this.getControl().getDisplay().asyncExec(new Runnable() {

      public void run() {
        try {
          ConditionParameterComboBoxCellEditor.this.comboBox.setPreferredParentBounds(ConditionParameterComboBoxCellEditor.this.viewerCellBounds);
          ConditionParameterComboBoxCellEditor.this.comboBox.setVisible(true);
          ConditionParameterComboBoxCellEditor.this.comboBox.dropDown(true);
        } catch (Throwable e) {
          WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
        }
      }
    });
  }

  protected void updateSettings(ConditionParameterModel conditionParameterModel) {
    // Disposing first removes the previous row's control and descriptor, so the next activate
    // builds a fresh control.
    this.dispose();

    Assert.isTrue(this.descriptor == null);

    // Needs a non-null model, unlike the combo editor's updateSettings, and a descriptor must be
    // present.
    this.descriptor = conditionParameterModel.getParameterDescriptor();
    Assert.isNotNull(this.descriptor);
  }

  protected Object doGetValue() {
    return null;
  }
}
