/*
 * Id-reference item whose edit link opens VariablesDialog to pick a unit on the element's
 * top-level page. Both the edit link and the clear link go through getCommand, a
 * SetAttributePairCommand that sets this item's attribute and attrName2 in one command. attrName2
 * is always set to null.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributePairCommand;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.ui.dialogs.VariablesDialog;

import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class VariableUnitPropertyItem extends WebMLIdRefPropertyItem {

	protected String attrName2;

	public VariableUnitPropertyItem(String attrName, String attrName2, String labelText, int externalEditorCount) {
		super(attrName, labelText, "", true, externalEditorCount);
		this.attrName2 = attrName2;
	}

	@Override
	protected List<?> getAvailableElements(IMFElement elem,
			boolean enableMultiSelection) {
		// Supplies no element list.
		return null;
	}
	
	private Command getCommand(IMFElement elem, String newUnitId, EditPartViewer viewer) {
		// Writes newUnitId to the main attribute and null to attrName2 in one command, so the
		// second attribute is reset whenever the unit changes or is cleared.
		return new SetAttributePairCommand(elem, getAttributeName(),
				attrName2, newUnitId, null, elem.getModelId(),viewer);
	}

	@Override
	protected void editLinkActivated(ImageHyperlink editLink,
			final MFPropertySection propSection) {
		IMFElement model = propSection.getSingleModel();
		// Nothing is edited when the section has no single selected model or the model has no
		// top-level page.
		if (model == null){
			return;
		}
		IAbstractPage abstractPage = WebModelHelper.getTopLevelAbstractPageWithoutContentPageTest(model);
		if (abstractPage == null) {
			return;
		}
		String currentUnitId = model.valueOf(new StringBuilder(String.valueOf('@')).append(getAttributeName()).toString());
		String newUnitId = VariablesDialog.chooseUnitId(editLink.getShell(), abstractPage, currentUnitId);
		// Choosing the current unit again sends no change to the section.
		if (currentUnitId.equals(newUnitId))
			return;
		Command cmd = getCommand(model, newUnitId, propSection.getEditPartViewer());
		if (cmd != null) {
			propSection.valueChanged(
					getAttributeName(),
					cmd,
					"Change " + getLabelText());
		}
	}
	
	@Override
	protected void clearLinkActivated(ImageHyperlink editLink,
			final MFPropertySection propSection) {
		IMFElement model = propSection.getSingleModel();
		if (model == null){
			return;
		}
		// A null unit id clears both attributes through the same command path as an edit.
		Command cmd = getCommand(model, null, propSection.getEditPartViewer());
		if (cmd != null) {
			propSection.valueChanged(
					getAttributeName(),
					cmd,
					"Change " + getLabelText());
		}		
	}
}
