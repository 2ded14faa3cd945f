/*
 * Navigation action that opens an embedded subprocess's inner process in its own standalone
 * editor. It accepts the subprocess, its associated events element, or the embedded process
 * itself. Before navigating, it turns on the gr:hasStandaloneEditor attribute through an undoable
 * command if that flag is off.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class EditEmbeddedProcessStandaloneAction extends BPMGoToElementAction {

	public EditEmbeddedProcessStandaloneAction(IWorkbenchPart part) {
		super(part);
	}

	public EditEmbeddedProcessStandaloneAction(IWorkbenchPart part, IMFElement element) {
		super(part, element);
	}

	/**
	 * Each input is unwrapped step by step: associated events to their parent, then a subprocess
	 * to its embedded process. The action is available only if the result is an embedded process.
	 */
	protected boolean isAvailable(IMFElement model) {
		if(model instanceof IAssociatedEvents)
			model = model.getParentElement();
		if(model instanceof IEmbeddedSubprocess)
			model = ((IEmbeddedSubprocess)model).getEmbeddedProcess();
		return model instanceof IEmbeddedProcess;
	}

	protected String computeTargetXPath(IMFElement model) {
		if(model == null)
			return null;
		if(model instanceof IAssociatedEvents)
			model = model.getParentElement();
		if(model instanceof IEmbeddedSubprocess)
			model = ((IEmbeddedSubprocess)model).getEmbeddedProcess();
		
		return model != null ? model.getXPath(): null;
	}
	
	/**
	 * This assumes the graph editor element's parent is an embedded subprocess. The standalone
	 * flag is switched on before the base check runs.
	 */
	protected boolean checkGraphEditorElement(IMFElement targetElement, IMFElement graphEditorElement) {
		IEmbeddedSubprocess embeddedSubprocess = (IEmbeddedSubprocess) graphEditorElement.getParentElement();
		if(!embeddedSubprocess.hasStandaloneEditor()){
			MFMultiEditor multiEditor = MFUIPlugin.getActiveMultiEditor();
			turnOnStandaloneEditor(embeddedSubprocess, multiEditor);
		}
		return super.checkGraphEditorElement(targetElement, graphEditorElement);
	}

	public final static void turnOnStandaloneEditor(IEmbeddedSubprocess embeddedSubprocess, MFMultiEditor multiEditor){
		turnStandaloneEditor(embeddedSubprocess, multiEditor, true);
	}
	
	public final static void turnOffStandaloneEditor(IEmbeddedSubprocess embeddedSubprocess, MFMultiEditor multiEditor){
		turnStandaloneEditor(embeddedSubprocess, multiEditor, false);
	}

	/**
	 * The flag is stored as "true" or "false". It runs on the multi-editor's command stack, so the
	 * change can be undone.
	 */
	private final static void turnStandaloneEditor(IEmbeddedSubprocess embeddedSubprocess, MFMultiEditor multiEditor,
			boolean onFlag) {
		SetAttributeCommand cmd = new SetAttributeCommand(embeddedSubprocess, "gr:hasStandaloneEditor", Boolean.toString(onFlag), embeddedSubprocess.getModelId(),  null);
		((CommandStack)multiEditor.getAdapter(CommandStack.class)).execute(cmd);
	}

}
