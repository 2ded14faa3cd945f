/*
 * Site-view navigation: isAvailable accepts only site views, computeTargetXPath turns the homePage
 * attribute into an id() XPath, and a missing target gets an information dialog after the
 * superclass's own handling.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ISiteView;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Navigates to the home page of site view
 */
public class GotoHomePageAction extends WebMLGoToWebModelElementAction {

	public GotoHomePageAction(IWorkbenchPart part) {
		super(part);
	}

	public GotoHomePageAction(IWorkbenchPart part, ISiteView sv) {
		super(part, sv);
	}
	
	@Override
	protected boolean isAvailable(IMFElement model) {
		return model instanceof ISiteView;
	}
	
	@Override
	protected void notifyTargetElementNotFound(IMFElement model, String xpath) {
		// The superclass handling runs first, and the dialog is added after it.
		super.notifyTargetElementNotFound(model, xpath);
		MessageDialog.openInformation(Workbenches.getActiveShell(), "Missing Home Page/Operation", //$NON-NLS-1$
				"The home page/operation of the site view is undefined or not correctly set"); //$NON-NLS-1$
	}

	protected String computeTargetXPath(IMFElement model) {
		if (model == null) {
			return null;
		}
		// A homePage value p1 becomes the XPath id('p1'), which selects the element whose id is
		// p1.
		String targetId = model.valueOf("@homePage"); //$NON-NLS-1$
		if (!targetId.equals("")) { //$NON-NLS-1$
			return "id('" + targetId + "')"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A null result means the site view has no target.
		return null;
	}

}
