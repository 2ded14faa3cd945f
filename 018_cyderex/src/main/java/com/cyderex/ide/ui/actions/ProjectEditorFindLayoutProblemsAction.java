/*
 * Offers the layout problem search from the project editor. It is enabled when any selected
 * element is a web project or lies within a web model. run hands off to a FindLayoutProblemsAction
 * built for the same part.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IWebProject;

import java.util.List;

import org.eclipse.ui.IWorkbenchPart;

public class ProjectEditorFindLayoutProblemsAction extends LazySelectionAction {

	private FindLayoutProblemsAction delegateAction;

	public ProjectEditorFindLayoutProblemsAction(IWorkbenchPart part) {
		super(part);
		delegateAction = new FindLayoutProblemsAction(part);
	}

	@Override
	protected final boolean calculateEnabled() {
		List<IMFElement> elems = SelectionHelper.getModelElements(getSelection(), true);
		// A null list disables the action, and so does an empty one.
		if (elems == null)
			return false;
		for (IMFElement elem : elems) {
			if (elem instanceof IWebProject || WebModelHelper.isWebModelDescendantOrSelf(elem)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void run() {
		delegateAction.run();
	}

}
