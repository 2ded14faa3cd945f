/*
 * Adds a new IVariable under the selected page, master page or content module. calculateEnabled
 * rejects the module-view root mode and any public type outside AVAILABLE_CLASSES. For pages, it
 * also accepts only a page that WebModelHelper reports as its own top-level abstract page. run
 * names the new element after its final id, then wires the command either to the graph editor or
 * through updateEditPartViewer before executing it.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.ui.commands.AddGenericElementCommand;
import com.cyderex.ide.ui.editors.ModuleViewSelectionHandler;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class AddVariableAction extends AbstractGridAction {

	private static final Set<Class<? extends IMFElement>> AVAILABLE_CLASSES = new HashSet<Class<? extends IMFElement>>();
	
	static {
		AVAILABLE_CLASSES.add(IPage.class);
		AVAILABLE_CLASSES.add(IMasterPage.class);
		AVAILABLE_CLASSES.add(IContentModule.class);
	}

	public AddVariableAction(IWorkbenchPart part) {
		super(part);
	}

	protected final boolean calculateEnabled() {
		if (ModuleViewSelectionHandler.isModuleViewAsRootModel()) {
			return false;
		}
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		if (model == null) {
			return false;
		}
		// Membership is by exact Class object, so the element's public type itself must be one of
		// the three registered interfaces.
		if (!AVAILABLE_CLASSES.contains(model.getPublicType())) {
			return false;
		}
		if (model instanceof IPage) {
			// This is an identity test: a page nested under another abstract page resolves to that
			// other page and is rejected.
			if (model == WebModelHelper.getTopLevelAbstractPageWithoutContentPageTest(model)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public void run() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		AddGenericElementCommand cmd = new AddGenericElementCommand(model, IVariable.class) {
			// The index argument is ignored, so the name is always the new element's final id.
			protected String generateName(IMFElement newElement, int index) {
				return newElement.getFinalId();
			}
		};
		// Parts other than a graph editor have the command prepared by updateEditPartViewer,
		// inherited from AbstractGridAction.
		if (getWorkbenchPart() instanceof MFGraphEditor) {
			cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		} else {
			updateEditPartViewer(cmd);
		}
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}
}
