/*
 * Radio-button actions that switch a data model diagram between UML and E/R style by writing the
 * gr:useUMLStyle attribute on the web project. Each instance holds a flag and is checked exactly
 * when the stored attribute being "true" matches that flag. init sets the first checked state and
 * registers the action as a command stack listener; dispose removes it. run puts a
 * SetAttributeCommand on the editor's command stack, and the listener callback recomputes the
 * checked state after every stack change, undo included.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.actions.MFWorkbenchPartAction;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import java.util.EventObject;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

public abstract class UseUMLorERStyleAction extends MFWorkbenchPartAction
		implements CommandStackListener {

	private static final String ATTR_NAME = "gr:useUMLStyle";
	
	/**
	 * true stands for UML style and false for E/R style; fixed at construction.
	 */
	private boolean showFlag;

	/**
	 * Takes UML style or ER style as argument
	 * @param par
	 * @param showFlg true for UML style, false for E/R style
	 */
	public UseUMLorERStyleAction(IWorkbenchPart par, boolean showFlg) {
		super(par, IAction.AS_RADIO_BUTTON);
		showFlag = showFlg;
	}

	public void init() {
		setChecked(isUMLStyle() == getShowFlag());
		getCommandStack().addCommandStackListener(this);
	}

	@Override
	public void run() {
		// When the diagram already uses this style, no command is pushed, so the undo history gets
		// no no-op entry.
		if (isUMLStyle() == getShowFlag()) {
			return;
		}
		RootEditPart rep = (RootEditPart) getWorkbenchPart().getAdapter(
				EditPart.class);
		IWebProject xDoc = ((IWebMLElement) rep.getContents()
				.getModel()).getWebProject();

		GraphicalViewer viewer = getWorkbenchPart()
				.getAdapter(GraphicalViewer.class);
		WebProjectEditor editor = (WebProjectEditor) getWorkbenchPart()
				.getAdapter(MFMultiEditor.class);

		SetAttributeCommand cmd = new SetAttributeCommand(xDoc, ATTR_NAME,
				Boolean.toString(getShowFlag()), xDoc.getModelId(), viewer);
		cmd.setLabel("Enable " + (getShowFlag() ? "UML" : "E/R")
				+ " Style");
		cmd.setEditor(editor.getEditor(xDoc));
		CommandStack stack = (CommandStack) editor.getAdapter(CommandStack.class);
		stack.execute(cmd);
	}

	@Override
	protected boolean calculateEnabled() {
		if (getWorkbenchPart() == null) {
			return false;
		}
		GraphicalViewer gv = getWorkbenchPart().getAdapter(
				GraphicalViewer.class);
		Assert.isNotNull(gv);
		Assert.isNotNull(gv.getContents());
		Object rootElem = gv.getContents().getModel();
		// Enabled only when the viewer's root model is a data model.
		return rootElem instanceof IDataModel;
	}

	private boolean isUMLStyle() {
		MFMultiEditor editor = getWorkbenchPart().getAdapter(
				MFMultiEditor.class);
		IMFRootElement xDoc = editor.getInputModel();
		String val = xDoc.valueOf("@" + ATTR_NAME);
		// Any value other than exactly "true" is read as E/R style.
		return val.equals("true");
	}

	public void commandStackChanged(EventObject event) {
		setChecked(isUMLStyle() == getShowFlag());
	}

	@Override
	public void dispose() {
		super.dispose();
		getCommandStack().removeCommandStackListener(this);
	}

	protected final boolean getShowFlag() {
		return showFlag;
	}

	
}
