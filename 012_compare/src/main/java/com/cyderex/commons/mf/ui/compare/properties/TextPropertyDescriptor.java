package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.UndoManager;

import org.eclipse.core.resources.IProject;

/**
 * A text property whose content is inside a target main element.<br>
 * E.g.:
 * <pre>{@code
 * <WebProcessElement id="..." >
 *  <Variable xml:space="preserve">...</Variable>
 * </WebProcessElement>
 * }
 * </pre>
 */
public final class TextPropertyDescriptor extends AbstractTextPropertyDescriptor {
  /**
   * Create a text property descriptor.
   * @param id the id of the element
   * @param labelText the property label text e.g.: "Nesting level"
   * @param compareManager compareManager
   */
  public TextPropertyDescriptor(String id, String labelText, boolean enabled, IMFCompareManager compareManager) {
    super(id, labelText, enabled, compareManager);
  }

  /**
   * Copy this element content to the targetElem.
   * @return A non-empty {@link UndoManager.CompoundOperation} if at least one text component has been changed or <code>null</code> otherwise
   */
  @Override
  public UndoManager.CompoundOperation copy(IMFElement sourceElem, IProject sourceProject, IMFElement targetElem, IProject targetProject) {
    String text = getContent(sourceElem, sourceProject);
    UndoManager.CompoundOperation compOp = new UndoManager.CompoundOperation();
    UndoManager.Operation op;
    // Equal texts, including both empty, leave the target untouched and make the method return
    // null.
    String oldText = getContent(targetElem, targetProject);
    // An empty source text is written as empty text; unlike the inner-element variant, nothing is
    // removed.
    if (!text.equals(oldText)) {
      ((MFElement) targetElem).setAttribute("xml:space", "preserve");
      ((MFElement) targetElem).setText(text);
      // Holds both texts so undo can put oldText back.
      op = UndoManager.Factory.getChangeTextOperation((MFElement) targetElem, text, oldText);
      if (op != null) {
        compOp.add(op);
      }
    }
    return compOp == null || compOp.isEmpty() ? null : compOp;
  }
}
