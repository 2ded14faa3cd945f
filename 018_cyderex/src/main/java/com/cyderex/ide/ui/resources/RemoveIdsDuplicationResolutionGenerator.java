/*
 * Offers a fix for duplicated ids across the model that holds the marker's first element. It reads
 * the whitespace-separated "fullIdsToReplace" value, then, under a busy cursor, asks
 * MultiFileProjectConverterHelper for an old-to-new id map of the whole root. Only the entries for
 * the requested ids are kept. The attribute replacements found under each direct child of the root
 * are collected into a _Cmd. _Cmd keeps two lists of attribute operations built from each
 * replacement's old and new values: redo replays the new values and undo the old ones in reverse.
 * Its execute body is empty.
 */
package com.cyderex.ide.ui.resources;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.MultiFileProjectConverterHelper;
import com.cyderex.ide.model.WRImportMultiFileProjectContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.custom.BusyIndicator;

public class RemoveIdsDuplicationResolutionGenerator extends AbstractCommandMarkerResolutionGenerator {

	private static final boolean DEBUG = false; // True to enable debug info

	private static final boolean showBusyIndicator = true;

	protected Command getCommand() {
		List<IMFElement> elements = new ArrayList<IMFElement>(elems);
		if (elements.isEmpty())
			return null;

		final IMFRootElement rootElement = elements.get(0).getRootElement();
		String fullIdsToReplaceStr = getValue("fullIdsToReplace");
		if (StringUtils.isBlank(fullIdsToReplaceStr)) {
			return null;
		}

		final EditPartViewer viewer = getEditPartViewer();

		// Split without a separator breaks on any whitespace; the set collapses repeated ids.
		final Set<String> fullIdsToReplace = new HashSet<>(Arrays.asList(StringUtils.split(fullIdsToReplaceStr)));
		
		// A one-slot array lets the anonymous Runnable hand its result back, because captured
		// locals must be final.
		final Command[] cmd = new Command[1];
		Runnable r = new Runnable() {
			public void run() {
				cmd[0] = createCommand(rootElement, fullIdsToReplace, viewer);
			}
		};

		// showWhile runs r on the calling thread before returning, so cmd[0] holds the result
		// (possibly null) when read below.
		BusyIndicator.showWhile(null, r);
		return cmd[0];
	}

	private static final Command createCommand(IMFRootElement rootElement, Set<String> fullIdsToReplace, final EditPartViewer viewer) {
		final Map<String, String> oldId2newIdMapTemp = new HashMap<String, String>();

		MultiFileProjectConverterHelper.createConverterFileMap(rootElement, oldId2newIdMapTemp);

		// take only Ids to change
		final Map<String, String> oldId2newIdMap = new HashMap<String, String>();
		// Requested ids that the computed map does not know are ignored rather than failing.
		for (String fullIdToReplace : fullIdsToReplace) {
			String newId = oldId2newIdMapTemp.get(fullIdToReplace);
			if (newId != null) {
				oldId2newIdMap.put(fullIdToReplace, newId);
			}
		}

		List<WRImportMultiFileProjectContext.ReplaceIdInfo> list = new ArrayList<WRImportMultiFileProjectContext.ReplaceIdInfo>();

		for (IMFElement child : rootElement.selectElements("*")) {
			list.addAll(MultiFileProjectConverterHelper.replaceIdForElement(child, rootElement, oldId2newIdMap, null));
		}

		// When no attribute would change, no command is offered.
		if (list.isEmpty()) {
			return null;
		} else {
			return new _Cmd(rootElement, list);
		}
	}

	/**
	 * Command that owns the collected replacements and the operations derived from them;
	 * canExecute is true only when there is at least one replacement.
	 */
	final static class _Cmd extends AbstractMFCommand {

		private final List<WRImportMultiFileProjectContext.ReplaceIdInfo> list;

		private final List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();
		private final List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();

		private _Cmd(IMFElement refElem, List<WRImportMultiFileProjectContext.ReplaceIdInfo> list) {
			super(refElem);
			this.list = list;
			setLabel("Fix Problem(s)");

			for (WRImportMultiFileProjectContext.ReplaceIdInfo info : list) {
				MFElement elem = info.elem;
				String attrName = info.attrName;
				redoOperations.add(new SetAttributeMFOperation(elem, attrName, info.newValue, rootElem));
				// Inserting at the front stores undo operations in reverse order. If one attribute
				// was changed twice, reverting last-first restores its first old value.
				undoOperations.add(0, new SetAttributeMFOperation(elem, attrName, info.oldValue, rootElem));
			}
		}

		public boolean canExecute() {
			return !list.isEmpty();
		}

		public void execute() {
		}

		public void undo() {
			Runnable r = new Runnable() {
				public void run() {
					internalUndo();
				}
			};
			// Undo, like redo, runs under a busy cursor on the calling thread.
			BusyIndicator.showWhile(null, r);
		}

		final void internalUndo() {
			executeOperations(undoOperations);
			endOperationSession();
		}

		public void redo() {
			Runnable r = new Runnable() {
				public void run() {
					internalRedo();
				}
			};
			BusyIndicator.showWhile(null, r);
		}

		final void internalRedo() {
			executeOperations(redoOperations);
			endOperationSession();
		}
	}

}
