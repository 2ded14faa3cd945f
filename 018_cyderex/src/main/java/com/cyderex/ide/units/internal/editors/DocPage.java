/*
 * Editor page with id "doc" and title "Documentation" that fills its form with the master-details
 * block. It passes itself along so the tree and details parts can read its read-only flag, mark it
 * dirty and ask for refreshes. Its refresh only marks the first form part stale and leaves the
 * actual reload to the managed form.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.ide.units.editors.UnitTypeEditor;

import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class DocPage extends UnitEditorPage {

    public DocPage(FormEditor editor, boolean readOnly) {
        super(editor, "doc", "Documentation", readOnly);
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);
    	ScrolledForm form = managedForm.getForm();
        form.setText("Documentation");
        DocMasterDetailsBlock block = new DocMasterDetailsBlock(
                            (UnitTypeEditor) getEditor(), this);
        block.createContent(managedForm);
        
    }

	@Override
	public void refresh() {
		IManagedForm managedForm = getManagedForm();
        if (managedForm != null) {
            IFormPart[] parts = getManagedForm().getParts();
            // Marking the part stale instead of refreshing it directly lets the managed form call
            // the part's refresh when it next refreshes stale parts.
            if (parts != null && parts.length>0 && parts[0] instanceof AbstractFormPart) {
            	((AbstractFormPart)parts[0]).markStale();            	
            }
        }
	}    

}
