/*
 * Copies and pastes elements of the roles model through the clipboard. Copying turns one element
 * into a clipboard copy that records its parent's qualified name and the id of its enclosing
 * top-level view. Pasting picks the clipboard entries of this handler's public types and builds a
 * paste context. For each entry it asks the sub-handler registered for that type for the element
 * to add and its parent, and emits a paired add (redo) and delete (undo) operation. Extra
 * attribute changes, id replacement and contributor fix-ups then run over the same two lists, and
 * the context wraps them into a PasteOperationInfo.
 */
package com.cyderex.bpm.roles.core.operations;

import com.cyderex.bpm.roles.model.IAnalystNotes;
import com.cyderex.bpm.roles.model.IProjectDocumentation;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFClipboardHandlerContributor;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.operations.UnknownElement;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractBPMRolesClipboardHandler extends
		AbstractMFClipboardHandler {

	/**
	 * Element types treated as connections during paste; entries of these types are collected from
	 * the whole clipboard and pasted after the main elements, under their original parent.
	 */
	private static final Set<Class<? extends IMFElement>> CONNECTION_TYPES = new HashSet<Class<? extends IMFElement>>();

	/**
	 * Shared descriptor for the "name" attribute, labelled "Name" and filed under the general
	 * attribute type.
	 */
	public static final IClipboardAttributeDescriptor NAME_ATTRIBUTE_TO_COPY = new ClipboardAttributeDescriptor(
			"name", "Name",
			ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE);

	
	/**
	 * Binds the handler to the "bpmroles" model id; the protected constructor below lets other
	 * models pass their own.
	 */
	public AbstractBPMRolesClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType, "bpmroles");
	}

	/**
	 * For the other process models (bpm, bpmbo, bpmsignal), whose handlers paste the same way.
	 */
	protected AbstractBPMRolesClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType, String modelId) {
		super(handlers, publicType, modelId);
	}

	/**
	 * Returns a fresh empty set on each call, so this handler never reports unknown children, and
	 * callers may change the result freely.
	 */
	public final Collection<UnknownElement> getUnknownChildren(IMFElement elem) {
		return new HashSet<UnknownElement>();
	}

	/**
	 * Final, so subclasses cannot change how a copy is built; all work happens in the static
	 * doCreateCopy.
	 */
	public final IMFClipboardHandler.Copy createCopy(IMFElement elem,
			Collection<UnknownElement> unknownElements, Set<String> allInputIds) {
		return doCreateCopy(elem, unknownElements, allInputIds);
	}

	private static final IMFClipboardHandler.Copy doCreateCopy(IMFElement elem,
			Collection<UnknownElement> unknownElements, Set<String> allInputIds) {
		// The id of the enclosing top-level view is stored on the clipboard element and on every
		// attribute change; with no view it is the empty string.
		IMFElement topLevelView = MFAbstractClipboardContext
				.computeClipboardTopLevelView(elem);
		String ownerRootElementId = topLevelView != null ? topLevelView
				.valueOf("@id") : "";
		// Collects the non-empty ids of unknown elements; if the copied element's own id is among
		// them, nothing is copied and the method returns null (unknown ids {"a1"} and element id
		// "a1" give null).
		Set<String> invalidIdSet = new HashSet<String>();
		if (unknownElements != null && !unknownElements.isEmpty()) {
			for (UnknownElement unknowElem : unknownElements) {
				if (!unknowElem.id.equals("")) {
					invalidIdSet.add(unknowElem.id);
				}
			}
		}
		String elemId = elem.valueOf("@id");
		if (!elemId.equals("") && invalidIdSet.contains(elemId)) {
			return null;
		}
		List<IMFClipboardHandler.ExtraClipboardAttributeChange> attrChanges = new ArrayList<IMFClipboardHandler.ExtraClipboardAttributeChange>();
		Collection<IMFElement> connections = new HashSet<IMFElement>();
		List<IMFElement> list = new ArrayList<IMFElement>(elem.selectElements(".//*[string(@id) != '']"));
		if (!elem.valueOf("@id").equals("")) {
			list.add(elem);
		}
		
		Collection<ClipboardElement> datas = new HashSet<ClipboardElement>();
		Collection<ClipboardElement> otherDatas = new HashSet<ClipboardElement>();
		for (IMFElement e : connections) {
			String id = e.valueOf("@id");
			if (!id.equals("") && invalidIdSet.contains(id)) {
				continue;
			}
			datas.add(new ClipboardElement(e, "",
					new HashMap<String, Element>(),
					invalidIdSet, ownerRootElementId));
			IMFClipboardHandler clipboardHandler = e.getClipboardHandler();
			if (clipboardHandler instanceof AbstractMFClipboardHandler) {
				attrChanges.addAll(((AbstractMFClipboardHandler) clipboardHandler)
						.getExtraClipboardAttributeChange(e));
			}
		}
		// Stamps the owner root element id onto every collected attribute change before they go
		// into the Copy.
		IMFClipboardHandler.ExtraClipboardAttributeChange.setOwnerRootElementId(ownerRootElementId, attrChanges);
		// The parent's qualified name is stored with the copy, so elem must have a parent element
		// or this line throws a NullPointerException.
		ClipboardElement clipElem = new ClipboardElement(
				elem,
				elem.getParentElement().getQName().getQualifiedName(),
				new HashMap<String, Element>(),
				invalidIdSet, ownerRootElementId);
		return  new IMFClipboardHandler.Copy(clipElem,
				datas, otherDatas, attrChanges);
	}

	/**
	 * Convenience overload that pastes into the root element that owns the target.
	 */
	public final PasteOperationInfo getPasteOperations(IMFElement mainTargetElem,
			ClipboardElementSet copiedElements, Map<String, Object> params,
			IProgressMonitor monitor) {
		return getPasteOperations(mainTargetElem.getRootElement(), mainTargetElem, copiedElements, params, monitor);
	}


	public final PasteOperationInfo getPasteOperations(
			IMFRootElement targetRootElement, IMFElement mainTargetElem,
			ClipboardElementSet copiedElements, Map<String, Object> params,
			IProgressMonitor monitor) {
		IMFElement topLevelView = MFAbstractClipboardContext
				.computeClipboardTopLevelView(mainTargetElem);
		String ownerRootElementId = topLevelView != null ? topLevelView
				.valueOf("@id") : "";
		// Reads the optional parameters. "x" and "y" default to 0. "$_TRANSLATE_COORDINATES_$" is
		// on unless it is explicitly Boolean.FALSE, but off when params is null. "data" excludes
		// external connections only when it is Boolean.TRUE. For example, params null gives x=y=0,
		// no translation and connections included.
		Integer xInt = (Integer) (params != null ? params.get("x") : null);
		Integer yInt = (Integer) (params != null ? params.get("y") : null);
		boolean translateCoordinates = params != null
				&& !Boolean.FALSE.equals(params
						.get("$_TRANSLATE_COORDINATES_$"));
		boolean excludeExtConn = Boolean.TRUE.equals(params != null ? params
				.get("data") : null);
		Map<String, String> initOldId2newIdMap = (Map<String, String>) (params != null ? params
				.get("initOldId2newIdMap")
				: null);
		int x = xInt != null ? xInt.intValue() : 0;
		int y = yInt != null ? yInt.intValue() : 0;
		List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();
		List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();
		// Keeps only entries whose recorded type is one of this handler's public types; the helper
		// reports each entry's own type as its only type.
		Set<ClipboardElement> copiedElemSet = copiedElements.getElementsByTypes(
				getPublicTypes(),
				new ClipboardElementSet.ElementsByTypeHelper() {
					public Set<Class<? extends IMFElement>> getAllTypesFor(
							ClipboardElement elem) {
						Set<Class<? extends IMFElement>> res = new HashSet<Class<? extends IMFElement>>();
						res.add(elem.type);
						return res;
					}
				});
		MFAbstractClipboardContext clipboardContext = createClipboardContext(
				copiedElemSet, targetRootElement, mainTargetElem, x, y,
				translateCoordinates, excludeExtConn,
				initOldId2newIdMap);
		// Gathers connection-type entries from all clipboard data unless external connections are
		// excluded; the context learns of them before any element is pasted.
		Collection<Object> externalConnectionSet = new HashSet<Object>();
		for (Object obj : copiedElements.datas) {
			ClipboardElement copiedElem = (ClipboardElement) obj;
			if (!excludeExtConn
					&& CONNECTION_TYPES.contains(copiedElem.type)) {
				externalConnectionSet.add(obj);
			}
		}
		clipboardContext.setExternalConnectionSet(externalConnectionSet);
		// Each selected entry is pasted under mainTargetElem, adding to the shared redo and undo
		// lists.
		for (ClipboardElement copiedElem : copiedElemSet) {
			copyClipboardElement(copiedElem, clipboardContext, redoOperations,
					undoOperations, mainTargetElem, monitor);
		}
		// When no element was pasted, the method returns null and skips the connections, attribute
		// changes and contributors.
		if (redoOperations.isEmpty()) {
			return null;
		}
		// connections
		for (Object obj : externalConnectionSet) {
			ClipboardElement copiedElem = (ClipboardElement) obj;
			// A connection already among the pasted elements is skipped. Any other is pasted only
			// when its parent id is used in the project and resolves in the target root; otherwise
			// it is dropped.
			if (clipboardContext
					.isUsedInClipboardElementSet(copiedElem.id)) {
				continue;
			}
			IMFElement oldParent = null;
			String parentId = copiedElem.parentId;
			if (clipboardContext.isUsedInProject(parentId)) {
				oldParent = targetRootElement.getElementById(parentId);
			} 
			if (oldParent != null) {
				copyClipboardElement(copiedElem, clipboardContext,
						redoOperations, undoOperations, oldParent, monitor);
			}
		}
		// insert other attributes
		fillOperationsWithExtraClipboardAttributeChange(redoOperations, undoOperations,
				copiedElements.attrChanges, mainTargetElem, targetRootElement,
				ownerRootElementId, clipboardContext);
		// Id replacement runs on the complete operation lists, after connections and attribute
		// changes have been added.
		clipboardContext.replaceIds(redoOperations, undoOperations);
		Set<IMFClipboardHandlerContributor.Info> contributorsInfo = copiedElements.contributorsInfo;
		// Contributors run only when the clipboard carried contributor info; each one may change
		// both operation lists and sees the same context.
		if (contributorsInfo != null && !contributorsInfo.isEmpty()) {
			for (IMFClipboardHandlerContributor contributor : copiedElements.clipboardHandlerContributors) {
				contributor.fix(contributorsInfo, redoOperations,
						undoOperations, clipboardContext);
			}
		}
		return clipboardContext.buildPasteOperationInfo(redoOperations, undoOperations);
	}

	/**
	 * The context of one paste; a model whose pasted elements keep their diagram place returns its own.
	 */
	protected MFAbstractClipboardContext createClipboardContext(Set<ClipboardElement> copiedElemSet,
			IMFRootElement targetRootElement, IMFElement mainTargetElem, int x, int y,
			boolean translateCoordinates, boolean excludeExtConn, Map<String, String> initOldId2newIdMap) {
		// Uses the constructor without a cursor location, so hasCursorLocation is false for this
		// default context.
		return new BPMRolesClipboardContext(copiedElemSet, targetRootElement, mainTargetElem, x, y,
				translateCoordinates, excludeExtConn, initOldId2newIdMap);
	}

	/**
	 * Unpacks a clipboard entry into its type, XML copy and unit path for the worker below.
	 */
	private final void copyClipboardElement(ClipboardElement copiedElem,
			ClipboardContext clipboardContext, List<IMFOperation> redoOperations,
			List<IMFOperation> undoOperations, IMFElement targetElem,
			IProgressMonitor monitor) {
		copyClipboardElement(copiedElem.type, copiedElem.copy, copiedElem.pathToUnit,
				clipboardContext, redoOperations, undoOperations,
				targetElem, monitor);
	}

	private final void copyClipboardElement(Class<? extends IMFElement> publicType,
			Element copy, String pathToUnit, ClipboardContext clipboardContext,
			List<IMFOperation> redoOperations, List<IMFOperation> undoOperations,
			IMFElement targetElem, IProgressMonitor monitor) {
		// A null target, a type with no registered sub-handler, or a null pair from the
		// sub-handler each leave both lists untouched.
		if (targetElem == null) {
			return;
		}
		String parentId = MFElementHelper.getParentId(targetElem);
		IMFRootElement rootElem = clipboardContext.getRootElement();
		IMFClipboardHandler subHandler = getClipboardHandler(publicType);
		if (subHandler == null) {
			return;
		}
		// Per the operations below, pair.first is the new element and pair.second the element it
		// is added to.
		Pair<IMFElement, IMFElement> pair = subHandler
				.getElementToPaste(copy, clipboardContext, pathToUnit, targetElem,
						parentId, monitor);
		if (pair == null) {
			return;
		}
		// fixElementToPaste may adjust the pair before the context is told about the new element.
		fixElementToPaste(pair);
		clipboardContext.notifyCreatedElement(pair.first);
		redoOperations.add(new AddChildMFOperation(pair.first, pair.second,
				null, rootElem) {
			@Override
			public Object execute() {
				Object res = super.execute();
				final MFOperationManager opMgr = MFRegistry
						.getOperationManager(getModelId());
				for (IMFElement e : elem.selectElements(".//*")) {
					opMgr.added(e, this.rootElem);
				}
				return res;
			}
		});
		// Undo reverses the order: it reports each descendant as about to be deleted while the
		// tree still exists, then runs the delete.
		undoOperations.add(new DeleteMFOperation(pair.first, rootElem) {
			@Override
			public Object execute() {
				final MFOperationManager opMgr = MFRegistry
						.getOperationManager(getModelId());
				for (IMFElement e : elem.selectElements(".//*")) {
					opMgr.aboutToDelete(e, this.rootElem);
				}
				return super.execute();
			}
		});
	}

	/**
	 * Registers the two comment containers, AnalystNotes and ProjectDocumentation, under their
	 * node names in the given child-type map.
	 */
	protected static void addBPMCommentNodeTypes(
			Map<String, Class<? extends IMFElement>> childNodeTypes) {
		childNodeTypes.put(
				"AnalystNotes", IAnalystNotes.class);
		childNodeTypes.put(
				"ProjectDocumentation", IProjectDocumentation.class);
	}

}
