/*
 * Single-selection id-reference-by-XPath item that uses WebMLElementLabelProvider for both dialog
 * rows and element labels. After the base refresh it replaces the text control's contents with a
 * static text rendering of the referenced ids.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IdRefByXPathPropertyItem;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.swt.widgets.Text;

public class WebMLIdRefByXPathPropertyItem extends IdRefByXPathPropertyItem {

	public WebMLIdRefByXPathPropertyItem(String attrName, String labelText, String titleDialog, String descriptionDialog,
			int externalEditorCount) {
		// The base class is given descriptionDialog and a true flag.
		super(attrName, labelText, descriptionDialog, true, externalEditorCount);
	}
	
	@Override
	public final boolean enableDialogMultiSelection(IMFElement elem){
		// Final, so no subclass can turn on multi-selection in the dialog.
		return false;
	}

	@Override
	protected final IBaseLabelProvider getDialogLabelProvider() {
		return WebMLElementLabelProvider.INSTANCE;
	}
	
	@Override
	protected String getHelpContextId() {
		// Built from the runtime class name, so each subclass gets its own id, e.g.
		// "com.cyderex.ide.ui.WebMLIdRefByXPathPropertyItemDialog".
		return "com.cyderex.ide.ui."+getClass().getSimpleName()+"Dialog";
	}

	@Override
	public final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		// The base refresh runs first, and the static id-ref text then replaces whatever text it
		// set.
		super.refresh(models, model, commonParent, data);
		((Text) ctrl).setText(WebMLElementLabelProvider.getIdRefsAttributeAsStaticText(model, getAttributeName()));
	}

	@Override
	protected final IMFElementLabelProvider getMFElementLabelProvider() {
		return WebMLElementLabelProvider.INSTANCE;
	}

}
