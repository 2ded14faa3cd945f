/*
 * Table breadcrumb for WebML graph editors, labelled by the shared WebML label provider. It opens
 * generic modules as graph editor input themselves and treats only module views and module
 * packages as having children.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractTableBreadcrumb;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IGenericModule;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public class WebMLTableBreadcrumb
		extends
			AbstractTableBreadcrumb {
	public WebMLTableBreadcrumb(MFGraphEditor graphEditor) {
		super(graphEditor, WebMLElementLabelProvider.INSTANCE);
	}

	@Override
	protected IMFElement computeNewGraphEditorInputElement(IMFElement element) {
		// A generic module becomes the new input as it is; other elements follow the base rule.
		if (element instanceof IGenericModule) {
			return element;
		}
		return super.computeNewGraphEditorInputElement(element);
	}

	protected boolean canHaveChildren(IMFElement element) {
		if (element instanceof IModuleView || element instanceof IModulePackage) {
			return true;
		}
		return false;
	}

}
