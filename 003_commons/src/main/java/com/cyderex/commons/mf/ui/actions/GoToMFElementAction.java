/*
 * Base for actions that start from a selected model element and open the project file's multi-page
 * editor on a target element. The target is found by an XPath that subclasses compute, and the
 * graph editor element holding it is found as well. calculateEnabled and run share the first
 * steps: take the selected model element, check isAvailable, then compute the XPath. run then
 * walks a chain of overridable hooks. A null or false result ends it quietly, except a missing
 * target, which is reported through notifyTargetElementNotFound.
 */
package com.cyderex.commons.mf.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This action opens the editor on a target element computed from the selected model element
 */
public abstract class GoToMFElementAction extends LazySelectionAction {
	/**
	 * Fallback for run when the selection holds no model element; null with the one-argument
	 * constructor.
	 */
	private final IMFElement element;

	public GoToMFElementAction(IWorkbenchPart part) {
		this(part, null);
	}

	public GoToMFElementAction(IWorkbenchPart part, IMFElement element) {
		super(part);
		this.element = element;
	}

	protected final IMFElement getElement() {
		return this.element;
	}

	protected IFile getTargetProjectFile(IMFElement targetElement) {
		// An element with no root element has no file to open, so run stops at the null this
		// returns.
		if ((targetElement == null) || (targetElement.getRootElement() == null)) {
			return null;
		}

		return MFPlugin.getDefault().getFile(targetElement.getRootElement());
	}
	
	/**
	 * Enabled only when the selection yields a model element, isAvailable accepts it and the XPath
	 * is non-blank; the target itself is not looked up here.
	 */
	protected final boolean calculateEnabled() {
		final IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		if (model == null)
			return false;
		if (!isAvailable(model))
			return false;
		final String xpath = computeTargetXPath(model);
		return !StringUtils.isBlank(xpath);
	}

	@Override
	public final void run() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		if (model == null) {
			if (this.element != null)
				model = this.element;
		}

		if (!isAvailable(model))
			return;
		if (!notifyAbleToRun(model))
			return;
		String xpath = computeTargetXPath(model);
		// A blank XPath skips the lookup and counts as target not found.
		IMFElement targetElement = StringUtils.isNotBlank(xpath) ? model.selectSingleElement(xpath)
				: null;
		if (targetElement == null) {
			notifyTargetElementNotFound(model, xpath);
			return;
		}
		IFile projectFile = getTargetProjectFile(targetElement);
		if (projectFile == null)
			return;
		IMFElement graphEditorElement = getGraphEditorElement(targetElement);
		if (graphEditorElement == null)
			return;
		if (!checkGraphEditorElement(targetElement, graphEditorElement))
			return;

		try {
			// The editor path comes from the graph editor element's XPath and the input path from
			// its current root XPath; updateTargetXPath may then rewrite the XPath used to
			// position the editor.
			final String graphEditorPath = getGraphEditorPath(targetElement,
					graphEditorElement.getXPath());
			final String graphEditorInputPath = getGraphEditorInputPath(targetElement,
					graphEditorElement);
			xpath = updateTargetXPath(targetElement, xpath);
			final String editorId = getEditorId();
			MFMultiEditor openedMultiEditor = MFMultiEditor.gotoOpeningEditor(projectFile, editorId,
					xpath, graphEditorPath, graphEditorInputPath, true);
			// A null editor throws here and lands in the catch, so notifyTargetElementOpened runs
			// only after an editor was returned.
			Preconditions.checkNotNull(openedMultiEditor);
			notifyTargetElementOpened(model);
		} catch (final Throwable e) {
			// Any failure while opening is logged against the UI plug-in's bundle and not
			// rethrown.
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	protected String updateTargetXPath(IMFElement targetElement, String xpath) {
		return xpath;
	}

	/**
	 * Null opens the project file in its default editor.
	 */
	protected String getEditorId() {
		return null;
	}

	protected boolean isAvailable(IMFElement model) {
		return true;
	}

	protected boolean notifyAbleToRun(IMFElement model) {
		return true;
	}

	protected void notifyTargetElementOpened(IMFElement model) {
	}

	protected void notifyTargetElementNotFound(IMFElement model, String xpath) {
	}

	protected String getGraphEditorInputPath(IMFElement targetElement, IMFElement graphEditorElement) {
		return MFUIRegistry.getRootXPathProvider(graphEditorElement.getModelId())
				.computeCurrentRootXPath(graphEditorElement);
	}

	protected String getGraphEditorPath(IMFElement targetElement, String xPath) {
		return xPath;
	}

	/**
	 * Resolves, relative to the target, the current root XPath that the registry's provider
	 * computes for the target's model id.
	 */
	protected IMFElement getGraphEditorElement(IMFElement targetElement) {
		return (targetElement != null)
				? targetElement.selectSingleElement(
						MFUIRegistry.getRootXPathProvider(targetElement.getModelId())
								.computeCurrentRootXPath(targetElement))
				: null;
	}

	protected boolean checkGraphEditorElement(IMFElement targetElement,
			IMFElement graphEditorElement) {
		return true;
	}

	protected abstract String computeTargetXPath(IMFElement model);
}
