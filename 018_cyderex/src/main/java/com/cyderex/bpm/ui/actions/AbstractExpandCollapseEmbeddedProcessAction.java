/*
 * Toggles an embedded subprocess toward the expand state fixed at construction. calculateEnabled
 * resolves the selection to the owning subprocess, climbing up from its embedded process or
 * associated events. It remembers the subprocess only if its expanded state differs from the flag,
 * and disables the action while the active graph editor already shows that subprocess's process.
 * run passes the remembered subprocess to the static helper. The helper builds the command,
 * attaches the editor found through the subprocess's root XPath and executes the command on the
 * multi-editor's stack.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.ui.commands.ExpandCollapseEmbeddedProcessCommand;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The {@link AbstractExpandCollapseEmbeddedProcessAction} is an action to expand or collapse an
 * embedded process.
 */
public abstract class AbstractExpandCollapseEmbeddedProcessAction extends
		LazySelectionAction {

	/**
	 * Written by calculateEnabled and read by run; it is null whenever the last check found
	 * nothing to toggle.
	 */
	private IEmbeddedSubprocess embeddedSubprocess;
	private final boolean expandFlag;

	/**
	 * Constructor
	 * 
	 * @param part
	 *            the associated workbench part
	 */
	AbstractExpandCollapseEmbeddedProcessAction(IWorkbenchPart part, boolean expandFlag) {
		super(part);
		this.expandFlag = expandFlag;
	}

	protected final boolean calculateEnabled() {
		embeddedSubprocess = null;
		IMFElement element = SelectionHelper.getModelElement(
				getSelection(), true);

		if (element instanceof IEmbeddedProcess
				|| element instanceof IAssociatedEvents) {
			// if the embedded process or its events are given, we use the
			// owning embedded subprocess
			element = element.getParentElement();
		}

		if (element instanceof IEmbeddedSubprocess) {
			IEmbeddedSubprocess temp = (IEmbeddedSubprocess) element;
			// Example: with expandFlag true, an already expanded subprocess is not remembered, so
			// the action is disabled.
			if (temp.isExpanded()!=expandFlag)
				embeddedSubprocess = temp;
		}
		if (embeddedSubprocess == null)
			return false;

		try {
			// The action is enabled unless the active graph editor is already editing this
			// subprocess's embedded process. If the lookup throws, the trace is printed and the
			// action stays enabled.
			return ((MFMultiEditor) MFUIPlugin
					.getActiveWorkbenchPage().getActiveEditor())
				.getActiveGraphEditor()
					.getGraphEditorElement() != embeddedSubprocess
					.getEmbeddedProcess();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return true;
	}

	public void run() {
		expandCollapseEmbeddedProcess(embeddedSubprocess,
				expandFlag);
	}

	/**
	 * Execute the command to expand/collapse an embedded process
	 * 
	 * @param embeddedSubprocess
	 *            the subprocess to expand
	 * @param expand
	 */
	public final static void expandCollapseEmbeddedProcess(
			IEmbeddedSubprocess embeddedSubprocess, boolean expand) {
		try {
			IMFRootElement rootElement = embeddedSubprocess.getRootElement();
			MFMultiEditor multiEditor = (MFMultiEditor) MFUIPlugin
					.getActiveWorkbenchPage().getActiveEditor();
			MFScrollingGraphicalViewer viewer = multiEditor
					.getActiveGraphEditor().getMFScrollingGraphicalViewer();

			// The viewer comes from the active graph editor, but the command's editor is the one
			// the multi-editor returns for the element at the subprocess's root XPath. Any failure
			// is logged and nothing is executed.
			AbstractMFCommand cmd = createExpandCollapseCommand(
					embeddedSubprocess, viewer, expand);
			cmd.setEditor(multiEditor.getEditor(rootElement
					.selectSingleElement(embeddedSubprocess.getRootXPath())));
			((CommandStack) multiEditor.getAdapter(CommandStack.class))
					.execute(cmd);
		} catch (Throwable exc) {
			WRUIStartupPlugin.logException(exc, "com.cyderex.bpm.ui");
		}
	}

	public final static AbstractMFCommand createExpandCollapseCommand(
			IEmbeddedSubprocess embeddedSubprocess, EditPartViewer viewer,
			boolean expand) {
		return new ExpandCollapseEmbeddedProcessCommand(
				embeddedSubprocess, expand, viewer);
	}

}
