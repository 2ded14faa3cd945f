/*
 * Tree counterpart of the table breadcrumb, built on the shared WebML label provider with the same
 * rules: generic modules open as graph editor input directly, and only module views and packages
 * can be expanded.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractTreeBreadcrumb;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IGenericModule;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

/**
 * <p>
 * WebML model breadcrumb.
 * </p>
 * 
 */
public class WebMLTreeBreadcrumb extends AbstractTreeBreadcrumb {
	public WebMLTreeBreadcrumb(MFGraphEditor graphEditor) {
		super(graphEditor, WebMLElementLabelProvider.INSTANCE);
	}

	@Override
	protected IMFElement computeNewGraphEditorInputElement(IMFElement element) {
		if (element instanceof IGenericModule) {
			return element;
		}
		return super.computeNewGraphEditorInputElement(element);
	}

	/**
	 * Any other element, null included, is reported as a leaf.
	 */
	protected boolean canHaveChildren(IMFElement element) {
		if (element instanceof IModuleView || element instanceof IModulePackage) {
			return true;
		}
		return false;
	}

}
