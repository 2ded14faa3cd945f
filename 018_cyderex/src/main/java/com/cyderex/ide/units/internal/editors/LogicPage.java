/*
 * Defines the editor page with id "logic" and title "Logic", which hosts the master-details block
 * over the unit document and sends marker reveals on to it. refresh only marks the first managed
 * form part stale, so the form updates it later rather than at once.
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

public class LogicPage extends UnitEditorPage {

  private LogicMasterDetailsBlock masterBlock;

  public LogicPage(FormEditor editor, boolean readOnly) {
    super(editor, "logic", "Logic", readOnly);
  }

  @Override
  protected void createFormContent(IManagedForm managedForm) {
    super.createFormContent(managedForm);
    ScrolledForm form = managedForm.getForm();
    form.setText("Logic");

    masterBlock = new LogicMasterDetailsBlock((UnitTypeEditor) getEditor(), this);
    // The block is created after the base form content so it fills the managed form built by
    // super.createFormContent.
    masterBlock.createContent(managedForm);
  }

  @Override
  public void refresh() {
    IManagedForm form = getManagedForm();
    if (form != null) {
      IFormPart[] parts = getManagedForm().getParts();
      // Only the first registered part is marked stale, and only when the form and that part
      // exist.
      if ((parts != null) && (parts.length > 0) && (parts[0] instanceof AbstractFormPart)) {
        ((AbstractFormPart) parts[0]).markStale();
      }
    }
  }

  @Override
  protected String[] getRelevantEPaths() {
    // One path per script kind edited on this page.
    return new String[]{
        "/IsContextFreeUnit", "/IsHistoryUnit", "/IsMultiConditionUnit", "/AutoExpand"
    };
  }

  @Override
  protected void reveal(Element element, IMarker marker) {
    masterBlock.selectAndReveal(element, marker);
  }

}
