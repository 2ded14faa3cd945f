/*
 * Base action that wraps the selected model elements in a new element of a given public type. The
 * enablement check computes and caches what run needs: the selected elements, their one common
 * parent, its root and project, the copied element ids and any unknown unit tags. run builds the
 * command through buildCommand, which may ask the user about unknown tags. It then executes the
 * command on the part's command stack and calls postExecuteCommand. Subclasses supply the mapping
 * from selection to elements and the concrete command.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.operations.UnknownElement;
import com.cyderex.commons.mf.ui.commands.MFSurroundCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public abstract class MFSurroundWithElementAction extends
		LazySelectionAction {

	private final Class<? extends IMFElement> fPublicType;

	private IMFRootElement targetRootElement;

	private IProject targetProject;

	private List<IMFElement> elems;

	/**
	 * Ids of all copied inputs, taken from the CopyInfo built during the enablement check; null
	 * until that check reaches the clipboard step.
	 */
	private Set<String> elemIds;

	private String namePrefix;

	// the common parent of all selected elements
	private IMFElement parentNewElem = null;

	/**
	 * Tags of unknown elements flagged as units; a non-empty set triggers the confirmation
	 * question in buildCommand.
	 */
	private Collection<String> unknownTags;

	private String cmdLabel = "";

	private final String modelId;

	public MFSurroundWithElementAction(IWorkbenchPart part,
			Class<? extends IMFElement> publicType, String namePrefix,
			String modelId, String cmdLabel) {
		super(part);
		this.fPublicType = publicType;
		this.namePrefix = namePrefix;
		this.modelId = modelId;
		setCmdLabel(cmdLabel);
	}

	/** returns elements to be surrounded */
	protected final List<IMFElement> getSurroudingElements() {
		// Returns read-only views, empty while no enablement check has set the list.
		if (elems == null) {
			return Collections.emptyList();
		} else {
			return Collections.unmodifiableList(elems);
		}
	}

	protected final Set<String> getSurroudingElementIds() {
		if (elemIds == null) {
			return Collections.emptySet();
		} else {
			return Collections.unmodifiableSet(elemIds);
		}
	}

	protected final IProject getTargetProject() {
		return targetProject;
	}

	protected final void setTargetProject(IProject targetProject) {
		this.targetProject = targetProject;
	}

	protected final IMFRootElement getTargetRootElement() {
		return targetRootElement;
	}
	
	protected boolean isSilent() {
	    return false;
	}

	public final void setCmdLabel(String cmdLabel) {
		this.cmdLabel = StringUtils.defaultString(cmdLabel);
	}

	protected abstract Set<? extends IMFElement> doComputeModelElements(
			ISelection selection);

	protected boolean calculateEnabled() {
		return doCalculateEnabled();
	}

	/**
	 * Clears all cached state first, so values from an earlier selection never survive this check.
	 * It succeeds only when the selection maps to a non-empty set with one common parent, that
	 * parent has a root element and a clipboard handler, and the handler accepts the public type
	 * (a null type passes). A null or empty set gives false. processCopyInfo always runs, and
	 * receives null on every failing path.
	 */
	protected final boolean doCalculateEnabled() {
		setTargetProject(null);
		targetRootElement = null;
		parentNewElem = null;
		elems = null;
		elemIds = null;
		unknownTags = null;
		CopyInfo copyInfo = null;
		try {
			Set<? extends IMFElement> selectedElements = doComputeModelElements(getSelection());
			if (selectedElements == null) {
				return false;
			}
			if ((selectedElements != null) && !selectedElements.isEmpty()) {
				elems = new ArrayList<IMFElement>(selectedElements);
				parentNewElem = computeParentNewElement(selectedElements,
						fPublicType);
				if (parentNewElem == null) {
					return false;
				}
				Class<? extends IMFElement> publicType = getPublicTypeFor(
						parentNewElem, fPublicType);
				targetRootElement = parentNewElem.getRootElement();
				if (targetRootElement == null) {
					return false;
				}
				setTargetProject(getProjectFor(getTargetRootElement()));
				AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) parentNewElem
						.getClipboardHandler();
				if ((clipboardHandler != null)
						&& ((publicType == null) || clipboardHandler
								.getPublicTypes().contains(publicType))) {
					copyInfo = ClipboardManager
							.createCopyInfo(selectedElements);
					elemIds = copyInfo.allInputIds;
					unknownTags = new HashSet<String>();
					// Only unknown elements flagged as units are counted; their tags feed the
					// warning in buildCommand.
					for (UnknownElement unknownElem : copyInfo.unknownSet) {
						if (unknownElem.isUnit) {
							unknownTags.add(unknownElem.tag);
						}
					}

					return true;
				}
			}
		} finally {
			processCopyInfo(copyInfo);
		}

		return false;
	}

	protected Class<? extends IMFElement> getPublicTypeFor(
			IMFElement parentNewElem, Class<? extends IMFElement> type) {
		return type;
	}

	/**
	 * Finds the project through the file that holds the element's root, and returns null when the
	 * element or that file is missing.
	 */
	protected IProject getProjectFor(IMFElement choosenTargetElement) {
		if (choosenTargetElement == null) {
			return null;
		}
		IFile modelFile = MFPlugin.getDefault().getFile(
				choosenTargetElement.getRootElement());
		if (modelFile == null) {
			return null;
		}
		return modelFile.getProject();
	}

	protected void processCopyInfo(CopyInfo copyInfo) {
	} // empty by default

	protected final IMFElement getParentNewElem() {
		return parentNewElem;
	}

	/**
	 * Every selected element must have the same non-null parent, compared by identity. Each must
	 * also have a public type that the first element's clipboard handler for publicType accepts;
	 * any violation gives null. Example: two siblings under P give P, and adding an element under
	 * another parent gives null. The set must not be empty.
	 */
	protected IMFElement computeParentNewElement(
			Set<? extends IMFElement> selectedElements,
			Class<? extends IMFElement> publicType) {
		IMFElement parentNewElem = null;
		IMFElement firstElem = selectedElements.iterator().next();
		AbstractMFClipboardHandler handler = (AbstractMFClipboardHandler) firstElem
				.getClipboardHandler(publicType);
		Set<Class<? extends IMFElement>> publicTypes = handler.getPublicTypes();
		for (IMFElement elem : selectedElements) {
			IMFElement parent = elem.getParentElement();
			if (parent == null) {
				return null;
			}
			if (parentNewElem == null) {
				parentNewElem = parent;
			} else {
				if (parent != parentNewElem) {
					return null;
				}
			}
			if (!publicTypes.contains(elem.getPublicType())) {
				return null;
			}
		}
		return parentNewElem;
	}

	protected boolean handlePreRun() {
		return true;
	}

	/**
	 * Uses the state cached by the last enablement check and executes the command through the
	 * part's CommandStack adapter.
	 */
	@Override
	public final void run() {
		MFSurroundCommand cmd = buildCommand();
		if (cmd == null) {
			return;
		}
		getWorkbenchPart().getAdapter(CommandStack.class)
				.execute(cmd);

		postExecuteCommand(cmd);
	}
	
	protected void postExecuteCommand(MFSurroundCommand command) {
		// Nothing to do.
	}

	public final MFSurroundCommand buildCommand() {
		if (!handlePreRun()) {
			return null;
		}
		// unless silent, ask the user whether to continue when some component types are unrecognized
		if ((unknownTags != null) && !unknownTags.isEmpty() && !isSilent()) {
			List<String> tagNameList = new ArrayList<String>(unknownTags);
			Collections.sort(tagNameList);
			// Tags are sorted so the message lists them alphabetically.
			String tagNames = StringUtils.join(tagNameList.toArray(new String[0]), ", ");
			boolean res = MessageDialog.openQuestion(getWorkbenchPart().getSite().getShell(),
					cmdLabel + " Problems",
					"Cannot perform the " + cmdLabel.toLowerCase() + "." + "\n" + 
					"The following component types are unrecognized: " + tagNames + " .\n" +
					"Continue?");
			// Declining cancels the action and no command is built.
			if (!res) {
				return null;
			}
		}
		return doBuildCommand();
	}

	/**
	 * Recomputes the public type for the cached parent and links the command to the graph editor
	 * and its viewer. The active part must be an MFGraphEditor, or the cast fails.
	 */
	protected MFSurroundCommand doBuildCommand() {
		Class<? extends IMFElement> publicType = getPublicTypeFor(parentNewElem,
				fPublicType);
		MFSurroundCommand cmd = createMFSurroundCommand(publicType, cmdLabel,
				namePrefix, targetRootElement, elems, parentNewElem, modelId);
		MFGraphEditor graphEditor = (MFGraphEditor) getWorkbenchPart();
		cmd.setEditor(graphEditor);
		cmd.setEditPartViewer(graphEditor.getGraphicalViewer());
		return cmd;
	}

	/**
	 * Copies the elements to surround (the command pastes the copies into the new element) and
	 * builds the command of the model.
	 */
	protected MFSurroundCommand createMFSurroundCommand(
			Class<? extends IMFElement> publicType, String label,
			String namePrefix, IMFRootElement rootElement,
			List<IMFElement> elements, IMFElement parentElement, String modelId) {
		// A new CopyInfo is built here from the given elements, separate from the one made during
		// the enablement check. Its parts are packed into a ClipboardElementSet for the abstract
		// overload.
		CopyInfo copyInfo = ClipboardManager.createCopyInfo(elements);
		ClipboardElementSet clipboardElementSet = new ClipboardElementSet(copyInfo.clipboardElems,
				copyInfo.oldCommonParent, copyInfo.datas, copyInfo.datas2, copyInfo.attrChanges,
				copyInfo.copyInfoContributor);
		return createMFSurroundCommand(publicType, label, namePrefix, rootElement, clipboardElementSet,
				elements, parentElement, modelId);
	}

	protected abstract MFSurroundCommand createMFSurroundCommand(
			Class<? extends IMFElement> publicType, String label,
			String namePrefix, IMFRootElement rootElement,
			ClipboardElementSet clipboardElementSet, List<IMFElement> elements,
			IMFElement parentElement, String modelId);

}
