package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.UndoManager;

import org.eclipse.core.resources.IProject;

/**
 * A text property whose content is inside a subelement of a target main element.<br>
 * E.g.:
 * <pre>{@code
 * <WebProcessElement id="..." >
 *  <InfoMessage>...</InfoMessage>
 *  ...
 * </WebProcessElement>
 * }
 * </pre>
 */
public class TextElementPropertyDescriptor extends AbstractTextPropertyDescriptor {
  /**
   * Used only when the target lacks the inner element and a new one has to be created.
   */
  private Class<? extends IMFElement> textElemPublicType;
  
  /**
   * Creates a text property descriptor.
   * @param id the id of the element
   * @param textElemPublicType the type of the inner text element
   * @param labelText the property label text e.g.: "Message"
   * @param compareManager compareManager
   */
  public TextElementPropertyDescriptor(String id, Class<? extends IMFElement> textElemPublicType, String labelText, boolean enabled, IMFCompareManager compareManager) {
    super(id, labelText, enabled, compareManager);
    this.textElemPublicType = textElemPublicType;
  }

  /**
   * Create/set/delete the inner text element of the targetElem.
   * <br>If the target property does not exist and the source's one exists ,a new text element is created and added to the targetElem
   * <br>If the target property exists and the source's one exists, it is changed
   * <br>If the target property exists and the source's one does not exist, it is removed from the targetElem
   * <br>Note: the newly created element corresponds to a leaf element, i.e. it is composed only by the text element whose id is passed to the constructor
   * @return A non-empty {@link UndoManager.CompoundOperation} if at least one text component has been changed or <code>null</code> otherwise
   */
  @Override
  public final UndoManager.CompoundOperation copy(IMFElement sourceElem, IProject sourceProject, IMFElement targetElem, IProject targetProject) {
    String text = getContent(sourceElem, sourceProject);
    MFElement textElem = (MFElement) targetElem.selectSingleElement(getId());
    UndoManager.CompoundOperation compOp = new UndoManager.CompoundOperation();
    UndoManager.Operation op = null;
    // An empty source text means the property is absent, so the target's inner element is dropped;
    // if the target has none either, nothing is recorded.
    if (text.equals("")) {
      if (textElem != null) {
        ((MFElement) targetElem).removeChild(textElem);
        // Toggling with false records a removal, so undo adds the element back to targetElem.
        op = UndoManager.Factory.getToggleElementOperation(textElem, (MFElement) targetElem, false);
      }
    } else {

      boolean addedFlag = false;
      if (textElem == null) {
        textElem = (MFElement) MFRegistry.getModelFactory(getCompareManager().getModelId()).createGenericElement(textElemPublicType, getId());
        // Keeps the whitespace of the copied text as it is.
        textElem.setAttribute("xml:space", "preserve");
        ((MFElement) targetElem).addChild(textElem, null);
        addedFlag = true;
      }
      // Read before setText so the change operation can restore the previous text.
      String oldText = textElem.getText();
      textElem.setText(text);

      // A newly added element is undone by removing it as a whole, not by restoring its text.
      if (addedFlag) {
        op = UndoManager.Factory.getToggleElementOperation(textElem, (MFElement) targetElem, true);
      } else {
        op = UndoManager.Factory.getChangeTextOperation(textElem, text, oldText);
      }
    }
    if (op != null) {
      compOp.add(op);
    }

    // Null when no operation was recorded, e.g. when the source text is empty and the target has
    // no inner element.
    return compOp == null || compOp.isEmpty() ? null : compOp;
  }
}
