/*
 * Specializes the bpmroles clipboard handler for the process model. The constructor fixes the
 * model id, createClipboardContext supplies the context used when pasting, and createElement
 * extends element creation so that attributes and text not named by a descriptor are carried over
 * too. addBPMCommentNodeTypes is a helper that subclasses can call while building their child-type
 * maps, to register the three comment element names.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.bpm.model.IAnalystNotes;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IDescription;
import com.cyderex.bpm.model.IProjectDocumentation;
import com.cyderex.bpm.roles.core.operations.AbstractBPMRolesClipboardHandler;
import com.cyderex.bpm.roles.core.operations.BPMRolesClipboardContext;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;

import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * Base clipboard handler for the process model: copies and pastes as the bpmroles handlers do,
 * but its paste context places the pasted diagram elements at the cursor, and it copies every
 * attribute and text.
 */
public abstract class AbstractBPMClipboardHandler extends
		AbstractBPMRolesClipboardHandler {

	public AbstractBPMClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		// Every subclass works on the process model.
		super(handlers, publicType, IBPMElement.MODEL_ID);
	}

	@Override
	protected MFAbstractClipboardContext createClipboardContext(Set<ClipboardElement> copiedElemSet,
			IMFRootElement targetRootElement, IMFElement mainTargetElem, int x, int y,
			boolean translateCoordinates, boolean excludeExtConn, Map<String, String> initOldId2newIdMap) {
		// Every argument is handed to BPMRolesClipboardContext as received.
		return new BPMRolesClipboardContext(copiedElemSet, targetRootElement, mainTargetElem, x, y,
				translateCoordinates, translateCoordinates, excludeExtConn, initOldId2newIdMap);
	}

	/**
	 * Adds the comment child types (notes, documentation, description), keyed by element name, into
	 * the caller's map.
	 */
	protected static void addBPMCommentNodeTypes(
			Map<String, Class<? extends IMFElement>> childNodeTypes) {
		// Map.put replaces any type already stored under the same name, so these three entries win
		// over earlier ones with equal keys.
		childNodeTypes.put(
				"AnalystNotes", IAnalystNotes.class);
		childNodeTypes.put(
				"ProjectDocumentation", IProjectDocumentation.class);
		childNodeTypes.put("Description", IDescription.class);
	}

	/**
	 * Creates the element with its declared attributes, then copies its other attributes and its
	 * text as they are.
	 */
	@Override
	protected IMFElement createElement(Element copy, ClipboardContext clipboardContext, String pathToUnit,
			Class<? extends IMFElement> publicType, String parentId, IMFElement targetElem) {
		IMFElement newElem = super.createElement(copy, clipboardContext, pathToUnit, publicType, parentId, targetElem);
		// A null result from the base creation is returned as it is, with no copying attempted.
		if (newElem != null) {
			// This runs after the base creation, so it adds to an element the base has already
			// built from its declared attributes.
			copyUndeclaredAttributesAndText(copy, newElem, clipboardContext, targetElem);
		}
		return newElem;
	}
}
