/*
 * Tracks cut, copy and paste state for an editor's selection and turns it into commands on a GEF
 * command stack. The state lives in per-slot data objects kept in a static map keyed by model id,
 * then data id, so managers built for the same model share selections, clipboard contents and
 * cursor location. setSelection recomputes the selected model elements and caches the three enable
 * flags. doCopy snapshots the selection into a ClipboardElementSet through createCopyInfo, and
 * paste asks the target element's clipboard handler for operations and runs them as a
 * PasteCommand. A copy must come first before paste can be enabled, and the elements' clipboard
 * handlers decide each permission.
 */
package com.cyderex.commons.mf.ui.actions;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFCoordinates;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.UnknownElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.commands.PasteCommand;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

public class ClipboardManager {
	public static final String DEFAULT_DATA_ID = "DEFAULT_DATA_ID";
	/**
	 * Runs the delete command made by cut and the paste command, so both go through the editor's
	 * undo history.
	 */
	private CommandStack commandStack;
	/**
	 * Slots in the order of the dataIds passed in; the operations that apply to every slot walk
	 * this array.
	 */
	private final ClipboardManagerData[] dataList;
	/**
	 * Lookup by data id for the per-slot operations; an unknown id yields null.
	 */
	final private Map<String, ClipboardManagerData> dataByDataId;

	/**
	 * One slot's state: the current selection and the elements derived from it, the last copied
	 * ClipboardElementSet, the tags seen at copy time, the cached enable flags and the cursor
	 * position used when pasting.
	 */
	public static final class ClipboardManagerData {
		final private String modelId;
		final public String dataId;
		private ISelection selection;
		public Set<IMFElement> selectedElements;
		public ClipboardElementSet clipboardElementSet;
		private Collection<String> unknownTags;
		private boolean cutEnabled;  
		private boolean copyEnabled;
		private boolean pasteEnabled;
		public Point lastCursorLocation;
		
		
		private ClipboardManagerData(String modelId,  String dataId) {
			super();
			this.modelId = modelId;
			this.dataId = dataId;
		}

		@Override
		public String toString() {
			return new StringBuilder()
				.append("ClipboardManager.Data")
				.append("[modelId=").append(modelId)
				.append(" dataId=").append(dataId).append("]")
				.append("  cut=").append(cutEnabled ? "Y" : "N")
				.append(" copy=").append(copyEnabled ? "Y" : "N")
				.append(" paste=").append(pasteEnabled ? "Y" : "N")
				.toString();
		}
		
		
	}

	/**
	 * Static, so slots outlive any single manager; no shown code removes an entry.
	 */
	private final static Map<String, Map<String, ClipboardManagerData>> DATAMAP = new HashMap<String, Map<String, ClipboardManagerData>>();

	/**
	 * Creates the inner map and the slot on first use and returns the same object afterwards,
	 * which is how two managers with the same modelId and dataId end up sharing one clipboard.
	 */
	private static ClipboardManagerData getDataFor(String modelId, String dataId) {
		Map<String, ClipboardManagerData> subMap = DATAMAP.get(modelId);
		if (subMap == null) {
			subMap = new HashMap<String, ClipboardManagerData>();
			DATAMAP.put(modelId, subMap);
		}
		ClipboardManagerData data = subMap.get(dataId);
		if (data == null) {
			data = new ClipboardManagerData(modelId, dataId);
			subMap.put(dataId, data);
		}
		return data;
	}
	
	public ClipboardManager(CommandStack commandStack, String modelId) {
		this(commandStack, modelId, new String[] { DEFAULT_DATA_ID });
	}
	/**
	 * A duplicate in dataIds resolves to the same shared slot, so it appears twice in dataList but
	 * only once in dataByDataId.
	 */
	public ClipboardManager(CommandStack commandStack, String modelId, String[] dataIds) {
		this.commandStack = commandStack;
		dataList = new ClipboardManagerData[dataIds.length];
		dataByDataId = new HashMap<String, ClipboardManager.ClipboardManagerData>();
		for (int i = 0; i < dataIds.length; i++) {
			ClipboardManagerData data = getDataFor(modelId, dataIds[i]);
			dataList[i] = data;
			dataByDataId.put(data.dataId, data);
		}
	}
	
