/*
 * Builds one delete command for a group delete request from the models of the selected edit parts.
 * Each element can veto the delete, and the editor's selection handler may supply the command
 * before a plain DeleteCommand is used.
 */
package com.cyderex.commons.internal.mf.ui.editpolicies;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.editors.IMFSelectionHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;

public final class DeleteCommandHelper {

	private DeleteCommandHelper() {
	}

	public static final Command getDeleteCommand(GroupRequest request,
			EditPart host) {
		List<?> editParts = request.getEditParts();
		// Only the edit part listed first answers, so a delete over many parts yields one command
		// covering the whole selection rather than one per part.
		if (editParts.get(0) != host) {
			return null;
		}
		Set<IMFElement> modelElems = Sets.newHashSet();
		for (Iterator<?> i = editParts.iterator(); i.hasNext();) {
			EditPart editPart = (EditPart) i.next();
			Object model = editPart.getModel();
			if (model instanceof IMFElement) {
				modelElems.add((IMFElement) model);
			}
		}
		// Returns null when no selected part has an IMFElement model. Duplicate models collapse in
		// the set.
		if (modelElems.isEmpty()) {
			return null;
		}
		modelElems = Collections.unmodifiableSet(modelElems);
		for (IMFElement modelElem : modelElems) {
			// Each element is checked against the whole set, so a single refusal blocks the entire
			// delete.
			if (!modelElem.getClipboardHandler().canDelete(modelElem,
					modelElems)) {
				return null;
			}
		}
		EditPartViewer viewer = host.getViewer();
		if (viewer instanceof IAdaptable) {
			MFGraphEditor graphEditor = ((IAdaptable) viewer)
					.getAdapter(MFGraphEditor.class);
			if (graphEditor != null) {
				IMFSelectionHandler selectionHandler = graphEditor.getSelectionHandler();
				DeleteCommand cmd = selectionHandler.createDeleteCommand(graphEditor, modelElems, viewer);
				if (cmd != null) {
					return cmd;
				}
			}
		}
		return new DeleteCommand(Lists.newArrayList(modelElems));
	}

}
