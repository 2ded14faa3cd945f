/*
 * Builds the Layout form page by placing a LayoutMasterDetailsBlock in its managed form. It names
 * the element paths the page covers and sends marker reveals to the block. refresh() marks the
 * first form part stale instead of redrawing at once.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.ide.units.editors.UnitTypeEditor;

import org.dom4j.Element;
import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class LayoutPage extends UnitEditorPage {
  /**
   * Set in createFormContent; reveal uses it.
   */
  LayoutMasterDetailsBlock masterBlock;

  public LayoutPage(FormEditor editor, boolean readOnly) {
    super(editor, "layout", "Layout", readOnly);
  }

  @Override
  protected void createFormContent(IManagedForm managedForm) {
    super.createFormContent(managedForm);
    ScrolledForm form = managedForm.getForm();
    form.setText("Layout");
    masterBlock = new LayoutMasterDetailsBlock((UnitTypeEditor) getEditor(), this);
    masterBlock.createContent(managedForm);
  }
  
  @Override
  public void refresh() {
    // Before the form content exists there is no managed form, so nothing is marked.
    IManagedForm form = getManagedForm();
    if (form != null) {
      IFormPart[] parts = getManagedForm().getParts();
      if (parts != null && parts.length > 0) {
        if (parts[0] instanceof AbstractFormPart) {
          ((AbstractFormPart) parts[0]).markStale();
        }
      }
    }
  }
  
  @Override
  protected String[] getRelevantEPaths() {
    // These are the six script tags the hierarchy tree shows below the root Unit.
    return new String[] { "/LayoutAttributes", "/LayoutAttributeItem", "/LayoutFields", "/LayoutLinks", "/I18NLabels", "/SubmitLinkIds" };
  }
  
  @Override
  protected void reveal(Element element, IMarker marker) {
    masterBlock.selectAndReveal(element, marker);
  }
}
