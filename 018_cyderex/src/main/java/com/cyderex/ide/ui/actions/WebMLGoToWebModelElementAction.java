/*
 * Base go-to action for web model elements. It opens targets in the web project editor and shows
 * each one in its top-level web view. When WebModelHelper finds no such view, it uses the element
 * the superclass picks.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.ide.core.WebModelHelper;

import org.eclipse.ui.IWorkbenchPart;

public abstract class WebMLGoToWebModelElementAction extends GoToMFElementAction {

	public WebMLGoToWebModelElementAction(IWorkbenchPart part) {
		super(part);
	}

	public WebMLGoToWebModelElementAction(IWorkbenchPart part,
			IMFElement targetElement) {
		super(part, targetElement);
	}

	@Override
	protected IMFElement getGraphEditorElement(IMFElement targetEelment) {
		IMFElement editorElement = WebModelHelper.getTopLevelWebView(
				targetEelment);
		if (editorElement != null) {
			return editorElement;
		}
		return super.getGraphEditorElement(targetEelment);
	}

	/** Web model elements open in the web project editor. */
	@Override
	protected String getEditorId() {
		return "com.cyderex.ide.ui.editors.WebProjectEditor"; //$NON-NLS-1$
	}
}
