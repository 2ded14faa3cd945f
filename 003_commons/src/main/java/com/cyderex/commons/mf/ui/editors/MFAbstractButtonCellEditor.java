/*
 * Base cell editor whose control is an SWT button. A normal button selection calls the empty
 * buttonPressed hook. A default selection, or activation of the editor by a mouse click, goes
 * through handleDefaultSelected, which applies the value and then deactivates the editor. Escape
 * and Return traversal is cancelled on the button, and loss of focus is passed to the cell
 * editor's focus handling.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class MFAbstractButtonCellEditor extends CellEditor {

  private Button btn;

  public MFAbstractButtonCellEditor(Composite parent) {
    super(parent, SWT.NONE);
  }

  public final Button getButton() {
    return btn;
  }

  /**
   * Read once, when the control is created; subclasses may return another SWT button style.
   */
  protected int getButtonStyle() {
    return SWT.PUSH;
  }

  @Override
  protected Control createControl(Composite parent) {
    btn = new Button(parent, getButtonStyle());
    btn.setFont(parent.getFont());
    btn.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        handleDefaultSelected();
      }

      @Override
      public void widgetSelected(SelectionEvent e) {
        buttonPressed();
      }
    });
    btn.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // Forwarded on key press so the standard CellEditor key handling runs, in which Escape
        // cancels and Return applies.
        keyReleaseOccured(e);
      }
    });
    btn.addTraverseListener(new TraverseListener() {

      @Override
      public void keyTraversed(TraverseEvent e) {
        if (e.detail == SWT.TRAVERSE_ESCAPE
          || e.detail == SWT.TRAVERSE_RETURN) {
          // Cancelling the traversal keeps these keys from traversing, so they arrive as key
          // events for the key listener instead.
          e.doit = false;
        }
      }

    });
    btn.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        MFAbstractButtonCellEditor.this.focusLost();
      }
    });
    btn.setFont(parent.getFont());
    btn.setBackground(parent.getBackground());
    return btn;
  }

  @Override
  protected void keyReleaseOccured(KeyEvent keyEvent) {
    super.keyReleaseOccured(keyEvent);
  }

  @Override
  protected void doSetFocus() {
    if (btn != null && ! btn.isDisposed()) {
      btn.setFocus();
    }
  }

  protected void buttonPressedByMouse() {
    handleDefaultSelected();
  }

  protected void handleDefaultSelected() {
    fireButtonPressedFinished();
  }

  protected void fireButtonPressedFinished() {
    // The value is applied first, then the editor is deactivated.
    fireApplyEditorValue();
    deactivate();
  }

  protected void buttonPressed() {

  }

  @Override
  public void activate(ColumnViewerEditorActivationEvent activationEvent) {
    // Only single- and double-click mouse activations count as a press; keyboard or programmatic
    // activation just shows the button.
    final boolean mousePressed = activationEvent.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION
      || activationEvent.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION;
    super.activate(activationEvent);
    if (mousePressed && btn != null && ! btn.isDisposed()) {
      // Deferred with asyncExec so the press runs after activation and the current event have
      // finished, not inside them.
      btn.getDisplay().asyncExec(new Runnable() {
        @Override
        public void run() {
          buttonPressedByMouse();
        }
      });
    }
  }

}