	final public ClipboardManagerData getDataByDataId(String dataId) {
		return dataByDataId.get(dataId);
	}

	public void setSelection(ISelection newSelection) {
		for (ClipboardManagerData data : dataList) {
			setSelection(newSelection, data);
		}
	}

	final public void setSelection(ISelection newSelection, ClipboardManagerData data) {
		// An equal selection, or null for both, skips all the work. Otherwise the element set is
		// rebuilt first, because the cut, copy and paste flags all read it.
		if (ObjectUtils.equals(newSelection, data.selection)) {
			return;
		}
		data.selection = newSelection;
		data.selectedElements = computeModelElements(data);
		boolean newCutEnabled = computeCutEnabledStatus(data);
		data.cutEnabled = newCutEnabled;
		boolean newCopyEnabled = computeCopyEnabledStatus(data);
		data.copyEnabled = newCopyEnabled;
		boolean newPasteEnabled = computePasteEnabledStatus(data);
		data.pasteEnabled = newPasteEnabled;
		if ("".equals("2")) {
			if (data.selectedElements != null) {
				for (IMFElement e : data.selectedElements) {
					System.out.print(e.getQName().getQualifiedName()+",");
				}
				System.out.println("  cut="+data.cutEnabled + "  copy="+data.copyEnabled+ "  paste="+data.pasteEnabled+"  ");
				return;
			}
			System.out.println("Null");
		}
	}

	/**
	 * Turns the selection into a set of model elements and lets SelectionHelper.removeDescendants
	 * prune it in place. A null list from the helper stays null, which the flag methods treat like
	 * an empty set.
	 */
	private final Set<IMFElement> computeModelElements(ClipboardManagerData data) {
		List<IMFElement> modelElemList = SelectionHelper.getModelElements(data.selection, true);
		if (modelElemList == null) {
			return null;
		}
		Set<IMFElement> modelElems = new HashSet<IMFElement>(modelElemList);
		SelectionHelper.removeDescendants(modelElems);
		return modelElems;
	}

	/**
	 * @return true if every element of the selection can be cut.
	 */
	protected boolean computeCutEnabledStatus(ClipboardManagerData data) {
		// A null or empty set disables cut. Otherwise each element's own handler must agree, and
		// each is given the whole selected set.
		if(CollectionUtils.isEmpty(data.selectedElements)){
			return false;
		}
		for(IMFElement elem : data.selectedElements)
			if (!elem.getClipboardHandler().canCut(elem, data.selectedElements))
				return false;
		return true;
	}

	
	/**
	 * Same rule as cut, but using each handler's canCopy.
	 */
	protected boolean computeCopyEnabledStatus(ClipboardManagerData data) {
		if(CollectionUtils.isEmpty(data.selectedElements)){
			return false;
		}
		for(IMFElement elem : data.selectedElements)
			if (!elem.getClipboardHandler().canCopy(elem, data.selectedElements))
				return false;
		return true;
	}

	
	/**
	 * Paste needs an earlier copy in this slot and exactly one selected target. For example, with
	 * two elements selected the result is false even if the clipboard is full.
	 */
	protected boolean computePasteEnabledStatus(ClipboardManagerData data) {
		if (data.clipboardElementSet == null) {
			return false;
		}
		
		if (CollectionUtils.isEmpty(data.selectedElements)) {
			return false;
		}
		// Only a single target element is allowed
		if (data.selectedElements.size() != 1) {
			return false;
		}
		IMFElement targetElem = data.selectedElements.iterator().next();
		return targetElem.getClipboardHandler().canPaste(targetElem, data.clipboardElementSet);
	}
	

	/**
	 * An unknown dataId gives false instead of throwing. Each flag is whatever the last
	 * setSelection or doCopy cached.
	 */
	final public boolean canCut(String dataId) {
		ClipboardManagerData data = getDataByDataId(dataId);
		if (data == null) {
			return  false;
		}
		return data.cutEnabled;
	}
	
	final public boolean canCopy(String dataId) {
		ClipboardManagerData data = getDataByDataId(dataId);
		if (data == null) {
			return  false;
		}
		return data.copyEnabled;
	}

	final public boolean canPaste(String dataId) {
		ClipboardManagerData data = getDataByDataId(dataId);
		if (data == null) {
			return  false;
		}
		return data.pasteEnabled;
	}

