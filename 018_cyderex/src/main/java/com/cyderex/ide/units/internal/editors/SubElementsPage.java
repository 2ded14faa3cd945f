/*
 * Editor page for a unit type's sub-elements, built as a master/details block under a form titled
 * Sub-Elements. The block is created in createFormContent and is the target of reveal, so marker
 * navigation needs the form content to exist first. refresh marks the tree part stale rather than
 * rebuilding it at once.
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

public class SubElementsPage extends UnitEditorPage {
	private SubElementsMasterDetailsBlock masterBlock;

	public SubElementsPage(FormEditor editor, boolean readOnly) {
		super(editor, "subElements", "Sub-Elements", readOnly);
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		form.setText("Sub-Elements");
		masterBlock = new SubElementsMasterDetailsBlock(
				(UnitTypeEditor) getEditor(), this);
		masterBlock.createContent(managedForm);
	}

	@Override
	public void refresh() {
		IManagedForm form = getManagedForm();
		if (form != null) {
			// The first part is the tree section from createMasterPart, because the block adds it
			// before its details part. Marking it stale lets the form refresh it later.
			IFormPart[] parts = getManagedForm().getParts();
			if (parts != null && parts.length > 0
					&& parts[0] instanceof AbstractFormPart)
				((AbstractFormPart) parts[0]).markStale();
		}
	}

	@Override
	protected String[] getRelevantEPaths() {
		// This page handles only markers whose fragment path ends with /IsEnabled. For other
		// paths, gotoMarker does nothing here.
		return new String[] {
				"/IsEnabled"
				};
	}

	@Override
	protected void reveal(Element element, IMarker marker) {
		masterBlock.selectAndReveal(element, marker);
	}
}
