/*
 * Navigates from a page, site view or area to its master page. isAvailable decides which elements
 * offer the action. computeTargetXPath finds the master page through WebModelHelper and hands its
 * XPath to the base go-to action. The two notify hooks then add user feedback: a warning when the
 * page passed in has ignoreMasterPage set to "true", and an information dialog when no target was
 * found.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

public class GotoMasterPageAction extends WebMLGoToWebModelElementAction {
	public GotoMasterPageAction(IWorkbenchPart part) {
		super(part);
	}

	public GotoMasterPageAction(IWorkbenchPart part, IMFElement selectedElement) {
		super(part, selectedElement);
	}

	/**
	 * Only site views, areas and top-level pages qualify; a page whose direct parent is a hybrid
	 * module is refused even when it is top-level.
	 */
	protected boolean isAvailable(IMFElement model) {
		if (model instanceof IPage) {
			IPage page = (IPage) model;
			if (page.getParentElement() instanceof IHybridModule) {
				return false;
			}
			return page.isTopLevelPage();
		}
		if (model instanceof ISiteView || model instanceof IArea) {
			return true;
		}
		return false;
	}

	@Override
	protected void notifyTargetElementOpened(IMFElement model) {
		super.notifyTargetElementOpened(model);
		if (!(model instanceof IPage)) {
			return;
		}
		// Comparing from the literal side makes a missing attribute value count as not ignored.
		if ("true".equals(model.valueOf("@ignoreMasterPage"))) {
			MessageDialog.openWarning(
					Workbenches.getActiveShell(),
					"Ignored Master Page", new StringBuilder()
							.append("The master page for the ")
							.append(
									WebMLElementLabelProvider.INSTANCE
											.getText(model)).append(
									" will be ignored.").toString());
		}
	}

	@Override
	protected void notifyTargetElementNotFound(IMFElement model, String xpath) {
		super.notifyTargetElementNotFound(model, xpath);
		MessageDialog.openInformation(Workbenches.getActiveShell(),
				"Missing Master Page", new StringBuilder().append(
						"The master page for the ").append(
						WebMLElementLabelProvider.INSTANCE.getText(model))
						.append(" is undefined.").toString());
	}

	/**
	 * Returns null both for a null element and for an element without a master page.
	 */
	protected String computeTargetXPath(IMFElement model) {
		if (model == null) {
			return null;
		}
		IMFElement masterPage = WebModelHelper.getMasterPage(model);
		if (masterPage == null) {
			return null;
		}
		return masterPage.getXPath();
	}
}