	/**
	 * Copies every slot, not only dataId's, then deletes the elements selected in dataId's slot as
	 * one command on the stack. showWhile runs the Runnable on the calling thread.
	 */
	final public void cut(final String dataId) {
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() { 
				for (ClipboardManagerData data : dataList) {
					doCopy(data);
				}
				ClipboardManagerData data = getDataByDataId(dataId);
				DeleteCommand cmd = new DeleteCommand(new ArrayList<IMFElement>(data.selectedElements));
				commandStack.execute(cmd);
			}
		});
	}
	
	/**
	 * Each slot is copied in its own busy-indicator run.
	 */
	final public void copy() {
		for (ClipboardManagerData data : dataList) {
			
			final ClipboardManagerData finalData = data;
			BusyIndicator.showWhile(null, new Runnable() {
				public void run() { 
					doCopy(finalData);
				}
			});
		}
	}

	/**
	 * Replaces the slot's clipboard with a snapshot of its current selection. Only unknown
	 * elements flagged isUnit have their tag recorded, and those tags are reported at paste time.
	 * Paste enablement is recomputed because a fresh clipboard may now allow it.
	 */
	protected void doCopy(ClipboardManagerData data ) {
		data.unknownTags = new HashSet<String>();
		CopyInfo copyInfo = doCreateCopyInfo(data.selectedElements, data.dataId);
		for (UnknownElement unknownElem : copyInfo.unknownSet) {
			if (unknownElem.isUnit) {
				data.unknownTags.add(unknownElem.tag);
			}
		}
		data.clipboardElementSet = new ClipboardElementSet(copyInfo.clipboardElems, copyInfo.oldCommonParent, copyInfo.datas,
				copyInfo.datas2, copyInfo.attrChanges, copyInfo.copyInfoContributor);
		data.pasteEnabled = computePasteEnabledStatus(data);
	}
	
	/**
	 * The default ignores dataId; a subclass can override this to copy differently for each slot.
	 */
	protected CopyInfo doCreateCopyInfo(Set<IMFElement> selectedElements, String dataId) {
		return createCopyInfo(selectedElements);
	}
	
	/**
	 * Works in two passes. The first gathers the ids of every input element and all its
	 * descendants, and this set is given to every handler's createCopy. The second asks each
	 * element's handler for a copy and merges the clipboard elements, the common old parent, the
	 * two extra collections, the attribute changes and the unknown children.
	 */
	public static final CopyInfo createCopyInfo(Collection<? extends IMFElement> inputElements) {
		// Null input is treated as empty, which returns empty collections and a null common
		// parent.
		if (inputElements == null) {
			inputElements = Collections.emptySet();
		}
		CopyInfo.OldCommonParent oldCommonParentId = null;
		boolean oldCommonParentIdKO = false;
		Set<ClipboardElement> clipboardElems = Sets.newHashSet();
		Collection<ClipboardElement> datas = Sets.newHashSet();
		Collection<ClipboardElement> datas2 = Sets.newHashSet();
		List<IMFClipboardHandler.ExtraClipboardAttributeChange> attrChanges = Lists.newArrayList();
		Collection<UnknownElement> unknownSet = Sets.newHashSet();
		
		 // build a set of all existing ids
		Set<String> allInputIds;
		Set<String> coll1Ids=Sets.newHashSet(); // ids of already copied elements
		{
			Set<String> ids = Sets.newHashSet();
			for (IMFElement elem : inputElements) {
				// Elements whose @id is null or empty add nothing to the id set.
				String elemId = elem.valueOf("@id");
				if (!Strings.isNullOrEmpty(elemId)) {
					ids.add(elemId);
				}
				for (IMFElement child : elem.selectElements(".//*")) {
					String childId = child.valueOf("@id");
					if (!Strings.isNullOrEmpty(childId)) {
						ids.add(childId);
					}
				}
			}
			allInputIds = Collections.unmodifiableSet(ids);
		}
		
		IProject[] referencedProjects = null;
		IProject project = null;
		// The first element's root stands for all inputs when finding the project and its
		// referenced projects. With empty input both stay null.
		if (inputElements != null && !inputElements.isEmpty()) { 
			IMFRootElement rootElement = inputElements.iterator().next().getRootElement();
			IFile file = MFPlugin.getDefault().getFile(rootElement);
			project = file != null ? file.getProject() : null;
			referencedProjects = MFPlugin.getDefault().getReferencedProjects(rootElement);
		}
		ClipboardElementSet.CopyInfoContributor copyInfoContributor = ClipboardElementSet.createCopyInfoContributor(project, referencedProjects);
		// Loop over the elements in the selection
		for (IMFElement elem : inputElements) {
			IMFClipboardHandler handler = elem.getClipboardHandler();
			Collection<UnknownElement> unknownChildren = handler.getUnknownChildren(elem);
			unknownSet.addAll(unknownChildren);
			
			IMFClipboardHandler.Copy copy = handler.createCopy(elem, unknownChildren, allInputIds);
			// A null copy contributes nothing further, but the element's unknown children were
			// already added above.
			if (copy == null) {
				continue;
			}
			if(copy.clipboardElement != null) {
				handler.contribute(copyInfoContributor, elem, copy.clipboardElement);
				clipboardElems.add(copy.clipboardElement);
				// Parents with no data are ignored. If A and B both come from parent P, the common
				// parent is P. If C then comes from Q, it becomes null and the KO flag keeps it
				// null even if later elements come from P.
				CopyInfo.OldCommonParent tempOldCommonParent = new CopyInfo.OldCommonParent(copy.clipboardElement.parentQName, copy.clipboardElement.parentId);
				if (oldCommonParentIdKO || tempOldCommonParent.isEmpty()) {
					// Do nothing
				} else {
					if (oldCommonParentId == null) {
						oldCommonParentId = tempOldCommonParent;
					} else {
						if (!oldCommonParentId.equals(tempOldCommonParent)) {
							oldCommonParentId = null;
							oldCommonParentIdKO = true;
						}
					}
				}
			}
			
			if(copy.collection1 != null) {
				// Skip elements whose id has already been copied
				for (ClipboardElement obj : copy.collection1) {
					// The first entry with a given id wins across all elements. Entries with an
					// empty id are never put in coll1Ids, so every one of them is added.
					String id = obj.id;
					if (!coll1Ids.contains(id)) {
						datas.add(obj);
						if (!id.equals("")) { // insert only element that has id
							coll1Ids.add(id);
						}
					}
				}
			}
			
			if(copy.collection2 != null)
				datas2.addAll(copy.collection2);
			
			// Unlike the two collections above, attrChanges is read without a null check, so
			// handlers must supply a list.
			attrChanges.addAll(copy.attrChanges);
		}
		return new CopyInfo(clipboardElems, oldCommonParentId, allInputIds, datas, datas2, unknownSet, attrChanges, copyInfoContributor);
		
	}

	/**
	 * Builds and executes the paste synchronously. It returns the executed command, or null when
	 * there is nothing to paste or when an error was thrown and logged. The one-element array lets
	 * the anonymous Runnable hand the command back.
	 */
	final public PasteCommand paste(final EditPartViewer editPartViewer, final Shell shell, final boolean excludeExternalConnections, final Map<String, Object> extraParamsMap, final String dataId) {
		final PasteCommand[] pasteCmd = new PasteCommand[1];
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				try {
					pasteCmd[0] = createPasteCommand(editPartViewer, shell, excludeExternalConnections, extraParamsMap, dataId, true);
					if (pasteCmd[0] == null) {
						return;
					}
					
					// Execute the command
					executePasteCommand(pasteCmd[0], dataId);
				} catch (Throwable t) {
					Logs.logError(t, MFUIPlugin.getDefault().getBundle());
					pasteCmd[0] = null;
				}
			}
		});
		return pasteCmd[0];
	}

	/**
	 * The default ignores dataId and simply executes on the shared stack.
	 */
	protected void executePasteCommand(Command pasteCommand, String dataId) {
		commandStack.execute(pasteCommand);
	}

	/**
	 * The target is the first selected element, which the handler's recomputeTargetElement may
	 * replace. Any redo and undo operations it produces are added to the paste's pre-redo and
	 * pre-undo lists.
	 */
	protected PasteCommand createPasteCommand(EditPartViewer editPartViewer, Shell shell, boolean excludeExternalConnections, Map<String, Object> extraParamsMap, String dataId, boolean enableEndOperationSession) {
		// Get the selected element
		ClipboardManagerData data = getDataByDataId(dataId);
		// Returns null without showing a dialog when the slot is missing or has nothing selected.
		if (data == null || data.selectedElements == null || data.selectedElements.isEmpty()) {
			return null;
		}

		List<String> tagNameList = new ArrayList<String>();
		// Tags from the last copy are sorted. Tags reported at paste time are appended after them
		// unsorted.
		if(data.unknownTags != null && !data.unknownTags.isEmpty()){
			tagNameList.addAll(data.unknownTags);
			Collections.sort(tagNameList);
		}
		IMFElement targetElem = data.selectedElements.iterator().next();
		
		List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();
		List<IMFOperation> undoOperations = new LinkedList<IMFOperation>();
		targetElem = targetElem.getClipboardHandler().recomputeTargetElement(targetElem, data.clipboardElementSet, redoOperations, undoOperations);
		

		
		// Create a parameters map
		Map<String, Object> params = new HashMap<String, Object>();
		// Position rule: the last cursor location wins. Otherwise the original top-left is used
		// only when the target is the old common parent the elements were copied from. Otherwise
		// the paste goes to 0,0. For example, copying from container P and pasting back into P
		// with no cursor keeps the original top-left, while pasting into any other element goes to
		// 0,0.
		params.put("lastCursorLocation", data.lastCursorLocation);
		
		if (data.lastCursorLocation != null) {
			params.put("x", data.lastCursorLocation.x);
			params.put("y", data.lastCursorLocation.y);
		} else {
			MFCoordinates mainTopLefetCoordinates = null;
			
			if (targetElem.getClipboardHandler().useOldCommonParentPosition() && data.clipboardElementSet.oldCommonParent != null) {
				// Test if mainTopLefetCoordinates must be used for the pasting
				IMFElement oldCommonParent = targetElem.getClipboardHandler().getOldCommonElement(targetElem, data.clipboardElementSet.oldCommonParent);
				if(targetElem == oldCommonParent) {
					mainTopLefetCoordinates = data.clipboardElementSet.getMainTopLefetCoordinates();
				}
			}
			if(mainTopLefetCoordinates != null) {
				// Use the mainTopLefetCoordinates
				params.put("x", mainTopLefetCoordinates.x);
				params.put("y", mainTopLefetCoordinates.y);
			} else {
				// Paste in position 0,0
				params.put("x", 0);
				params.put("y", 0);
			}
		}
		params.put("excludeExternalConnections", excludeExternalConnections);
		if (extraParamsMap != null) {
			// Extra parameters go in last, so they override x, y or excludeExternalConnections
			// when they use the same keys.
			params.putAll(extraParamsMap);
		}
	
		// Get the relative operations
		final PasteOperationInfo pasteOpInfo = targetElem.getClipboardHandler().getPasteOperations(targetElem, data.clipboardElementSet, params, null);
		
		Collection<String> pastingUnknownTags = pasteOpInfo != null ? pasteOpInfo.unknownTags : null;
		if(pastingUnknownTags != null)
			tagNameList.addAll(pastingUnknownTags);
		// The message is shown even when paste operations exist, and in that case the paste still
		// goes ahead.
		if(!tagNameList.isEmpty()){
			String tagNames = StringUtils.join(tagNameList.toArray(new String[]{}), ", "); 
			MessageDialog.openInformation(shell, "Copy Problems", "Cannot perform the copy. The following component types are unrecognized: " + tagNames + " .");
		}
		// A null result from getPasteOperations stops the paste, but only after any unknown-tag
		// message has been shown.
		if(pasteOpInfo == null)
			return null;

		pasteOpInfo.preRedoOperations.addAll(redoOperations);
		pasteOpInfo.preUndoOperations.addAll(undoOperations);
		
		// Create the paste command
		PasteCommand cmd = new PasteCommand(pasteOpInfo, targetElem, data.modelId, enableEndOperationSession);
		cmd.setEditPartViewer(editPartViewer);
		return cmd;
	}


	/**
	 * One location is stored in every slot, and createPasteCommand prefers it over any computed
	 * position.
	 */
	final public void setLastCursorLocation(Point lastCursorLocation) {
		for (ClipboardManagerData data : dataList) {
			data.lastCursorLocation = lastCursorLocation;
		}
	}

}
